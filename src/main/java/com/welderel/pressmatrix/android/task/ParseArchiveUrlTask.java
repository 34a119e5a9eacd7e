package com.welderel.pressmatrix.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.welderel.pressmatrix.android.util.io.PmxHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Requests an archive, authorize, preview or purchase URL and reports the answer with its request
 * code on the UI thread. The archive request (101) gets the raw JSON body; every other request
 * gets the usable URL of the answer ({"url": "..."}), or null when there is none, e.g. for an
 * edition not paid. The request runs on the thread pool, not on the serial AsyncTask queue: a
 * PrepareMagTask waits there for this answer.
 */
public class ParseArchiveUrlTask {

    private static final String LOG_TAG = ParseArchiveUrlTask.class.getSimpleName();

    private static final int REQUEST_ARCHIVE = 101;

    public interface Callback {
        void onResponse(int requestCode, String response);
    }

    private final Callback mCallback;
    private final int mRequestCode;

    public ParseArchiveUrlTask(Callback callback, int requestCode) {
        mCallback = callback;
        mRequestCode = requestCode;
    }

    public void execute(final String url) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return request(url);
            }

            @Override
            protected void onPostExecute(String response) {
                mCallback.onResponse(mRequestCode, response);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String request(String url) {
        try {
            HttpResponse response = new PmxHttpClient().execute(new HttpGet(url));
            String body = EntityUtils.toString(response.getEntity());
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            if (mRequestCode == REQUEST_ARCHIVE) {
                return body;
            }
            JSONObject answer = new JSONObject(body);
            return answer.isNull("url") ? null : answer.getString("url");
        } catch (Exception e) {
            Log.e(LOG_TAG, "::request:: " + url + ": " + e.getMessage(), e);
            return null;
        }
    }
}
