/*
 * Builds and shows AlertDialogs from string resource ids. There is a one-button dialog that back
 * can't dismiss, two- and three-button dialogs that send every button to one listener, and a
 * confirmation that starts an edition download only on the positive button. Each method creates a
 * new AlertDialog.Builder on the given Context and shows it right away, so it must be called on
 * the UI thread with a Context that can host a window.
 */
package com.welderel.pressmatrix.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.shop.activity.TitleActivity;

/**
 * A helper class to show dialogs.
 */
public class DialogHelper {

    public static void showSingleAlertDialog(Context context, int title, int message) {
        // A null listener leaves the OK button only to dismiss the dialog.
        showSingleAlertDialog(context, title, message, null);
    }

    public static void showSingleAlertDialog(Context context, int title, int message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(R.string.ok, listener);
        // With cancel turned off, the back key does nothing and the OK button is the only way to
        // close the dialog.
        alertBuilder.setCancelable(false);
        alertBuilder.show();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The dialog
     * stays cancelable, and dismissing it with back calls no click listener.
     */
    public static void showAlertDialog(Context context, int title, int message, int textPositive, int textNegative, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(textPositive, listener);
        alertBuilder.setNegativeButton(textNegative, listener);
        alertBuilder.show();
    }

    public static void showAlertDialog(Context context, int title, int message, int textPositive, int textNeutral, int textNegative, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(textPositive, listener);
        alertBuilder.setNeutralButton(textNeutral, listener);
        alertBuilder.setNegativeButton(textNegative, listener);
        alertBuilder.show();
    }

	/**
	 * The parameters are final so the anonymous listener can capture them.
	 */
	public static void showAlertDialogDownloadWithoutWifi(final TitleActivity activity, final long emagId, final String downloadUrl) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// BUTTON1 has the same value as BUTTON_POSITIVE, so only OK starts the download;
				// Cancel or back leaves nothing started.
				if (which == DialogInterface.BUTTON1) {
					DownloadManager.getInstance().downloadEdition(activity, emagId, downloadUrl);
				}
			}
		};
		showAlertDialog(activity, R.string.alert_dialog_download_without_wifi_title, R.string.alert_dialog_download_without_wifi_message, R.string.ok, R.string.cancel, listener);
	}
}
