package com.welderel.pressmatrix.android.reader.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.welderel.pressmatrix.android.reader.listener.OnImageChangeListener;
import com.welderel.pressmatrix.android.reader.listener.OnInteractionChangedListener;
import com.welderel.pressmatrix.android.reader.listener.OnInteractionChangedListener.ZoomMode;
import com.welderel.pressmatrix.android.util.Constants;

/**
 * Shows a page or an image fitted into the view, and lets the user zoom it with a pinch or a double
 * tap and pan it while zoomed. A single tap goes to the hotzone overlay, other touches also to the
 * owner's gesture detector while the image is not zoomed.
 */
public class ImageZoomView extends ImageView {

    private static final float MAX_ZOOM = 4.0f;
    private static final float DOUBLE_TAP_ZOOM = 2.0f;
    private static final float ZOOM_TOLERANCE = 0.01f;

    /** Set once the page has been reloaded at full resolution */
    public boolean mIsHighQuality = false;

    /** Fits the drawable into the view */
    private Matrix mBaseMatrix;
    /** The user's zoom and pan on top of the fit */
    private Matrix mSuppMatrix;
    private Matrix mDrawMatrix;
    private final float[] mValues = new float[Constants.MATRIX_SIZE];

    private boolean mImageFillParent = true;
    private boolean mZoomed = false;

    private int mOriginalWidth;
    private int mOriginalHeight;
    private float mOriginalImageScale = 1.0f;

    private GestureDetector mGestureDetector;
    private GestureDetector mZoomGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private HotzoneOverlayView mHotzoneOverlay;
    private OnInteractionChangedListener mOnInteractionChangedListener;
    private OnImageChangeListener mOnImageChangeListener;

    public ImageZoomView(Context context) {
        super(context);
        init(context);
    }

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mBaseMatrix = new Matrix();
        mSuppMatrix = new Matrix();
        mDrawMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);

        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                final float scale = getSuppScale();
                final float target = Math.max(1.0f, Math.min(MAX_ZOOM, scale * detector.getScaleFactor()));
                final float factor = target / scale;
                mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });

        mZoomGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return mHotzoneOverlay != null && mHotzoneOverlay.onSingleTap(e.getX(), e.getY());
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mZoomed) {
                    zoomOut();
                } else {
                    mSuppMatrix.postScale(DOUBLE_TAP_ZOOM, DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mZoomed) {
                    return false;
                }
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        mGestureDetector = gestureDetector;
    }

    public void setHotzoneOverlay(HotzoneOverlayView overlay) {
        mHotzoneOverlay = overlay;
    }

    public void setOnInteractionChangeListener(OnInteractionChangedListener listener) {
        mOnInteractionChangedListener = listener;
    }

    public void setOnImageChangeListener(OnImageChangeListener listener) {
        mOnImageChangeListener = listener;
    }

    /**
     * true fits the image into the view, scaling it up if needed; false only scales it down.
     */
    public void setImageFillParent(boolean fillParent) {
        mImageFillParent = fillParent;
        updateBaseMatrix();
    }

    /** The size of the page image file, before any sampling or scaling */
    public void setOriginalImageDimensions(int width, int height) {
        mOriginalWidth = width;
        mOriginalHeight = height;
    }

    /** The scale from the original page image to the decoded bitmap of one page */
    public void calcOriginalImageScale(int decodedPageWidth) {
        mOriginalImageScale = mOriginalWidth > 0 ? (float) decodedPageWidth / mOriginalWidth : 1.0f;
    }

    public float getOriginalImageScale() {
        return mOriginalImageScale;
    }

    public int getOriginalWidth() {
        return mOriginalWidth;
    }

    public void setToHighQuality() {
        mIsHighQuality = true;
    }

    public boolean isZoomed() {
        return mZoomed;
    }

    /**
     * Back to the fitted image; the listener is told when the image was zoomed in.
     */
    public void zoomOut() {
        mSuppMatrix.reset();
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor may set a drawable before init has run.
        if (mBaseMatrix != null) {
            updateBaseMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && getParent() != null) {
            // a pinch belongs to this view, not to a pager around it
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        mScaleGestureDetector.onTouchEvent(event);
        if (!mScaleGestureDetector.isInProgress()) {
            mZoomGestureDetector.onTouchEvent(event);
        }
        if (mGestureDetector != null && !mZoomed) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    private float getSuppScale() {
        mSuppMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    private void updateBaseMatrix() {
        final Drawable drawable = getDrawable();
        final float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        final int drawableWidth = drawable.getIntrinsicWidth();
        final int drawableHeight = drawable.getIntrinsicHeight();

        mBaseMatrix.reset();
        if (drawableWidth > 0 && drawableHeight > 0) {
            float scale = Math.min(viewWidth / drawableWidth, viewHeight / drawableHeight);
            if (!mImageFillParent) {
                scale = Math.min(scale, 1.0f);
            }
            mBaseMatrix.postScale(scale, scale);
            mBaseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2.0f,
                                      (viewHeight - drawableHeight * scale) / 2.0f);
        }
        applyMatrix();
    }

    /**
     * Keeps the zoomed image on screen, draws with base and user matrix, and tells the listeners and
     * the overlay.
     */
    private void applyMatrix() {
        if (getSuppScale() < 1.0f + ZOOM_TOLERANCE) {
            mSuppMatrix.reset();
        }
        keepInBounds();

        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDrawMatrix);

        if (mOnImageChangeListener != null) {
            mOnImageChangeListener.onMatrixChanged(mDrawMatrix);
        }
        if (mHotzoneOverlay != null) {
            mHotzoneOverlay.updateHotzones(mDrawMatrix, mOriginalImageScale, mOriginalWidth);
        }

        final boolean zoomed = !mSuppMatrix.isIdentity() && getSuppScale() > 1.0f;
        if (zoomed != mZoomed) {
            mZoomed = zoomed;
            if (mOnInteractionChangedListener != null) {
                mOnInteractionChangedListener.onZoomChanged(zoomed ? ZoomMode.ZOOMED_IN : ZoomMode.ZOOMED_OUT);
            }
        }
    }

    private void keepInBounds() {
        final Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        final float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        final Matrix matrix = new Matrix(mBaseMatrix);
        matrix.postConcat(mSuppMatrix);
        final RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        mSuppMatrix.postTranslate(offset(rect.left, rect.right, viewWidth), offset(rect.top, rect.bottom, viewHeight));
    }

    /** The shift that centres a side shorter than the view, or closes a gap at one of its edges */
    private static float offset(float start, float end, float viewSize) {
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2.0f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
