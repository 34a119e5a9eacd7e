package com.welderel.pressmatrix.android.shop.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welderel.pressmatrix.android.R;

/**
 * A TextView drawn turned by the angle of its rotationAngle attribute (degrees, clockwise, about
 * its centre), e.g. the diagonal preview label on a cover.
 */
public class RotatedTextView extends TextView {

    private final int mRotationAngle;

    public RotatedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotatedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotatedTextView);
        mRotationAngle = a.getInt(R.styleable.RotatedTextView_rotationAngle, 0);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(mRotationAngle, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
