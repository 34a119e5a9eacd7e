/*
 * Exercises PoiActivity and PoiDetailActivity directly, with no server or shop. Before each test,
 * the sample POI folder is copied to the app's POI folder and fine location is granted. The list
 * tests read entry names by asking the adapter for fresh views. Clicks go through
 * performItemClick, so the same listener runs as for a tap. The detail test opens POI 1 and checks
 * its texts, rating stars, entry rows, semantics and the map's controls. Expected orders, ids and
 * distances follow from the sample data.
 */
package com.welderel.pressmatrix.android.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;


import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.reader.activity.PoiActivity;
import com.welderel.pressmatrix.android.reader.activity.PoiDetailActivity;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The POI list and detail screens on the sample POI package, unpacked where PreparePoiTask puts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiScreensTest {

    @Before
    public void unpackSamplePackage() throws Exception {
        // The source path is relative to the working directory of the test run, and
        // REPLACE_EXISTING lets each test overwrite what an earlier test copied.
        copy(new File("stubs/server/sample/poi"), new File(FileHelper.getFullPath(Constants.POI_FOLDER)));
        Application app = RuntimeEnvironment.getApplication();
        // Granted for every test; the sort test relies on location updates reaching the activity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Copies recursively: directories are created with mkdirs and then filled entry by entry. A
     * missing source is not a directory, so it reaches Files.copy, which throws.
     */
    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) {
                copy(new File(from, name), new File(to, name));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Builds a new view for each position instead of reading the ListView's children, so entries
     * outside the laid-out area count too, in the adapter's order.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View entry = adapter.getView(i, null, list);
            names.add(((TextView) entry.findViewById(R.id.poi_list_entry_name)).getText().toString());
        }
        return names;
    }

    /**
     * Passes the adapter's view, position and id to performItemClick, which calls the list's
     * OnItemClickListener just as a tap does.
     */
    private static void clickItem(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }

    @Test
    public void listFiltersByCategory() {
        // With no sort chosen, the list comes up in name order.
        PoiActivity activity = Robolectric.buildActivity(PoiActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("City Gallery", "Harbour Museum", "Market Hall Bistro", "Old Town Cafe",
                "Riverside Park"), names(list));
        // Position 1 in name order is Harbour Museum; its category text and its decoded picture
        // are checked.
        View entry = list.getAdapter().getView(1, null, list);
        assertEquals("Museums", ((TextView) entry.findViewById(R.id.poi_list_entry_text_category)).getText().toString());
        assertTrue(((ImageView) entry.findViewById(R.id.poi_list_entry_picture)).getDrawable() instanceof BitmapDrawable);

        // The grip opens the category panel.
        activity.findViewById(R.id.poi_category_grip).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.poi_category_inner_layout).getVisibility());
        ListView categories = activity.findViewById(R.id.poi_category_content);
        // All categories, Museums, Parks, Restaurants
        assertEquals(4, categories.getAdapter().getCount());
        // Position 3 is Restaurants. Picking it filters the list, puts the category name on the
        // grip, closes the panel and shows the checkmark on that row.
        clickItem(categories, 3);
        assertEquals(Arrays.asList("Market Hall Bistro", "Old Town Cafe"), names(list));
        assertEquals("Restaurants", ((TextView) activity.findViewById(R.id.poi_category_grip)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.poi_category_inner_layout).getVisibility());
        View checkmark = categories.getAdapter().getView(3, null, categories).findViewById(R.id.poi_category_item_checkmark);
        assertEquals(View.VISIBLE, checkmark.getVisibility());

        // Position 0, all categories, lifts the filter, so all five entries come back.
        clickItem(categories, 0);
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void listSortsByNameDistanceAndRating() {
        ActivityController<PoiActivity> controller = Robolectric.buildActivity(PoiActivity.class).setup();
        PoiActivity activity = controller.get();
        ListView list = activity.findViewById(android.R.id.list);

        ((RadioButton) activity.findViewById(R.id.poi_radio_button_rating)).setChecked(true);
        assertEquals(Arrays.asList("Old Town Cafe", "Harbour Museum", "Riverside Park", "Market Hall Bistro",
                "City Gallery"), names(list));

        // A rough fix keeps the activity listening; one within LOCATION_MAX_ACCURACY ends it
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location rough = new Location(LocationManager.GPS_PROVIDER);
        rough.setLatitude(53.0);
        rough.setLongitude(9.0);
        rough.setAccuracy(500);
        rough.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(rough);
        // Delivers the simulated location that was queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.5600);
        here.setLongitude(10.0190);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // No listener is left once the accurate location has arrived, and position_details shows
        // the latitude with five decimals.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertTrue(((TextView) activity.findViewById(R.id.position_details)).getText().toString().contains("53.56000"));

        ((RadioButton) activity.findViewById(R.id.poi_radio_button_distance)).setChecked(true);
        // Sorted by distance from 53.5600, 10.0190. Riverside Park is nearest and shows 66 m in
        // whole metres.
        assertEquals(Arrays.asList("Riverside Park", "City Gallery", "Market Hall Bistro", "Old Town Cafe",
                "Harbour Museum"), names(list));
        View nearest = list.getAdapter().getView(0, null, list);
        assertEquals("66 m", ((TextView) nearest.findViewById(R.id.poi_list_entry_text_distance)).getText().toString());

        ((RadioButton) activity.findViewById(R.id.poi_radio_button_abc)).setChecked(true);
        // Switching back to name order puts City Gallery first again; only the head of the list is
        // checked.
        assertEquals("City Gallery", names(list).get(0));
    }

    @Test
    public void tapOpensDetailOfThatPoi() {
        PoiActivity activity = Robolectric.buildActivity(PoiActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Clicks index 3 in name order.
        clickItem(list, 3); // Old Town Cafe
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PoiDetailActivity.class.getName(), started.getComponent().getClassName());
        // The extra carries the POI's own id, 2 for Old Town Cafe, not its list position 3.
        assertEquals(2, started.getIntExtra(Constants.POI_DETAIL_ID, -1));
    }

    @Test
    public void detailShowsPoiEntriesAndMap() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoiDetailActivity.class);
        // Id 1 is Harbour Museum.
        intent.putExtra(Constants.POI_DETAIL_ID, 1);
        PoiDetailActivity activity = Robolectric.buildActivity(PoiDetailActivity.class, intent).setup().get();

        assertEquals("Harbour Museum", ((TextView) activity.findViewById(R.id.poi_detail_name)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.poi_detail_description)).getText().toString()
                .startsWith("Ships, maps and tools"));
        // Four stars on and the fifth off, so a rating of 4; the shadow tells which drawable
        // resource each ImageView was created from.
        int[] stars = { R.id.first_star, R.id.second_star, R.id.third_star, R.id.fourth_star, R.id.fifth_star };
        for (int i = 0; i < stars.length; i++) {
            int expected = i < 4 ? R.drawable.poi_ratingbig_on : R.drawable.poi_ratingbig_off;
            assertEquals(expected, shadowOf(((ImageView) activity.findViewById(stars[i])).getDrawable())
                    .getCreatedFromResId());
        }
        assertTrue(((ImageView) activity.findViewById(R.id.poi_detail_picture)).getDrawable() instanceof BitmapDrawable);
        ViewGroup details = activity.findViewById(R.id.poi_details);
        // Four entry rows, where row 1 holds the phone number with the phone icon.
        assertEquals(4, details.getChildCount());
        assertEquals("+49 40 0000001",
                ((TextView) details.getChildAt(1).findViewById(R.id.poi_detail_text)).getText().toString());
        assertEquals(R.drawable.poi_address_phone, shadowOf(((ImageView) details.getChildAt(1)
                .findViewById(R.id.poi_detail_icon)).getDrawable()).getCreatedFromResId());
        ViewGroup semantics = activity.findViewById(R.id.poi_schematics);
        // Two semantics rows, and the second one reads Wheelchair access.
        assertEquals(2, semantics.getChildCount());
        assertEquals("Wheelchair access",
                ((TextView) semantics.getChildAt(1).findViewById(R.id.poi_semantics_name)).getText().toString());

        // The map: centred on the place; type switch, recentring after a drag, and the route
        MapView map = (MapView) ((ViewGroup) activity.findViewById(R.id.mapview_container)).getChildAt(0);
        // GeoPoint takes microdegrees, so 53544000, 9966000 is 53.544, 9.966, the same place the
        // route's daddr names.
        GeoPoint place = new GeoPoint(53544000, 9966000);
        assertEquals(place, map.getMapCenter());
        // The satellite button switches the map type and marks itself selected; the map button
        // switches back.
        activity.findViewById(R.id.button_sat_maptype).performClick();
        assertTrue(map.isSatellite());
        assertTrue(activity.findViewById(R.id.button_sat_maptype).isSelected());
        activity.findViewById(R.id.button_map_maptype).performClick();
        assertFalse(map.isSatellite());

        long now = SystemClock.uptimeMillis();
        // A drag from (100,100) to (20,40) moves the centre away from the place, and button_center
        // brings it back.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 20, 40, 0));
        assertFalse(place.equals(map.getMapCenter()));
        activity.findViewById(R.id.button_center).performClick();
        assertEquals(place, map.getMapCenter());

        // The route button starts a VIEW intent whose URI ends with the destination in degrees as
        // daddr=lat,lng.
        activity.findViewById(R.id.button_route).performClick();
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertTrue(route.getDataString().endsWith("daddr=53.544,9.966"));
    }
}
