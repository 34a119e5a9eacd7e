/*
 * Holds one hotzone's page-space bounds and draws it on a canvas as a rounded rectangle in screen
 * space. initRect must run first: it builds the three paints and sets mRect to the unscaled
 * bounds, and draw, isClicked and getHotzoneRect all read those fields. setScale and
 * setRightOffset supply values that setMatrix combines with the view matrix to rewrite mRect in
 * screen coordinates. Hit tests then use the same rectangle that was last drawn. The search flag
 * passed to draw(Canvas, boolean) is kept and reused by later draw(Canvas) calls.
 */
package com.welderel.pressmatrix.android.database.entity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.util.Constants;

/**
 * The hotzone entity class
 */
public final class ViewHotzone {
    /**
     * Alpha on the 0–255 scale applied only to the search fill paint, so that fill is mostly
     * transparent.
     */
    private static final int ALPHA = 50;

    /** The view's name */
    public static final String VIEW = "hotzone_view";

    /** The view's fields */
    public static final String PAGE_ID = "page_id";
    public static final String RESOURCE_ID = "resource_id";
    public static final String TYPE_ID = "type_id";
    public static final String SOURCE_ID = "source_id";
    public static final String SOURCE = "source";
    public static final String TYPE = "type";
    public static final String ID = "id";
    public static final String X = "x";
    public static final String Y = "y";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    /**
     * mX, mY, mWidth and mHeight are page-space bounds; initRect and setMatrix derive mRect from
     * them.
     */
    public int mX;
    public int mY;
    public int mTransX;
    public int mTransY;
    public String mContent;

    public int mId;
    public long mResourceId;

    /**
     * Holds the unscaled bounds after initRect and screen coordinates after setMatrix;
     * getHotzoneRect returns this same instance.
     */
    private RectF mRect;
    public int mSourceId;
    public String mSource;
    public long mPageId;
    private Paint mPaint;
    private Paint mPaintSearch;

    public int mWidth;
    public int mHeight;
    public String mType;

    public int mTypeId;

    /**
     * Buffer refilled by each setMatrix call, sized to hold the nine values that Matrix.getValues
     * writes.
     */
    private final float[] mValues = new float[Constants.MATRIX_SIZE];
    private Paint mPaintSearchBorder;
    /**
     * Added to mX in page units before scaling, so it shifts the whole box horizontally; stays 0
     * unless setRightOffset is called.
     */
    private float mRightOffset = 0;

    /**
     * Multiplied with the matrix scale in setMatrix; while it is 0, setMatrix collapses mRect to
     * the translation point.
     */
    public float mScale;
    
    private boolean mIsSearchResult = false; 
    
    /**
     * Initializes the paints and the rectangle using the hotzone's bounds.
     */
    public void initRect() {
        initHotzonePaint();
        initSearchPaint();
        // Right and bottom are computed as x plus width and y plus height, so x = 10 and width =
        // 30 give left 10 and right 40.
        this.mRect = new RectF(this.mX, this.mY, this.mX + this.mWidth, this.mY + this.mHeight);
    }

    /** Initializes the hotzone's paint object */
    private void initHotzonePaint() {
        this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Color.parseColor throws IllegalArgumentException if the configured string is not a
        // recognised colour.
        this.mPaint.setColor(Color.parseColor(PressMatrixApplication.getStringValue("color_hotzone_highlighting")));
        this.mPaint.setStyle(Paint.Style.STROKE);
        // Dash pattern of 10 pixels drawn followed by 5 pixels skipped, starting at phase 0.
        this.mPaint.setPathEffect(new DashPathEffect(new float[] {10, 5}, 0));
        this.mPaint.setStrokeWidth(2);
    }

    /** Initializes the search matched hotzone's paint objects */
    private void initSearchPaint() {
        this.mPaintSearch = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mPaintSearch.setColor(Color.parseColor(PressMatrixApplication.getStringValue("color_hotzone_highlighting")));
        // Must follow setColor, because setColor also replaces the alpha channel.
        this.mPaintSearch.setAlpha(ALPHA);
        this.mPaintSearch.setStyle(Paint.Style.FILL);
        this.mPaintSearchBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mPaintSearchBorder.setColor(Color.parseColor(PressMatrixApplication.getStringValue("color_hotzone_highlighting")));
        this.mPaintSearchBorder.setStyle(Paint.Style.STROKE);
        this.mPaintSearchBorder.setStrokeWidth(2);
    }

    /** Set the hotzone's highlighting matrix */
    public void setMatrix(Matrix matrix) {
        matrix.getValues(this.mValues);

        // With MTRANS_X 100, MSCALE_X 2, mScale 0.5, mX 40 and offset 10, left = 100 + 50 × 1 =
        // 150, and a width of 20 gives right 170. Vertical values also use MSCALE_X, and MSCALE_Y
        // is never read. The int casts truncate fractional pixels.
        int left = (int)(this.mValues[Matrix.MTRANS_X] + (this.mX + this.mRightOffset) * (this.mScale*this.mValues[Matrix.MSCALE_X]));
        int top = (int)(this.mValues[Matrix.MTRANS_Y] +(this.mY) * (this.mScale*this.mValues[Matrix.MSCALE_X]));
        int right = (int)(this.mValues[Matrix.MTRANS_X] + (this.mX + this.mRightOffset + this.mWidth) * (this.mScale*this.mValues[Matrix.MSCALE_X]));
        int bottom =  (int)(this.mValues[Matrix.MTRANS_Y] + (this.mY + this.mHeight) * (this.mScale*this.mValues[Matrix.MSCALE_X]));

        // Overwrites the rectangle from the stored page bounds, so repeated calls do not compound
        // earlier transforms.
        this.mRect.set(left, top, right, bottom);
    }

    /** 
     * Set the hotzone's scale.
     * */
    public void setScale(float scale) {
        this.mScale = scale;
    }

    /**
     * Set the hotzone's horizontal location offset.
     * */
    public void setRightOffset(float rightOffset) {
        this.mRightOffset = rightOffset;
    }

    /**
     * The flag is stored rather than passed along, so later draw(Canvas) calls keep this style
     * until it is set again.
     */
    public void draw(Canvas canvas, boolean isSearchResult) {
        this.mIsSearchResult  = isSearchResult;
        draw(canvas);
    }
    
    /** Draw the hotzone */
    public void draw(Canvas canvas) {
        // Search matches get the translucent fill and a solid border, other hotzones only the
        // dashed border.
        if(this.mIsSearchResult){
            canvas.drawRoundRect(this.mRect, 5, 5, this.mPaintSearch);
            canvas.drawRoundRect(this.mRect, 5, 5, this.mPaintSearchBorder);
        }else {
            canvas.drawRoundRect(this.mRect, 5, 5, this.mPaint);
        }
    }

    /** Checks if location is within hotzone */
    public boolean isClicked(int x, int y) {
        // RectF.contains treats left and top as inclusive and right and bottom as exclusive, and
        // returns false for an empty rect. x and y must be in the same space as mRect, which is
        // screen space once setMatrix has run.
        return this.mRect.contains(x, y);
    }

    public RectF getHotzoneRect() {
        return this.mRect;
    }
}
