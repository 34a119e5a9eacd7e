// Stand-in for the maps library's Projection (shared library com.google.android.maps, not in the current SDK):
// turns a place into view pixels of the stand-in MapView.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    Point toPixels(GeoPoint in, Point out);
}
