package com.welderel.pressmatrix.android.reader.listener;

import android.view.animation.Animation;

/**
 * An animation listener for callers that only need the end of an animation.
 */
public abstract class PmxAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationRepeat(Animation animation) {}
}
