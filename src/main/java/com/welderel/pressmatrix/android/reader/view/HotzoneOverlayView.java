package com.welderel.pressmatrix.android.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.entity.ViewHotzone;
import com.welderel.pressmatrix.android.reader.listener.PmxAnimationListener;
import com.welderel.pressmatrix.android.util.Constants;

import java.util.ArrayList;

/**
 * Lies over a page and knows the hotzones of its one or two pages. It finds the hotzone under a
 * tap, and shows the hotzones (or the one of a search result) for the branding's show duration.
 * It is invisible while it shows nothing.
 */
public class HotzoneOverlayView extends View {

    public interface OnHotzoneClickListener {
        public void onHotzoneClicked(ViewHotzone hotzone);
    }

    private static final long ALL_HOTZONES = -1L;

    private OnHotzoneClickListener mOnHotzoneClickListener;

    private ArrayList<ViewHotzone> mPrimeHotzones = new ArrayList<ViewHotzone>();
    /** The hotzones of the right page in landscape, shifted by the width of the left page */
    private ArrayList<ViewHotzone> mSecondHotzones = new ArrayList<ViewHotzone>();

    /** The resource whose hotzones are shown, or ALL_HOTZONES */
    private long mShownResourceId = ALL_HOTZONES;

    public HotzoneOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnHotzoneClickListener(OnHotzoneClickListener listener) {
        mOnHotzoneClickListener = listener;
    }

    /**
     * Loads the hotzones of both pages; a page id of 0 stands for no page.
     */
    public void setHotzones(String pageUri, long primePageId, long secondPageId) {
        mPrimeHotzones = PressMatrixApplication.getDatabaseAdapter().getAllPageHotzones(primePageId);
        mSecondHotzones = PressMatrixApplication.getDatabaseAdapter().getAllPageHotzones(secondPageId);
    }

    /**
     * Shows all hotzones (ALL_HOTZONES) or those of one resource, as a search result, for the
     * branding's hotzone_show_duration in milliseconds.
     */
    public void startAnimation(long resourceId) {
        mShownResourceId = resourceId;

        final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.hotzones_show);
        final String duration = PressMatrixApplication.getStringValue(Constants.BRANDING_HOTZONE_SHOW_DURATION);
        if (duration != null && duration.length() > 0) {
            animation.setDuration(Long.parseLong(duration));
        }
        animation.setAnimationListener(new PmxAnimationListener() {
            @Override
            public void onAnimationEnd(Animation a) {
                setVisibility(View.INVISIBLE);
            }
        });

        setVisibility(View.VISIBLE);
        invalidate();
        startAnimation(animation);
    }

    /**
     * Places the hotzones with the matrix the page bitmap is drawn with. scale maps the original
     * page image to the bitmap of one page, originalWidth shifts the right page.
     */
    void updateHotzones(Matrix drawMatrix, float scale, int originalWidth) {
        for (ViewHotzone hotzone : mPrimeHotzones) {
            hotzone.setScale(scale);
            hotzone.setMatrix(drawMatrix);
        }
        for (ViewHotzone hotzone : mSecondHotzones) {
            hotzone.setRightOffset(originalWidth);
            hotzone.setScale(scale);
            hotzone.setMatrix(drawMatrix);
        }
        invalidate();
    }

    /**
     * Hands the hotzone under a tap, in this view's coordinates, to the listener.
     *
     * @return true if a hotzone was hit
     */
    boolean onSingleTap(float x, float y) {
        final ArrayList<ViewHotzone> hotzones = new ArrayList<ViewHotzone>(mPrimeHotzones);
        hotzones.addAll(mSecondHotzones);
        for (ViewHotzone hotzone : hotzones) {
            if (hotzone.isClicked((int) x, (int) y)) {
                if (mOnHotzoneClickListener != null) {
                    mOnHotzoneClickListener.onHotzoneClicked(hotzone);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        draw(canvas, mPrimeHotzones);
        draw(canvas, mSecondHotzones);
    }

    private void draw(Canvas canvas, ArrayList<ViewHotzone> hotzones) {
        for (ViewHotzone hotzone : hotzones) {
            if (mShownResourceId == ALL_HOTZONES) {
                hotzone.draw(canvas, false);
            } else if (hotzone.mResourceId == mShownResourceId) {
                hotzone.draw(canvas, true);
            }
        }
    }
}
