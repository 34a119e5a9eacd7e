/*
 * Builds an in-memory list of points of interest from a read-only SQLite database and shows it
 * filtered by category and sorted, using the device position for distances. onCreate loads
 * categories and POIs once into mAllPois and the parallel category lists, then wires up the
 * category picker, the POI list and the sort radio group. Every one of those events ends in
 * showPois, which rebuilds mShownPois from mAllPois and notifies the list adapter. Location
 * listening runs from onResume to onPause, and each fix goes through updateLocation, which writes
 * a distance into every entry and calls showPois again.
 */
package com.welderel.pressmatrix.android.reader.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welderel.pressmatrix.android.BaseActivity;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the points of interest of the POI package, filtered by category and sorted by name,
 * distance to the device or rating. A tap opens the {@link PoiDetailActivity}.
 */
public class PoiActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = PoiActivity.class.getSimpleName();

    /**
     * Request code that onRequestPermissionsResult matches to recognise the location permission
     * request.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;

    /** Category id of the "all categories" entry */
    private static final long ALL_CATEGORIES = -1;

    /**
     * Every POI from the database in query order; filled once by loadPois and afterwards changed
     * only in place, when distances are written.
     */
    private final ArrayList<PoiEntry> mAllPois = new ArrayList<PoiEntry>();
    /**
     * The filtered, sorted subset the list shows; showPois clears and refills it, and PoiAdapter
     * reads it.
     */
    private final ArrayList<PoiEntry> mShownPois = new ArrayList<PoiEntry>();
    /**
     * Parallel to mCategoryNames, so index i of both lists describes the same category; index 0 is
     * the "all" entry that loadPois adds before any database row.
     */
    private final ArrayList<Long> mCategoryIds = new ArrayList<Long>();
    private final ArrayList<String> mCategoryNames = new ArrayList<String>();
    /**
     * Decoded pictures keyed by file name, so each file is decoded at most once per activity
     * instance; a failed decode is stored as null.
     */
    private final HashMap<String, Bitmap> mPictures = new HashMap<String, Bitmap>();

    /**
     * Starts on the "all" entry, which matches the grip text set in onCreate.
     */
    private long mSelectedCategoryId = ALL_CATEGORIES;
    /**
     * onCreate replaces this with the radio group's checked id; any id other than the distance and
     * rating buttons, including -1 when nothing is checked, sorts by name.
     */
    private int mSortButtonId = R.id.poi_radio_button_abc;

    private PoiAdapter mPoiAdapter;
    private CategoryAdapter mCategoryAdapter;
    private TextView mCategoryGrip;
    private View mCategoryInnerLayout;
    private TextView mPositionDetails;

    private LocationManager mLocationManager;
    /**
     * Latest fix; it survives pause and resume, so startLocating can compare its time with the
     * providers' last known locations.
     */
    private Location mLocation;
    /**
     * True only while the listener is registered, so stopLocating removes only updates that were
     * actually requested.
     */
    private boolean mIsLocating = false;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Live fixes take the same path as the last known location used in startLocating.
            updateLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mPositionDetails = (TextView) findViewById(R.id.position_details);
        mCategoryGrip = (TextView) findViewById(R.id.poi_category_grip);
        mCategoryInnerLayout = findViewById(R.id.poi_category_inner_layout);

        // Must run before the grip text is set, because it adds the index-0 entry that the next
        // line reads.
        loadPois();

        mCategoryGrip.setText(mCategoryNames.get(0));
        mCategoryAdapter = new CategoryAdapter();
        ListView categoryList = (ListView) findViewById(R.id.poi_category_content);
        categoryList.setAdapter(mCategoryAdapter);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id comes from CategoryAdapter.getItemId, which is the category id at that
                // position, so the first row yields ALL_CATEGORIES (-1).
                mSelectedCategoryId = id;
                mCategoryGrip.setText(mCategoryNames.get(position));
                mCategoryInnerLayout.setVisibility(View.GONE);
                // Redraws the category rows so the checkmark moves to the new selection.
                mCategoryAdapter.notifyDataSetChanged();
                showPois();
            }
        });

        // Created before the first showPois call, which notifies this adapter.
        mPoiAdapter = new PoiAdapter();
        ListView poiList = (ListView) findViewById(android.R.id.list);
        poiList.setAdapter(mPoiAdapter);
        poiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PoiActivity.this, PoiDetailActivity.class);
                // id is the POI's database id from PoiAdapter.getItemId, not the row position, so
                // it stays correct in any sort order.
                intent.putExtra(Constants.POI_DETAIL_ID, (int) id);
                startActivity(intent);
            }
        });

        RadioGroup sortGroup = (RadioGroup) findViewById(R.id.poi_radio_group);
        // Takes the initial sort from the layout's checked button rather than from the field's
        // default.
        mSortButtonId = sortGroup.getCheckedRadioButtonId();
        sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mSortButtonId = checkedId;
                showPois();
            }
        });

        // First fill; every distance is still -1 here, so a distance sort keeps query order until
        // a fix arrives.
        showPois();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocating();
    }

    @Override
    protected void onPause() {
        // Removes the listener before pausing, so no fixes are handled while the screen is hidden.
        stopLocating();
        super.onPause();
    }

    /**
     * Reads the categories and POIs of the POI package.
     */
    private void loadPois() {
        mCategoryIds.add(ALL_CATEGORIES);
        mCategoryNames.add(getString(R.string.all_poi_categories));

        // Opened read-only and closed once loading ends; all later work uses the in-memory copies.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(FileHelper.getFullPath(Constants.POI_DATABASE), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT id, name FROM category ORDER BY name", null);
        while (c.moveToNext()) {
            mCategoryIds.add(c.getLong(0));
            mCategoryNames.add(c.getString(1));
        }
        c.close();

        // The left join keeps POIs whose category row is missing; for those, the category name
        // column is null.
        c = db.rawQuery("SELECT poi.id, poi.name, poi.category_id, category.name, poi.latitude, poi.longitude, "
                + "poi.rating, poi.picture FROM poi LEFT JOIN category ON poi.category_id = category.id", null);
        while (c.moveToNext()) {
            PoiEntry poi = new PoiEntry();
            poi.mId = c.getInt(0);
            poi.mName = c.getString(1);
            poi.mCategoryId = c.getLong(2);
            poi.mCategory = c.getString(3);
            poi.mLatitude = c.getDouble(4);
            poi.mLongitude = c.getDouble(5);
            poi.mRating = c.getInt(6);
            poi.mPicture = c.getString(7);
            mAllPois.add(poi);
        }
        c.close();
        db.close();
    }

    /**
     * Fills the list with the POIs of the selected category in the selected order.
     */
    private void showPois() {
        // Rebuilt from the full set on every call, so the current filter, sort order and distances
        // all apply together.
        mShownPois.clear();
        for (PoiEntry poi : mAllPois) {
            // With the "all" entry selected every POI passes; otherwise only exact category id
            // matches are kept.
            if (mSelectedCategoryId == ALL_CATEGORIES || poi.mCategoryId == mSelectedCategoryId) {
                mShownPois.add(poi);
            }
        }

        Comparator<PoiEntry> comparator;
        if (mSortButtonId == R.id.poi_radio_button_distance) {
            comparator = new Comparator<PoiEntry>() {
                @Override
                public int compare(PoiEntry lhs, PoiEntry rhs) {
                    // Unknown distances are -1, so they sort before every measured one.
                    return Float.compare(lhs.mDistance, rhs.mDistance);
                }
            };
        } else if (mSortButtonId == R.id.poi_radio_button_rating) {
            comparator = new Comparator<PoiEntry>() {
                @Override
                public int compare(PoiEntry lhs, PoiEntry rhs) {
                    // Descending order: ratings 5 and 3 give 3 - 5 = -2, which puts the 5-star POI
                    // first.
                    return rhs.mRating - lhs.mRating;
                }
            };
        } else {
            comparator = new Comparator<PoiEntry>() {
                @Override
                public int compare(PoiEntry lhs, PoiEntry rhs) {
                    // Case-insensitive, so "apple" sorts before "Banana".
                    return lhs.mName.compareToIgnoreCase(rhs.mName);
                }
            };
        }
        // Collections.sort is stable, so POIs with equal keys keep their query order from
        // mAllPois.
        Collections.sort(mShownPois, comparator);
        mPoiAdapter.notifyDataSetChanged();
    }

    public void onClickCategoryGrip(View v) {
        mCategoryInnerLayout.setVisibility(
                mCategoryInnerLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void onClickRelocate(View v) {
        // Restarts the search: updates are removed and requested again, last known locations are
        // re-read, and listening resumes even after a precise fix has stopped it.
        stopLocating();
        startLocating();
    }

    private void startLocating() {
        // Below API 23 the permission is granted at install, so the runtime check applies only
        // from Android 6.0 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mPositionDetails.setText(R.string.poi_position_unknown);
            // Returns without listening; onRequestPermissionsResult calls this method again once
            // the permission is granted.
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_LOCATION_PERMISSION);
            return;
        }
        mPositionDetails.setText(R.string.poi_position_searching);
        // Passing true limits the list to enabled providers.
        List<String> providers = mLocationManager.getProviders(true);
        for (String provider : providers) {
            Location lastKnown = mLocationManager.getLastKnownLocation(provider);
            // Keeps the newest fix by time across all providers and the stored one; for example, a
            // network fix at time 2000 wins over a GPS fix at time 1000.
            if (lastKnown != null && (mLocation == null || lastKnown.getTime() > mLocation.getTime())) {
                mLocation = lastKnown;
            }
        }
        // Set before registering, so the updateLocation call below can unregister at once when the
        // stored fix is already precise enough.
        mIsLocating = true;
        for (String provider : providers) {
            mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
        }
        // A known fix is shown immediately; with no fix and no enabled provider nothing can
        // arrive, so the position reads unknown, while otherwise the text stays at "searching".
        if (mLocation != null) {
            updateLocation(mLocation);
        } else if (providers.isEmpty()) {
            mPositionDetails.setText(R.string.poi_position_unknown);
        }
    }

    private void stopLocating() {
        if (mIsLocating) {
            mLocationManager.removeUpdates(mLocationListener);
            mIsLocating = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted location request restarts locating; a denial leaves the "unknown" text
        // set in startLocating.
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocating();
        }
    }

    /**
     * Takes the fix as the device position and stops listening once it is within
     * {@link Constants#LOCATION_MAX_ACCURACY} metres.
     */
    private void updateLocation(Location location) {
        mLocation = location;
        // A fix without accuracy, or one less precise than the limit, keeps the listener running
        // in the hope of a better fix.
        if (location.hasAccuracy() && location.getAccuracy() <= Constants.LOCATION_MAX_ACCURACY) {
            stopLocating();
        }
        mPositionDetails.setText(getString(R.string.poi_position_details, location.getLatitude(),
                location.getLongitude(), Math.round(location.getAccuracy())));

        // A single reused array: distanceBetween writes the distance in metres into index 0.
        float[] results = new float[1];
        for (PoiEntry poi : mAllPois) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), poi.mLatitude,
                    poi.mLongitude, results);
            poi.mDistance = results[0];
        }
        // Refreshes the list so the distance texts follow the new fix, and in distance sort the
        // order does too.
        showPois();
    }

    /**
     * A negative value means unknown and shows nothing; below 1000 the text is in whole metres
     * (849.6 gives 850); otherwise it is in kilometres (2500 gives 2.5).
     */
    private String formatDistance(float distance) {
        if (distance < 0) {
            return "";
        } else if (distance < 1000) {
            return getString(R.string.poi_distance_meters, Math.round(distance));
        }
        return getString(R.string.poi_distance_kilometers, distance / 1000);
    }

    private Bitmap getPicture(String picture) {
        // A null or empty name means there is no picture, and the caller then shows the default
        // image.
        if (picture == null || picture.length() == 0) {
            return null;
        }
        // Uses containsKey rather than a null check, so a file whose decode failed is not decoded
        // again.
        if (!mPictures.containsKey(picture)) {
            mPictures.put(picture,
                    BitmapFactory.decodeFile(FileHelper.getFullPath(Constants.POI_FOLDER) + picture));
        }
        return mPictures.get(picture);
    }

    /**
     * One row of the poi table, plus the distance computed from the latest fix.
     */
    private static class PoiEntry {
        int mId;
        String mName;
        long mCategoryId;
        String mCategory;
        double mLatitude;
        double mLongitude;
        int mRating;
        String mPicture;
        /** Metres from the device; -1 while the position is unknown */
        float mDistance = -1;
    }

    private class PoiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mShownPois.size();
        }

        @Override
        public Object getItem(int position) {
            return mShownPois.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mShownPois.get(position).mId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below is set on each call to overwrite the values
            // of the POI the row showed before.
            if (convertView == null) {
                convertView = LayoutInflater.from(PoiActivity.this).inflate(R.layout.activity_poi_list_entry, parent,
                        false);
            }
            PoiEntry poi = mShownPois.get(position);
            ((TextView) convertView.findViewById(R.id.poi_list_entry_name)).setText(poi.mName);
            ((TextView) convertView.findViewById(R.id.poi_list_entry_text_category)).setText(poi.mCategory);
            ((TextView) convertView.findViewById(R.id.poi_list_entry_text_distance)).setText(formatDistance(poi.mDistance));
            ((RatingBar) convertView.findViewById(R.id.poi_list_entry_rating)).setRating(poi.mRating);
            Bitmap picture = getPicture(poi.mPicture);
            ImageView pictureView = (ImageView) convertView.findViewById(R.id.poi_list_entry_picture);
            if (picture != null) {
                pictureView.setImageBitmap(picture);
            } else {
                pictureView.setImageResource(R.drawable.poi_default_image);
            }
            return convertView;
        }
    }

    /**
     * Rows follow mCategoryNames and ids follow mCategoryIds; the two lists have the same length.
     */
    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCategoryNames.size();
        }

        @Override
        public Object getItem(int position) {
            return mCategoryNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mCategoryIds.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PoiActivity.this).inflate(R.layout.activity_poi_category_item,
                        parent, false);
            }
            ((TextView) convertView.findViewById(R.id.poi_category_item_name)).setText(mCategoryNames.get(position));
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the row is
            // selected.
            convertView.findViewById(R.id.poi_category_item_checkmark).setVisibility(
                    getItemId(position) == mSelectedCategoryId ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
