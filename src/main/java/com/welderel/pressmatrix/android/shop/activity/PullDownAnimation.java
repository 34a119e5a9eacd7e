package com.welderel.pressmatrix.android.shop.activity;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens or closes the category panel by animating its height. fullHeight 1 opens it to the end
 * height, 0 closes it to nothing. A full animation starts from the closed or open height; otherwise
 * it starts from the height the panel was dragged to.
 */
public class PullDownAnimation extends Animation {

    private final View mTarget;
    private final boolean mOpen;
    private final boolean mIsFullAnimation;
    private int mStartHeight;
    private int mEndHeight;

    public PullDownAnimation(View target, int duration, int fullHeight, boolean isFullAnimation) {
        mTarget = target;
        mOpen = fullHeight == 1;
        mIsFullAnimation = isFullAnimation;
        setDuration(duration);
        if (mOpen && mIsFullAnimation) {
            mTarget.getLayoutParams().height = 0;
        }
        // A GONE view is never drawn, so its animation would never run.
        mTarget.setVisibility(View.VISIBLE);
    }

    public void setEndHeight(int endHeight) {
        mEndHeight = endHeight;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        if (mIsFullAnimation) {
            mStartHeight = mOpen ? 0 : mEndHeight;
        } else {
            mStartHeight = Math.max(mTarget.getLayoutParams().height, 0);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final int targetHeight = mOpen ? mEndHeight : 0;
        final ViewGroup.LayoutParams params = mTarget.getLayoutParams();
        params.height = (int) (mStartHeight + (targetHeight - mStartHeight) * interpolatedTime);
        mTarget.requestLayout();
        if (interpolatedTime >= 1 && !mOpen) {
            mTarget.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
