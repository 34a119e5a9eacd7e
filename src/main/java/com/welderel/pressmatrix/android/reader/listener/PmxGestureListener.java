package com.welderel.pressmatrix.android.reader.listener;

import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.welderel.pressmatrix.android.util.Constants;

/**
 * Reports mainly vertical flings: a fling upwards calls onBottomToTop, a fling downwards
 * onTopToBottom. The fling must be faster than FLING_VELOCITY_Y and longer than
 * FLING_HEIGHT_LIMIT of the screen height.
 */
public abstract class PmxGestureListener extends GestureDetector.SimpleOnGestureListener {

    public abstract void onTopToBottom();

    public abstract void onBottomToTop();

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        final float dx = e2.getX() - e1.getX();
        final float dy = e2.getY() - e1.getY();
        final float minDistance = Resources.getSystem().getDisplayMetrics().heightPixels * Constants.FLING_HEIGHT_LIMIT;

        if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > minDistance
                && Math.abs(velocityY) > Constants.FLING_VELOCITY_Y) {
            if (dy > 0) {
                onTopToBottom();
            } else {
                onBottomToTop();
            }
            return true;
        }
        return false;
    }
}
