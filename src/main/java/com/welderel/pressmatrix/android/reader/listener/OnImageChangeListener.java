package com.welderel.pressmatrix.android.reader.listener;

import android.graphics.Matrix;

/**
 * Told whenever the matrix the image is drawn with changes (fit, zoom or pan).
 */
public interface OnImageChangeListener {

    public void onMatrixChanged(Matrix drawMatrix);
}
