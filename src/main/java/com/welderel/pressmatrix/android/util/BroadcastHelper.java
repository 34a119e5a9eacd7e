package com.welderel.pressmatrix.android.util;

import android.content.Intent;

import com.welderel.pressmatrix.android.PressMatrixApplication;

/**
 * Sends the "UPDATE_UI" broadcast the shop listens to; callable from any thread.
 */
public final class BroadcastHelper {

	public static final String ACTION_UPDATE_UI = "UPDATE_UI";
	/** long: the id of the download whose progress changed */
	public static final String EXTRA_DOWNLOAD_PROGRESS_ID = "DOWNLOAD_PROGRESS_ID";
	/** boolean: the download is over (finished or cancelled), its views need no more progress */
	public static final String EXTRA_DOWNLOAD_CANCELED = "DOWNLOAD_CANCELED";
	/** boolean: reload the shop from the database */
	public static final String EXTRA_RELOAD_SHOP = "RELOAD_SHOP";
	/** boolean: redraw the covers */
	public static final String EXTRA_RELOAD_COVERS = "RELOAD_COVERS";
	/** boolean: the profile could not be loaded and there is nothing to show: tell of the missing connection */
	public static final String EXTRA_SHOW_NO_CONNECTION = "SHOW_NO_CONNECTION";

	private BroadcastHelper() {
	}

	public static void publishDownloadProgress(long downloadId, boolean finished) {
		Intent intent = new Intent(ACTION_UPDATE_UI);
		intent.putExtra(EXTRA_DOWNLOAD_PROGRESS_ID, downloadId);
		intent.putExtra(EXTRA_DOWNLOAD_CANCELED, finished);
		send(intent);
	}

	public static void updateUI() {
		send(new Intent(ACTION_UPDATE_UI));
	}

	public static void reloadShop() {
		send(new Intent(ACTION_UPDATE_UI).putExtra(EXTRA_RELOAD_SHOP, true));
	}

	public static void reloadCovers() {
		send(new Intent(ACTION_UPDATE_UI).putExtra(EXTRA_RELOAD_COVERS, true));
	}

	public static void showNoConnection() {
		send(new Intent(ACTION_UPDATE_UI).putExtra(EXTRA_SHOW_NO_CONNECTION, true));
	}

	private static void send(Intent intent) {
		PressMatrixApplication.getApplicationInstance().getApplicationContext().sendBroadcast(intent);
	}
}
