package com.welderel.pressmatrix.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Assorted helpers of the screens
 */
public final class Utils {

	private static final String LOG_TAG = "Utils";

	private static final String WEB_VIEW_ACTIVITY = "com.welderel.pressmatrix.android.shop.activity.WebViewActivity";
	private static final String EXTRA_WEBVIEW_URL = "extra_webview_url";

	private Utils() {
	}

	/**
	 * @return true when the version name differs from the one stored at the last call (or on the first
	 *         call); the current one is stored
	 */
	public static boolean isApplicationUpdated() {
		PressMatrixApplication app = PressMatrixApplication.getApplicationInstance();
		String versionName = "";
		try {
			versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Can't find name of the package", e);
		}
		SharedPreferencesHelper preferences = PressMatrixApplication.getPreferences();
		boolean updated = !versionName.equals(preferences.getString(SharedPreferencesHelper.APPLICATION_VERSION_NAME, null));
		preferences.putString(SharedPreferencesHelper.APPLICATION_VERSION_NAME, versionName);
		return updated;
	}

	private static int getScreenSize() {
		return PressMatrixApplication.getApplicationInstance().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/**
	 * @return true on a small or normal (phone-sized) screen
	 */
	public static boolean isScreenSmall() {
		return getScreenSize() <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	public static boolean isScreenXLarge() {
		return getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * @return true when no edition waits for its search indexing and the search data of older versions
	 *         is migrated
	 */
	public static boolean isSearchReady() {
		SharedPreferencesHelper preferences = PressMatrixApplication.getPreferences();
		Map<String, ?> all = preferences.getAll();
		if (all != null) {
			for (String key : all.keySet()) {
				if (key.contains("needs_search_indication")) {
					return false;
				}
			}
		}
		return preferences.getBoolean(SharedPreferencesHelper.SEARCH_MIGRATION_DONE, false);
	}

	/**
	 * Tells whether the POI feature is available: the device has the maps library.
	 * 
	 * @param libraryOnly false also asks for the POI data (its database) to be present, as showing
	 *            the POIs needs; true is enough for fetching the data
	 */
	public static boolean isPoiActivated(Context context, boolean libraryOnly) {
		boolean hasLibrary = false;
		String[] libraries = context.getPackageManager().getSystemSharedLibraryNames();
		if (libraries != null) {
			for (String library : libraries) {
				if (Constants.SHARED_MAPS_LIBRARY.equals(library)) {
					hasLibrary = true;
					break;
				}
			}
		}
		if (!hasLibrary) {
			return false;
		}
		return libraryOnly || FileHelper.exists(FileHelper.getFullPath(Constants.POI_DATABASE)) == 1;
	}

	public static void openExternalBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Opens the url in the app's own web view (WebViewActivity).
	 */
	public static void openInternalBrowser(Context context, String url) {
		Intent intent = new Intent();
		intent.setClassName(context, WEB_VIEW_ACTIVITY);
		intent.putExtra(EXTRA_WEBVIEW_URL, url);
		context.startActivity(intent);
	}

	/**
	 * Shows a toast that explains an HTTP error status of the server (401, 403, 404, 406, 421); other
	 * codes show nothing.
	 */
	public static void showStatusCodeToast(Context context, int statusCode) {
		int title;
		int message;
		switch (statusCode) {
			case Constants.STATUS_CODE_401:
				title = R.string.http_error_401_title;
				message = R.string.http_error_401_message;
				break;
			case Constants.STATUS_CODE_403:
				title = R.string.http_error_403_title;
				message = R.string.http_error_403_message;
				break;
			case Constants.STATUS_CODE_404:
				title = R.string.http_error_404_title;
				message = R.string.http_error_404_message;
				break;
			case Constants.STATUS_CODE_406:
				title = R.string.http_error_406_title;
				message = R.string.http_error_406_message;
				break;
			case Constants.STATUS_CODE_421:
				title = R.string.http_error_421_title;
				message = R.string.http_error_421_message;
				break;
			default:
				return;
		}
		Toast.makeText(context, context.getString(title) + Constants.NEW_LINE + context.getString(message),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Fixes the screen orientation of the activity as the branding value app_orientation asks
	 * ("portrait" or "landscape"); any other value leaves it free.
	 */
	public static void applyScreenOrientation(Activity activity) {
		String orientation = PressMatrixApplication.getStringValue(Constants.BRANDING_APP_ORIENTATION);
		if (Constants.BRANDING_APP_ORIENTATION_VALUE_PORTRAIT.equalsIgnoreCase(orientation)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (Constants.BRANDING_APP_ORIENTATION_VALUE_LANDSCAPE.equalsIgnoreCase(orientation)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Makes the relative links of an edition's HTML (images, style sheets) point into its folder, by a
	 * base element at the start of the head.
	 * 
	 * @param rootFolder the absolute folder, ending with "/"
	 */
	public static String prepareHtmlContent(String html, String rootFolder) {
		if (html == null) {
			html = "";
		}
		String base = "<base href=\"" + Constants.PREFIX_LOCAL_FILE + rootFolder + "\" />";
		int head = html.toLowerCase().indexOf("<head>");
		if (head >= 0) {
			head += "<head>".length();
			return html.substring(0, head) + base + html.substring(head);
		}
		return base + html;
	}

	/**
	 * @return an HTML page that shows the url filling the page
	 */
	public static String prepareUrlAsHtmlContent(String url) {
		return "<html><body style=\"margin:0;padding:0\"><iframe src=\"" + TextUtils.htmlEncode(url)
				+ "\" style=\"border:0;width:100%;height:100%\"></iframe></body></html>";
	}

	/**
	 * @return the HTML of a widget (its files are stored plain), with its relative links pointing into
	 *         the widget's folder; "" when it can't be read
	 */
	public static String getWidgetContent(String path) {
		File file = new File(path);
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int offset = 0;
			int read;
			while (offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1) {
				offset += read;
			}
			return prepareHtmlContent(new String(data, 0, offset, Constants.ENCODING_UTF8),
					file.getParentFile().getAbsolutePath() + "/");
		} catch (IOException e) {
			Log.e(LOG_TAG, ":: getWidgetContent :: " + e);
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}

	/**
	 * Sets the margins of a view that sits in a layout with margins; null is ignored.
	 */
	public static void setViewMargin(View view, int left, int top, int right, int bottom) {
		if (view == null) {
			return;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) params).setMargins(left, top, right, bottom);
			view.setLayoutParams(params);
		}
	}
}
