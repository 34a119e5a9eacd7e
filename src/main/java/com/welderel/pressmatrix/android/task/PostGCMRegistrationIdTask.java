/*
 * Sends the push registration id, given as the first execute parameter, to the server as a JSON
 * push_token that also carries the profile id and the stored login hash. Only a 2xx answer counts
 * as success. Only then, back on the UI thread, is the device marked as registered on the server.
 * Failures are logged and leave that flag unchanged.
 */
package com.welderel.pressmatrix.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.SharedPreferencesHelper;
import com.welderel.pressmatrix.android.util.io.PmxHttpClient;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Posts the device's push registration id to the push-token address of the configured server
 * (server_address + push_tokens) and marks the device as registered on the server.
 */
public class PostGCMRegistrationIdTask extends AsyncTask<String, Void, Boolean> {

    private static final String LOG_TAG = PostGCMRegistrationIdTask.class.getSimpleName();

    private final Context mContext;

    public PostGCMRegistrationIdTask(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // The leading "." keeps a push path that starts with "/" relative, so it resolves
            // below the last folder of the server address instead of replacing its whole path.
            URI uri = URI.create(PressMatrixApplication.getStringValue("server_address")).resolve("." + Constants.SERVER_PATH_PUSH_TOKENS);
            HttpPost request = new HttpPost(uri);
            // JSONObject.quote adds the quotes and escaping itself, which is why token and
            // auth_token are unquoted in the format; a missing hash is sent as an empty string.
            request.setEntity(new StringEntity(String.format("{\"push_token\":{\"profile_id\":\"%d\",\"token\":%s,\"auth_token\":%s}}",
                    PressMatrixApplication.getIntegerValue("profile_id"), JSONObject.quote(params[0]),
                    JSONObject.quote(PressMatrixApplication.getPreferences().getString(SharedPreferencesHelper.HASH, "")))));
            request.addHeader("Content-Type", "application/json");
            request.addHeader("Accept", "application/json");
            HttpResponse response = new PmxHttpClient().execute(request);
            int status = response.getStatusLine().getStatusCode();
            return status >= 200 && status < 300;
        } catch (Exception e) {
            Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            GCMRegistrar.setRegisteredOnServer(mContext, true);
        }
    }
}
