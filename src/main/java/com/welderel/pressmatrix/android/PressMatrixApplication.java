package com.welderel.pressmatrix.android;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;

import com.welderel.pressmatrix.android.database.DatabaseAdapter;
import com.welderel.pressmatrix.android.task.ParseProfileTask;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.SharedPreferencesHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * The application: holds the branding (assets/branding.xml), the preferences, the database adapter,
 * the profile task and the UI blocker every screen shares.
 */
public class PressMatrixApplication extends Application {

	private static final String LOG_TAG = "PressMatrixApplication";

	/** The preferences file of the branding values set at runtime (setBrandingValue) */
	private static final String BRANDING_OVERRIDES = "branding_overrides";
	/** The branding flag of a test profile, which shows the debug settings */
	private static final String BRANDING_TEST_PROFILE = "test_profile";

	private static PressMatrixApplication sInstance;
	private static final Properties sBranding = new Properties();
	private static DatabaseAdapter sDatabaseAdapter;
	private static boolean sShowSplash = true;
	private static ProgressDialog sUiBlocker;
	private static ParseProfileTask sParseProfileTask;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		loadBranding();
		SharedPreferencesHelper.getInstance().setContext(this);
		sDatabaseAdapter = new DatabaseAdapter(this);
	}

	private void loadBranding() {
		sBranding.clear();
		InputStream in = null;
		try {
			in = getAssets().open(Constants.PROPERTIES_FILE);
			sBranding.loadFromXML(in);
		} catch (IOException e) {
			Log.e(LOG_TAG, ":: loadBranding :: " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
		for (Map.Entry<String, ?> override : getSharedPreferences(BRANDING_OVERRIDES, Context.MODE_PRIVATE).getAll()
				.entrySet()) {
			sBranding.setProperty(override.getKey(), String.valueOf(override.getValue()));
		}
	}

	public static PressMatrixApplication getApplicationInstance() {
		return sInstance;
	}

	public static SharedPreferencesHelper getPreferences() {
		return SharedPreferencesHelper.getInstance();
	}

	public static DatabaseAdapter getDatabaseAdapter() {
		return sDatabaseAdapter;
	}

	/**
	 * @return the branding value, null when the key is absent
	 */
	public static String getStringValue(String key) {
		return sBranding.getProperty(key);
	}

	/**
	 * @return true when the branding value is "true", false otherwise (also when absent)
	 */
	public static boolean getBooleanValue(String key) {
		return Boolean.parseBoolean(sBranding.getProperty(key));
	}

	/**
	 * @return the branding value as an integer, 0 when it is absent or no number
	 */
	public static int getIntegerValue(String key) {
		try {
			return Integer.parseInt(sBranding.getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Overrides a branding value at runtime; the override is kept over restarts.
	 */
	public static void setBrandingValue(String key, String value) {
		sBranding.setProperty(key, value);
		sInstance.getSharedPreferences(BRANDING_OVERRIDES, Context.MODE_PRIVATE).edit().putString(key, value)
				.commit();
	}

	public static boolean isTestProfile() {
		return getBooleanValue(BRANDING_TEST_PROFILE);
	}

	public static boolean isNetworkAvailable() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isConnectedToWifi() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager manager = (ConnectivityManager) sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	/**
	 * @return true until the splash screen was shown once in this process
	 */
	public static boolean showSplash() {
		return sShowSplash;
	}

	public static void setShowSplash(boolean showSplash) {
		sShowSplash = showSplash;
	}

	/**
	 * @return the profile task of the shop, a new one when none was set
	 */
	public static ParseProfileTask getParseProfileTask() {
		if (sParseProfileTask == null) {
			sParseProfileTask = new ParseProfileTask();
		}
		return sParseProfileTask;
	}

	public static void setParseProfileTask(ParseProfileTask parseProfileTask) {
		sParseProfileTask = parseProfileTask;
	}

	public static DisplayMetrics getDisplayMetrics() {
		return sInstance.getResources().getDisplayMetrics();
	}

	/**
	 * Binds a new UI blocker (a modal progress dialog) to the activity; an earlier one is dismissed.
	 */
	public static void setUpUiBlocker(Activity activity) {
		dismissUiBlocker();
		sUiBlocker = new ProgressDialog(activity);
		sUiBlocker.setMessage(activity.getString(R.string.please_wait));
		sUiBlocker.setIndeterminate(true);
	}

	/**
	 * Shows the UI blocker set up last.
	 * 
	 * @param cancelable true lets the user close it with the back key
	 */
	public static void showUiBlocker(boolean cancelable) {
		if (sUiBlocker != null && !sUiBlocker.isShowing()) {
			sUiBlocker.setCancelable(cancelable);
			sUiBlocker.show();
		}
	}

	public static void dismissUiBlocker() {
		if (sUiBlocker != null && sUiBlocker.isShowing()) {
			try {
				sUiBlocker.dismiss();
			} catch (IllegalArgumentException e) {
				// the activity it belonged to is gone already
				Log.w(LOG_TAG, ":: dismissUiBlocker :: " + e);
			}
		}
	}

	public static boolean isUiBlockerVisible() {
		return sUiBlocker != null && sUiBlocker.isShowing();
	}
}
