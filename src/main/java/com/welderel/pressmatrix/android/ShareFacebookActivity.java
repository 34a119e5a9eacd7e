/*
 * Posts an edition's sharing text, a caption naming the app and, when the file exists, the image
 * at sharing/<app_name>.jpg to the user's Facebook feed. initFacebook must run before
 * postOnFacebookWall, which uses the client without checking it. When no session is valid, it
 * first asks for publish_stream permission and posts only after sign-in completes. The upload runs
 * in a background AsyncTask, while the analytics event is logged at once on the calling thread,
 * whatever the post's outcome.
 */
package com.welderel.pressmatrix.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.welderel.pressmatrix.android.util.FlurryHelper;
import com.welderel.pressmatrix.android.util.Sharing;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Posts the shared text, the caption and the shared image (sharing/<app_name>.jpg, written by the
 * subclass) on the user's Facebook wall, signing in first when needed.
 */
public class ShareFacebookActivity extends BaseActivity {
    private static final String LOG_TAG = ShareFacebookActivity.class.getSimpleName();

    private Facebook mFacebook;

    protected void initFacebook() {
        // The client is created once per activity from the branding's app id; later calls keep it
        // and its session.
        if (mFacebook == null) {
            mFacebook = new Facebook(PressMatrixApplication.getStringValue("facebook_app_id"));
        }
    }

    protected void postOnFacebookWall(final long emagId, final int pageIndex, final String contentType) {
        if (mFacebook.isSessionValid()) {
            post(emagId, pageIndex, contentType);
        } else {
            // A cancelled sign-in has an empty handler, so nothing is posted then.
            mFacebook.authorize(this, new String[] { "publish_stream" }, new Facebook.DialogListener() {
                @Override
                public void onComplete(Bundle values) {
                    post(emagId, pageIndex, contentType);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    private void post(long emagId, int pageIndex, String contentType) {
        final Bundle params = new Bundle();
        params.putString("message", Sharing.getInstance().getSharingText("facebook", emagId, pageIndex, contentType));
        params.putString("caption", getString(R.string.share_facebook_caption, getString(R.string.app_name)));
        final String imagePath = FileHelper.getFullPath("sharing/" + getString(R.string.app_name) + ".jpg");

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                try {
                    // A missing image is not an error: the post then goes out without a picture.
                    if (new File(imagePath).exists()) {
                        ByteArrayOutputStream image = new ByteArrayOutputStream();
                        InputStream in = new FileInputStream(imagePath);
                        byte[] buffer = new byte[8192];
                        int read;
                        // Reads in 8192-byte chunks until read returns -1; a 20,000-byte file
                        // takes reads of 8192, 8192 and 3616 bytes.
                        while ((read = in.read(buffer)) != -1) {
                            image.write(buffer, 0, read);
                        }
                        in.close();
                        params.putByteArray("picture", image.toByteArray());
                    }
                    // Any failure, from reading the file to the request itself, is only logged,
                    // and the user is not told.
                    mFacebook.request("me/feed", params, "POST");
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error at posting on Facebook: " + e.getMessage(), e);
                }
                return null;
            }
        }.execute();
        FlurryHelper.logEvent(FlurryHelper.EVENT_SHARE_FACEBOOK, FlurryHelper.collectParams());
    }
}
