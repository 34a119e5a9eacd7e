// Stand-in for the maps library's Overlay (shared library com.google.android.maps, not in the current SDK):
// something drawn over the stand-in MapView.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}
