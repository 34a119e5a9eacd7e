/*
 * Wraps one private SharedPreferences file with null-guarded getters and setters. Until setContext
 * has been called, every read returns its default (or null) and every write, remove and clear is
 * silently dropped. Each write goes through its own editor and commit, so it is stored
 * synchronously before the call returns. The constants collect keys that other code reads and
 * writes.
 */
package com.welderel.pressmatrix.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Singleton class providing access to
 * {@link android.content.SharedPreferences}.
 */
public final class SharedPreferencesHelper {
    
    /**
     * Name of the preferences file; all data lives in this single file.
     */
    public static final String SHARED_PREFERENCES = "com.welderel.pressmatrix.android";

    public static final String APPLICATION_VERSION_NAME = "application_version_name";
    public static final String SELECTED_CATEGORY = "selectedCategory";
    public static final String SELECTED_CATEGORY_POS = "selectedCategoryPos";
    public static final String ADVERT_TIMESTAMP = "advert_timestamp";
    public static final String SPECIAL_INTERESTS_TIMESTAMP = "special_interests_timestamp";
	public static final String HIDE_TAB_BAR_TITLES = "hide_tab_bar_titles";
    public static final String REQUESTED_ID = "requested_id_";
    public static final String OLD_PREVIEW_EMAG_ID = "old_preview_emag_id";
    public static final String EMAG_NEEDS_SEARCH_INDICATION = "emag_needs_search_indication";
    public static final String PREVIEW_NEEDS_SEARCH_INDICATION = "preview_needs_search_indication";
    public static final String AUTHORIZATION_REQUIRED = "authentication_required";
    public static final String ARCHIVE_URL = "archive_url";
    public static final String SEARCH_MIGRATION_DONE = "search_migration_done";
    public static final String BOOKMARKS_MIGRATION_DONE = "bookmarks_migration_done";
    public static final String PAGE_THUMBNAILS_MIGRATION_DONE = "page_thumbnails_migration_done";
    public static final String LAST_PAGE_NUMBER_MIGRATION_DONE = "last_page_number_migration_done";
    public static final String PREVIEW_MIGRATION_DONE = "preview_migration_done";
    public static final String HASH = "hash";
    public static final String DISABLE_HOTZONES_BUTTON = "disable_hotzones_button";
    public static final String MIGRATION_ADVERTISEMENT_NEEDED = "migration_advertisement_needed";
    public static final String DOWNLOAD_ONLY_VIA_WIFI = "download_only_via_wifi";

    /**
     * Created lazily on the first getInstance call; the preferences stay unset until setContext.
     */
    private static SharedPreferencesHelper sInstance = null;
    private SharedPreferences mSharedPreferences = null;

    public static SharedPreferencesHelper getInstance() {
        if (sInstance == null) {
            sInstance = new SharedPreferencesHelper();
        }
        return sInstance;
    }
    
    /**
     * Must be called before any value is stored or read; a second call reopens the same file by
     * name.
     */
    public void setContext(Context context) {
    	mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }
    public boolean contains(String id) {
        if (mSharedPreferences != null) {
            return mSharedPreferences.contains(id);
        }
        return false;
    }

    public void remove(String key) {
        if (mSharedPreferences != null) {
            // commit blocks until the change is written; every mutator here writes on its own.
            mSharedPreferences.edit().remove(key).commit();
        }
    }

    public void putLong(String id, long value) {
        if (mSharedPreferences != null) {
            mSharedPreferences.edit().putLong(id, value).commit();
        }
    }

    public void putInt(String id, int value) {
        if (mSharedPreferences != null) {
            mSharedPreferences.edit().putInt(id, value).commit();
        }
    }

    public void clear() {
        if (mSharedPreferences != null) {
            mSharedPreferences.edit().clear().commit();
        }
    }

    public String getString(String id) {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(id, null);
        }
        // Before setContext this returns null, the same as for a missing key.
        return null;
    }

    public String getString(String id, String def) {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(id, def);
        }
        return def;
    }

    /**
     * Reads longs that may have been stored as strings.
     */
    public long getLong(String id, long def) {
        
        if (mSharedPreferences != null) {
            try {
                return mSharedPreferences.getLong(id, def);
            } catch (ClassCastException e) {
                // Falls back for a value stored as a string: "1500" is parsed to 1500. A missing
                // key parses the default, and non-numeric text throws NumberFormatException.
                String number = mSharedPreferences.getString(id, String.valueOf(def));
                return Long.valueOf(number);
            }
        }
        return def;
    }

    /**
     * Unlike getLong, there is no fallback for a value of another type, so a ClassCastException
     * reaches the caller.
     */
    public int getInt(String id, int def) {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getInt(id, def);
        }
        return def;
    }

    /**
     * Returns null rather than an empty map when no context has been set.
     */
    public Map<String, ?> getAll() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getAll();
        }
        return null;
    }

    public void putString(String id, String value) {
        if (mSharedPreferences != null) {
            mSharedPreferences.edit().putString(id, value).commit();
        }
    }

    public void putBoolean(String id, boolean value) {
        if (mSharedPreferences != null) {
            mSharedPreferences.edit().putBoolean(id, value).commit();
        }
    }

    public boolean getBoolean(String id, boolean def) {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getBoolean(id, def);
        }
        return def;
    }
    
	/**
	 * Not null-guarded: setContext must have run first, or this throws a NullPointerException.
	 */
	public void registerOnSharedPreferenceChangeListener(
			SharedPreferences.OnSharedPreferenceChangeListener listener) {
		mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
	}
	
	public void unregisterOnSharedPreferenceChangeListener(
			SharedPreferences.OnSharedPreferenceChangeListener listener) {
		// Must receive the same listener instance that was registered.
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
	}
    
}
