package com.welderel.pressmatrix.android.reader.listener;

/**
 * Told when the user zooms a page or image in or back out.
 */
public interface OnInteractionChangedListener {

    public enum ZoomMode {
        ZOOMED_OUT,
        ZOOMED_IN
    }

    public void onZoomChanged(ZoomMode mode);
}
