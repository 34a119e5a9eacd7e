// Stand-in for the maps library's MapView (shared library com.google.android.maps, which the current SDK no longer
// provides). It draws no map: a plain ground (light for the map type, dark for satellite) with a grid, the map type
// and the centre's coordinates as text, and its overlays on top. A drag moves the centre.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final String mApiKey;
    private final MapController mController = new MapController(this);
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = 15;
    private boolean mSatellite = false;
    private float mLastX;
    private float mLastY;

    private final Projection mProjection = new Projection() {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double pixelsPerE6 = pixelsPerMicroDegree();
            out.x = (int) Math.round(getWidth() / 2 + (in.getLongitudeE6() - mCenter.getLongitudeE6()) * pixelsPerE6);
            // Latitude maps linearly to pixels here, while the maps library uses the Mercator
            // projection, so points far from the centre sit at other heights than on a real map.
            out.y = (int) Math.round(getHeight() / 2 - (in.getLatitudeE6() - mCenter.getLatitudeE6()) * pixelsPerE6);
            return out;
        }
    };

    public MapView(Context context, String apiKey) {
        super(context);
        // The key is only kept and never used, unlike the maps library, which needs it to load map
        // tiles.
        mApiKey = apiKey;
        setClickable(true);
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    public void setSatellite(boolean on) {
        mSatellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return mSatellite;
    }

    void setMapCenter(GeoPoint point) {
        mCenter = point;
        invalidate();
    }

    int setZoom(int zoomLevel) {
        mZoom = Math.max(1, Math.min(21, zoomLevel));
        invalidate();
        return mZoom;
    }

    /** 256 pixels span the world at zoom 0, twice as many at each level */
    private double pixelsPerMicroDegree() {
        return 256.0 * (1 << mZoom) / 360E6;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                double microDegreesPerPixel = 1 / pixelsPerMicroDegree();
                setMapCenter(new GeoPoint(
                        mCenter.getLatitudeE6() + (int) Math.round((event.getY() - mLastY) * microDegreesPerPixel),
                        mCenter.getLongitudeE6() - (int) Math.round((event.getX() - mLastX) * microDegreesPerPixel)));
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mSatellite ? Color.rgb(0x2F, 0x4F, 0x3F) : Color.rgb(0xEC, 0xE8, 0xDC));
        mPaint.setColor(mSatellite ? Color.rgb(0x5F, 0x7F, 0x6F) : Color.rgb(0xC8, 0xC4, 0xB8));
        float step = 64 * getResources().getDisplayMetrics().density;
        for (float x = step; x < getWidth(); x += step) {
            canvas.drawLine(x, 0, x, getHeight(), mPaint);
        }
        for (float y = step; y < getHeight(); y += step) {
            canvas.drawLine(0, y, getWidth(), y, mPaint);
        }
        mPaint.setColor(mSatellite ? Color.WHITE : Color.DKGRAY);
        mPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
        canvas.drawText((mSatellite ? "Satellite" : "Map") + "  " + mCenter, 8, mPaint.getTextSize() + 4, mPaint);
        for (Overlay overlay : mOverlays) {
            overlay.draw(canvas, this, false);
        }
    }
}
