/*
 * Builds the parameter maps sent with Flurry analytics events and forwards events to FlurryAgent.
 * getBasisParams gathers values common to every event (package name joined with the profile id,
 * app version name, the stored "hash" preference, the telephony device id, the current time in
 * milliseconds and the screen orientation) into a new map on each call. collectParams either
 * returns that map or merges it into a caller's map, and logEvent writes a debug log line before
 * passing the event on. The timestamp and orientation are read again on every collectParams call,
 * so each event carries the values current when its parameters were built.
 */
package com.welderel.pressmatrix.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.welderel.pressmatrix.android.PressMatrixApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * the class collects all the parts which are needed to produce a valid flurry
 * log
 * 
 * 
 */
public class FlurryHelper {
    /**
     * Tag for both the error log on a failed package lookup and the debug lines written by the
     * logEvent overloads.
     */
    private static final String LOG_TAG = "FlurryHelper";

    /**
     * These six keys are filled by getBasisParams; because collectParams applies the basis values
     * last, a caller value under one of these keys is overwritten.
     */
    public static final String KEY_BUNDLE_IDENT = "bundleIdentifier";
    public static final String KEY_CLIENT_VERSION = "clientVersion";
    public static final String KEY_USER_TOKEN = "userToken";
    public static final String KEY_DEVICE_TOKEN = "deviceToken";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_ORIENTATION = "orientation";

    /**
     * Keys that this class never fills itself; callers put them into the map they pass to
     * collectParams.
     */
    public static final String KEY_EDITION_ID = "editionId";
    public static final String KEY_PAGE_NUMBER = "pageNumber";
    public static final String KEY_RESOURCE_ID = "resourceId";
    public static final String KEY_TYPE = "type";
    public static final String KEY_CATEGORY_ID = "categoryId";
    public static final String KEY_NEW_CATEGORY_ID = "newCategoryId";
    public static final String KEY_ARTICLE_ID = "articleId";
    public static final String KEY_ADVERT_ENABLED = "advertEnabled";
    public static final String KEY_METHODE = "methode";
    public static final String KEY_BYTES = "bytes";
    public static final String KEY_STATE = "state";

    /**
     * Values that callers can store under their own keys; this class does not read them.
     */
    public static final String TYPE_ALL_EDITIONS = "All";
    public static final String TYPE_ARCHIVED_EDITIONS = "Archived";
    public static final String METHODE_GOOGLE_CHECKOUT = "Google Checkout";
    public static final String METHODE_PAYPAL = "Paypal";

    /**
     * Event names for the eventName argument of logEvent; none is referenced inside this class.
     */
    public static final String EVENT_PREVIEW_DOWNLOAD = "preview_download";
    public static final String EVENT_EDITION_DOWNLOAD = "edition_download";
    public static final String EVENT_EDITION_DOWNLOAD_CANCEL = "edition_download_cancel";
    public static final String EVENT_EDITION_PREPARE = "edition_prepare";
    public static final String EVENT_EDITION_PREPARE_CANCEL = "edition_prepare_cancel";
    public static final String EVENT_EDITION_PREPARE_COMPLETE = "edition_prepare_complete";
    public static final String EVENT_EDITION_DETAILS_VIEW = "edition_details_view";
    public static final String EVENT_EDITION_PURCHASE = "edition_purchase";
    public static final String EVENT_EDITION_OPEN = "edition_open_reader";

    public static final String EVENT_PREVIEW_OPEN = "preview_open_reader";
    public static final String EVENT_PREVIEW_CLOSE = "preview_close_reader";

    public static final String EVENT_EDITION_CLOSE = "edition_close_reader";
    public static final String EVENT_READER_SHOW_PAGE = "reader_show_page";
    public static final String EVENT_READER_OPEN_TEXT = "reader_open_text";
    public static final String EVENT_READER_OPEN_WEBLINK = "reader_open_weblink";
    public static final String EVENT_READER_OPEN_PAGELINK = "reader_open_pagelink";
    public static final String EVENT_READER_SET_BOOKMARK = "reader_set_bookmark";
    public static final String EVENT_READER_OPEN_IMAGE = "reader_open_image";
    public static final String EVENT_READER_OPEN_AUDIO = "reader_open_audio";
    public static final String EVENT_READER_OPEN_VIDEO = "reader_open_video";
    public static final String EVENT_READER_OPEN_WIDGET = "reader_open_widget";
    public static final String EVENT_READER_SHOW_SEARCH = "reader_show_search";
    public static final String EVENT_READER_SHOW_BOOKMARKS = "reader_show_bookmarks";
    public static final String EVENT_READER_SHOW_IMAGE_GALLERY = "reader_show_image_gallery";
    public static final String EVENT_READER_SHOW_HELP = "reader_show_help";
    public static final String EVENT_SHARE_ALL = "share_all";
    public static final String EVENT_SHARE_EMAIL = "share_email";
    public static final String EVENT_SHARE_FACEBOOK = "share_facebook";


    public static final String EVENT_KIOSK_CHANGE_FILTER = "kiosk_change_filter";
    public static final String EVENT_KIOSK_CHANGE_CATEGORY = "kiosk_change_category";
    public static final String EVENT_KIOSK_SHOW_SEARCH = "show_search";
    public static final String EVENT_KIOSK_SHOW_BOOKMARKS = "show_bookmarks";
    public static final String EVENT_KIOSK_SHOW_SETTINGS = "kiosk_show_settings";
    public static final String EVENT_KIOSK_SHOW_HELP = "show_help";
    public static final String EVENT_VOUCHER_CODE = "enter_voucher_code";
    public static final String EVENT_KIOSK_SHOW_SOCIAL_MEDIA = "kiosk_show_social_media";
    public static final String EVENT_OPEN_APPLICATION = "open_application";


    /**
     * Only these two labels are ever written under KEY_ORIENTATION.
     */
    private static final String ORIENTATION_PORTRAIT = "Portrait";
    private static final String ORIENTATION_LANDSCAPE = "Landscape";

    /**
     * Creates the parameter Object for flurry with the basic parts
     * 
     * @return the map with the common parameters which will added to every log
     *         statement
     */
    private static Map<String, String> getBasisParams() {

        // A new map per call, so a caller may change the returned map without affecting later
        // events.
        Map<String, String> basisParams = new HashMap<String, String>();

        // Stays "unknown" when the package lookup fails, since the exception is only logged and
        // not rethrown.
        String version = "unknown";
        try {
            PackageInfo pInfo = PressMatrixApplication.getApplicationInstance().getPackageManager().getPackageInfo(PressMatrixApplication.getApplicationInstance().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Can't find name of the package", e);
        }
        // Read at the moment the map is built, not when the event reaches Flurry.
        long timestamp = System.currentTimeMillis();
        int orientation = PressMatrixApplication.getApplicationInstance().getResources().getConfiguration().orientation;
        // Any value but portrait, including undefined, is
        // reported as Landscape.
        String orientationName = orientation == Configuration.ORIENTATION_PORTRAIT ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE;
        SharedPreferencesHelper sharedPref = PressMatrixApplication.getPreferences();
        TelephonyManager telephonyManager = (TelephonyManager) PressMatrixApplication.getApplicationInstance().getSystemService(Context.TELEPHONY_SERVICE);

        // Joined with "|", e.g. package "a.b" and profile id "7" give "a.b|7".
        basisParams.put(KEY_BUNDLE_IDENT, concatenateValueParams(new Object[] { PressMatrixApplication.getApplicationInstance().getPackageName(), PressMatrixApplication.getStringValue("profile_id") }));
        basisParams.put(KEY_CLIENT_VERSION, version);
        // Falls back to "unknown" when no "hash" preference has been stored.
        basisParams.put(KEY_USER_TOKEN, sharedPref.getString("hash", "unknown"));
        basisParams.put(KEY_DEVICE_TOKEN, telephonyManager.getDeviceId());
        basisParams.put(KEY_TIMESTAMP, String.valueOf(timestamp));
        basisParams.put(KEY_ORIENTATION, orientationName);
        return basisParams;
    }

    /**
     * collects the basis parameters and then adds all given parameters to them
     * 
     * @param params
     * @return the map which contains all parameters ready to go to flurry
     */
    public static Map<String, String> collectParams(Map<String, String> params) {
        // The caller's map is changed in place and returned; entries from the basis map win over
        // caller entries with the same key.
        params.putAll(getBasisParams());
        return params;
    }

    /**
     * collects the basis parameters.
     * 
     * @return the map which contains all parameters ready to go to FlurryAgent
     */
    public static Map<String, String> collectParams() {
        // Returns a fresh map holding only the six basis entries.
        return getBasisParams();
    }

    /**
     * shortcut for
     * {@link FlurryAgent#logEvent(String, Map)}
     * 
     * @param eventName
     * @param params
     */
    public static void logEvent(String eventName, Map<String, String> params) {
        // The debug line is written before FlurryAgent is called, so it appears even if the event
        // itself is not delivered.
        Log.d(LOG_TAG, "::FlurryLog:: " + eventName);
        FlurryAgent.logEvent(eventName, params);
    }

    /**
     * shortcut for
     * {@link FlurryAgent#logEvent(String, Map, boolean)}
     * 
     * @param eventName
     * @param params
     * @param timed
     */
    public static void logEvent(String eventName, Map<String, String> params, boolean timed) {
        // Same as the untimed overload, with a separate log prefix so timed events can be told
        // apart in the log.
        Log.d(LOG_TAG, "::FlurryLogTimed:: " + eventName);

        FlurryAgent.logEvent(eventName, params, timed);

    }

    /**
     * concatenates all given elements into a text separated by "|"
     * 
     * @param params
     * @return the string with the concatenated values.
     */
    public static String concatenateValueParams(Object... params) {
        // 1000 is only the starting capacity; the builder grows as needed.
        StringBuilder value = new StringBuilder(1000);
        for (Object content : params) {
            value.append(content).append("|");
        }
        // Drops the trailing "|" added after the last element, e.g. ("a", 1) builds "a|1|" and
        // returns "a|1"; with no arguments the builder is empty, so deleteCharAt(-1) throws
        // StringIndexOutOfBoundsException, and a null element is appended as "null".
        value.deleteCharAt(value.length() - 1);
        return value.toString();
    }

}
