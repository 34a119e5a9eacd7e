/*
 * Downloads the advert JSON from the URL given as the first parameter and writes one advert
 * setting per listed edition through the database adapter. It returns nothing, and any failure in
 * the request or the parsing is only logged, so rows written before the failure stay.
 */
package com.welderel.pressmatrix.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.util.JsonHelper;
import com.welderel.pressmatrix.android.util.io.PmxHttpClient;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the advert list of the title and stores, per edition, whether adverts are shown and the
 * template they use: {"editions": [{"edition": {"id": 1, "enabled": true, "template": "..."}}]}.
 */
public class ParseAdvertUrlTask extends AsyncTask<String, Void, Void> {

    private static final String LOG_TAG = ParseAdvertUrlTask.class.getSimpleName();

    @Override
    protected Void doInBackground(String... params) {
        try {
            // The body is read whatever the HTTP status; an answer that is not JSON makes the
            // JSONObject constructor throw, which the catch below handles.
            String json = EntityUtils.toString(new PmxHttpClient().execute(new HttpGet(params[0])).getEntity());
            JSONArray jEditions = JsonHelper.opt(new JSONObject(json), JsonHelper.KEY_EDITIONS, JSONArray.class);
            // A missing or non-array editions key yields null, and then the loop writes nothing.
            for (int i = 0; jEditions != null && i < jEditions.length(); i++) {
                JSONObject jEdition = JsonHelper.opt(jEditions.getJSONObject(i), "edition", JSONObject.class);
                PressMatrixApplication.getDatabaseAdapter().setAdvert(JsonHelper.opt(jEdition, "id", Long.class),
                        JsonHelper.opt(jEdition, JsonHelper.KEY_ENABLED, Boolean.class),
                        JsonHelper.opt(jEdition, JsonHelper.KEY_TEMPLATE, String.class));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
        }
        return null;
    }
}
