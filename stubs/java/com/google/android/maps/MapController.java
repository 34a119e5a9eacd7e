// Stand-in for the maps library's MapController (shared library com.google.android.maps, not in the current SDK):
// moves the centre of the stand-in MapView at once.
package com.google.android.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.setMapCenter(point);
    }

    public void animateTo(GeoPoint point) {
        mMapView.setMapCenter(point);
    }

    public int setZoom(int zoomLevel) {
        return mMapView.setZoom(zoomLevel);
    }
}
