/*
 * Reads one POI, chosen by the id in the starting intent, from the read-only POI database and
 * fills the screen with three queries. The first reads the main row (name, description, rating
 * stars, picture and coordinates), the second the detail entries with a type icon each, and the
 * third the name/text pairs; entries from the last two are inflated in stored order into their
 * containers. The coordinates from the first query feed initMap, which adds a map view centred on
 * the place with a drawn marker. The map-type, centre and route click handlers all use the point
 * and map view that onCreate sets up.
 */
package com.welderel.pressmatrix.android.reader.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.welderel.pressmatrix.android.BaseActivity;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.io.FileHelper;

/**
 * Shows one point of interest (extra {@link Constants#POI_DETAIL_ID}): name, stars, picture,
 * description, its detail and semantics entries, and the place on a map.
 */
public class PoiDetailActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = PoiDetailActivity.class.getSimpleName();

    /**
     * One image per star, filled in order, so a rating is shown as up to five stars.
     */
    private static final int[] STAR_IDS = { R.id.first_star, R.id.second_star, R.id.third_star, R.id.fourth_star,
            R.id.fifth_star };

    /**
     * Both stay 0.0 when no row matches, which then puts the map and the route at 0,0.
     */
    private double mLatitude;
    private double mLongitude;
    private GeoPoint mPoint;
    private MapView mMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_detail);

        // Defaults to -1 when the extra is missing; the queries then run with "-1" as the id.
        int poiId = getIntent().getIntExtra(Constants.POI_DETAIL_ID, -1);
        String poiFolder = FileHelper.getFullPath(Constants.POI_FOLDER);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(FileHelper.getFullPath(Constants.POI_DATABASE), null,
                SQLiteDatabase.OPEN_READONLY);
        // The id is bound as a query argument and reused for all three queries.
        String[] args = new String[] { String.valueOf(poiId) };

        Cursor c = db.rawQuery("SELECT name, description, latitude, longitude, rating, picture FROM poi WHERE id = ?",
                args);
        // With no matching row, the views keep their layout defaults.
        if (c.moveToFirst()) {
            mLatitude = c.getDouble(2);
            mLongitude = c.getDouble(3);
            ((TextView) findViewById(R.id.poi_detail_name)).setText(c.getString(0));
            ((TextView) findViewById(R.id.poi_detail_description)).setText(c.getString(1));
            int rating = c.getInt(4);
            // For a rating of 3, stars 0 to 2 are on and stars 3 and 4 are off; any rating of 5 or
            // more lights all five.
            for (int i = 0; i < STAR_IDS.length; i++) {
                ((ImageView) findViewById(STAR_IDS[i])).setImageResource(
                        i < rating ? R.drawable.poi_ratingbig_on : R.drawable.poi_ratingbig_off);
            }
            String picture = c.getString(5);
            // No picture name, or a file that does not decode, ends in the default image.
            Bitmap bitmap = picture == null ? null : BitmapFactory.decodeFile(poiFolder + picture);
            ImageView pictureView = (ImageView) findViewById(R.id.poi_detail_picture);
            if (bitmap != null) {
                pictureView.setImageBitmap(bitmap);
            } else {
                pictureView.setImageResource(R.drawable.poi_default_image);
            }
        }
        c.close();

        LayoutInflater inflater = LayoutInflater.from(this);
        ViewGroup details = (ViewGroup) findViewById(R.id.poi_details);
        // Ordering by rowid keeps the entries in the order they were stored.
        c = db.rawQuery("SELECT type, text FROM poi_detail WHERE poi_id = ? ORDER BY rowid", args);
        while (c.moveToNext()) {
            // Inflated against the container to get its layout params but not attached, then added
            // explicitly so the rows appear in query order.
            View entry = inflater.inflate(R.layout.poi_detail_entry, details, false);
            ((ImageView) entry.findViewById(R.id.poi_detail_icon)).setImageResource(getDetailIcon(c.getString(0)));
            ((TextView) entry.findViewById(R.id.poi_detail_text)).setText(c.getString(1));
            details.addView(entry);
        }
        c.close();

        ViewGroup semantics = (ViewGroup) findViewById(R.id.poi_schematics);
        c = db.rawQuery("SELECT name, text FROM poi_semantics WHERE poi_id = ? ORDER BY rowid", args);
        while (c.moveToNext()) {
            View entry = inflater.inflate(R.layout.poi_semantics_entry, semantics, false);
            ((TextView) entry.findViewById(R.id.poi_semantics_name)).setText(c.getString(0));
            ((TextView) entry.findViewById(R.id.poi_semantics_text)).setText(c.getString(1));
            semantics.addView(entry);
        }
        c.close();
        // The database is closed before the map is set up; nothing later reads it.
        db.close();

        initMap();
    }

    private int getDetailIcon(String type) {
        // The string constant is the receiver, so a null type falls through to the generic marker
        // like any unknown type.
        if ("phone".equals(type)) {
            return R.drawable.poi_address_phone;
        } else if ("fax".equals(type)) {
            return R.drawable.poi_address_fax;
        } else if ("email".equals(type)) {
            return R.drawable.poi_address_email;
        } else if ("web".equals(type)) {
            return R.drawable.poi_address_web;
        } else if ("hours".equals(type)) {
            return R.drawable.poi_address_openinghours;
        }
        return R.drawable.poi_address_marker;
    }

    /**
     * Puts the map, centred on the place and with a marker on it, into the map container.
     */
    private void initMap() {
        // GeoPoint takes integer microdegrees; for example, 48.2081743 becomes 48208174 after
        // rounding.
        mPoint = new GeoPoint((int) Math.round(mLatitude * 1E6), (int) Math.round(mLongitude * 1E6));
        // The map view is created in code, using the API key from the application's string values.
        mMapView = new MapView(this, PressMatrixApplication.getStringValue("map_api_key"));
        final Bitmap marker = BitmapFactory.decodeResource(getResources(), R.drawable.poi_gmap_marker);
        mMapView.getOverlays().add(new Overlay() {
            @Override
            public void draw(Canvas canvas, MapView mapView, boolean shadow) {
                Point point = mapView.getProjection().toPixels(mPoint, null);
                // Offsets by half the width and the full height, so the bitmap's bottom centre
                // sits on the place.
                canvas.drawBitmap(marker, point.x - marker.getWidth() / 2, point.y - marker.getHeight(), null);
            }
        });
        mMapView.getController().setCenter(mPoint);
        ((ViewGroup) findViewById(R.id.mapview_container)).addView(mMapView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs only after the map exists, because it reads the map's satellite state.
        updateMapTypeButtons();
    }

    private void updateMapTypeButtons() {
        findViewById(R.id.button_sat_maptype).setSelected(mMapView.isSatellite());
        findViewById(R.id.button_map_maptype).setSelected(!mMapView.isSatellite());
    }

    public void onClickMapType(View v) {
        // Any view other than the satellite button switches back to the plain map.
        mMapView.setSatellite(v.getId() == R.id.button_sat_maptype);
        updateMapTypeButtons();
    }

    public void onClickCenter(View v) {
        // Animates back to the place after the user has panned away.
        mMapView.getController().animateTo(mPoint);
    }

    /**
     * Hands the route to the place on to a maps or browser app.
     */
    public void onClickRoute(View v) {
        // The coordinates are passed as the destination in default double formatting, for example
        // 48.2,16.37.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr="
                + mLatitude + "," + mLongitude));
        startActivity(intent);
    }
}
