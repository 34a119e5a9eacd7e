/*
 * Downloads a publication profile as JSON on a background thread and mirrors it into the local
 * database and files: categories, editions (stored as emags), special interests, sharing
 * templates, points of interest and an advert URL. startDownload makes sure a user is logged in,
 * going through the login callbacks when needed, and then runs the task. doInBackground sends a
 * conditional, gzip-requesting GET, parses the reply into a TitleMeta and applies it in a fixed
 * order: categories, removal of stale emags, upsert of emags, the advert check, and then
 * re-queuing of requested downloads. A version hash kept in preferences makes later requests
 * conditional. It is removed when a request fails or the task is cancelled, so the next run asks
 * for the full profile. Results reach the caller through the Callback interface and through
 * app-wide broadcasts.
 */
package com.welderel.pressmatrix.android.task;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.database.DatabaseAdapter;
import com.welderel.pressmatrix.android.database.entity.internal.Category;
import com.welderel.pressmatrix.android.database.entity.internal.Emag;
import com.welderel.pressmatrix.android.database.entity.internal.Poi;
import com.welderel.pressmatrix.android.database.entity.internal.SpecialInterests;
import com.welderel.pressmatrix.android.jsonentity.CategoryJSON;
import com.welderel.pressmatrix.android.jsonentity.Edition;
import com.welderel.pressmatrix.android.jsonentity.Settings;
import com.welderel.pressmatrix.android.jsonentity.TitleMeta;
import com.welderel.pressmatrix.android.util.BroadcastHelper;
import com.welderel.pressmatrix.android.util.DownloadManager;
import com.welderel.pressmatrix.android.util.JsonHelper;
import com.welderel.pressmatrix.android.util.LoginHelper;
import com.welderel.pressmatrix.android.util.SharedPreferencesHelper;
import com.welderel.pressmatrix.android.util.StringHelper;
import com.welderel.pressmatrix.android.util.Utils;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.android.util.io.PmxHttpClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application holds one current instance. Because an AsyncTask runs only once, restarts and
 * cancellations replace that instance through setParseProfileTask instead of running this one
 * again.
 */
public class ParseProfileTask extends AsyncTask<Void, Long, TitleMeta> implements IDownloadTask, ILoginHelperCallback {
    /**
     * Preferences key for the last ETag, or the quoted MD5 of the profile JSON, which
     * createHttpGet sends back so the server can answer 304.
     */
    public static final String SERVER_VERSION_HASH = "server_version_hash";

    private final String LOG_TAG = "ParseTitleMetaTask";
    private final int mErrorCode = -1;
    /**
     * HTTP status of the last profile request. It stays 0 when execute throws before any response
     * arrives, and handleBadResponse then takes its non-4xx branch.
     */
    private int mStatusCode;
    /**
     * Set just before the first execute, so a later startDownload knows this instance can no
     * longer run and builds a replacement.
     */
    private boolean mExecutedOnce = false;
    /**
     * Keys sent as values[0] through publishProgress, which onProgressUpdate dispatches on. For
     * the special and sharing keys, values[1] carries the new timestamp; the categories key is
     * published on its own.
     */
    private final long PUBLISH_KEY_SPECIAL = -1;
    private final long PUBLISH_KEY_SHARING = -2;
    private final long PUBLISH_KEY_CATEGORIES = -3;
    private SharedPreferencesHelper mPreferences;
    private DatabaseAdapter mDatabase;
    private Callback mCallback = null;

    @Override
    public void startDownload() {
        // Without a login a temporary user is registered first. onPostLogin calls startDownload
        // again once the login succeeds, and that call then reaches the execute branch.
        if (!LoginHelper.getInstance().isLoggedIn()) {
            LoginHelper.getInstance().registerAndLogInTempUser(this);
        } else if (!this.getStatus().equals(Status.RUNNING)) {
            // An AsyncTask can be executed only once, so a second start replaces this instance
            // with a fresh one that keeps the callback. A call while RUNNING is ignored.
            if (mExecutedOnce) {
                PressMatrixApplication.setParseProfileTask(new ParseProfileTask());
                PressMatrixApplication.getParseProfileTask().setCallback(mCallback);
                // The fresh instance has mExecutedOnce false, so its startDownload executes it
                // directly, unless the user has been logged out in the meantime.
                PressMatrixApplication.getParseProfileTask().startDownload();
            } else {
                mExecutedOnce = true;
                this.execute();
            }
        }
    }

    @Override
    public boolean stopDownload() {
        // This task cannot be stopped through the download interface; the call always reports
        // false.
        return false;
    }

    @Override
    public long getDownloadId() {
        // Returns the fixed value -1 instead of a real download id.
        return -1;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Both are fetched on the UI thread before doInBackground, which reads them on the worker
        // thread.
        mPreferences = PressMatrixApplication.getPreferences();
        mDatabase = PressMatrixApplication.getDatabaseAdapter();
    }

    @Override
    protected TitleMeta doInBackground(Void... params) {
        Log.i(LOG_TAG, "Starting in background");

        TitleMeta titleMeta = null;
        // Every exception is caught here: URI building, package lookup, network, gzip decoding or
        // JSON parsing. Removing the hash makes the next request unconditional, so a half-applied
        // or rejected profile is fetched again in full.
        try {
            titleMeta = getHttpResponse(createHttpGet(), createPmxHttpClient());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error at getting the HttpResponse from server: ", e);
            mPreferences.remove(SERVER_VERSION_HASH);
        }

        // A null result covers exceptions, 304 Not Modified and any status other than 200 or 304.
        // handleBadResponse tells these apart through mStatusCode.
        if (titleMeta == null) {
            handleBadResponse();
        } else {
            // findOldEmags runs before upsertEmags, so it compares only the rows already stored
            // against the server list, before the new editions are inserted.
            handleCategories(titleMeta);
            findOldEmags(titleMeta.mEditions);
            upsertEmags(titleMeta);
            parseAdvertisementJSON(titleMeta);
        }

        // Runs after both success and failure, so downloads the user requested are queued again
        // even when the profile could not be fetched.
        updateQueuedDownloads();

        return titleMeta;
    }

    @Override
    protected void onPostExecute(TitleMeta result) {
        // Runs on the UI thread only when the task was not cancelled. A cancelled task goes to
        // onCancelled instead.
        BroadcastHelper.reloadShop();
        // Tells the DownloadManager that this task has finished.
        DownloadManager.getInstance().downloadFinished(this);
        if (mCallback != null) {
            mCallback.onParseProfileFinished();
        }
        if (PressMatrixApplication.isUiBlockerVisible()) {
            PressMatrixApplication.dismissUiBlocker();
        }

        Log.i(LOG_TAG, "finished in background");
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        // values[0] and values[1] are boxed Longs; comparing them with the long keys unboxes them.
        // For the categories key only values[0] is read, since that key is published alone.
        if (values[0] == PUBLISH_KEY_SPECIAL) {
            // The timestamp is saved only after the new content was fetched. If the fetch fails,
            // the old timestamp stays and the next run tries again.
            mPreferences.putLong("special_interests_timestamp", values[1]);
        } else if(values[0] == PUBLISH_KEY_SHARING){
            mPreferences.putLong("sharing_templates_timestamp", values[1]);
        }else  if (values[0] == PUBLISH_KEY_CATEGORIES){
            // Fires on the UI thread while doInBackground goes on to process emags, so categories
            // are available before the whole profile is finished.
            if(mCallback != null){
                mCallback.onParseCategoriesFinished();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Reached when checkAuthentication calls cancel(false). That call does not interrupt
        // doInBackground, which still runs to its end, but its result is discarded and
        // onPostExecute is skipped.
        super.onCancelled();

        // Without the hash, the replacement sends an unconditional request, built by getProfileUrl
        // under the newly stored authentication flag.
        mPreferences.remove(SERVER_VERSION_HASH);

        ParseProfileTask newTask = new ParseProfileTask();
        newTask.setCallback(mCallback);

        PressMatrixApplication.setParseProfileTask(newTask);
        newTask.startDownload();
    }

    private TitleMeta getHttpResponse(HttpGet get, PmxHttpClient client) throws IOException,
            ClientProtocolException, JSONException {
        TitleMeta titleMeta = null;
        HttpResponse response = client.execute(get);
        // Stored for handleBadResponse, which reads it when this method returns null or throws.
        mStatusCode = response.getStatusLine().getStatusCode();

        // Only 200 and 304 are handled. Any other status leaves titleMeta null.
        switch (mStatusCode) {
            case HttpStatus.SC_OK: // content modified on the server
                String json = EntityUtils.toString(response.getEntity());
                // This may cancel the task when the server's authentication flag differs from the
                // stored one. Parsing below still continues in that case.
                checkAuthentication(json);

                // store the version hash:
                // the ETag if the server sends one, else an MD5 of the json content
                if (response.containsHeader("ETag")) {
                    // The hash is stored before the body is parsed; doInBackground drops it again
                    // if parsing throws, so the next request gets the full profile.
                    mPreferences.putString(SERVER_VERSION_HASH, response.getFirstHeader("ETag")
                            .getValue());
                } else {
                    // getMD5Hash returns 32 lowercase hex digits wrapped in double quotes, the
                    // same quoted form an ETag value takes.
                    mPreferences.putString(SERVER_VERSION_HASH, getMD5Hash(json.getBytes()));
                }

                // set TitleMeta from JSON
                JSONObject jsonRoot = new JSONObject(json);
                // The rest of the profile is read from the nested title_meta object.
                JSONObject titleMetaJSON = JsonHelper.opt(jsonRoot, "title_meta", JSONObject.class);
                titleMeta = getTitleMetaFromJSON(titleMetaJSON);

                break;
            // A 304 also returns null, so doInBackground still goes through handleBadResponse and
            // skips every database update.
            case HttpStatus.SC_NOT_MODIFIED: // no changes since last request
                BroadcastHelper.updateUI();
                break;
        }

        return titleMeta;
    }

    private HttpGet createHttpGet() throws URISyntaxException, PackageManager.NameNotFoundException {
        // The URL carries the auth_token query part when authentication is required, as built in
        // getProfileUrl.
        HttpGet get = new HttpGet(new URI(getProfileUrl()));

        // Makes the request conditional, so the server can skip the body when nothing has changed.
        if (mPreferences.contains(SERVER_VERSION_HASH)) {
            get.addHeader("IF_NONE_MATCH", mPreferences.getString(SERVER_VERSION_HASH));
        }

        // The app's own versionName is looked up from the package manager; a NameNotFoundException
        // reaches doInBackground's catch.
        String versionName = PressMatrixApplication.getApplicationInstance()
                .getPackageManager()
                .getPackageInfo(
                        PressMatrixApplication.getApplicationInstance().getPackageName(), 0).versionName;
        get.addHeader("build-version", versionName);
        // Paired with the response interceptor in createPmxHttpClient, which reads every response
        // body as gzip.
        get.addHeader("Accept-Encoding", "gzip");

        return get;
    }

    private PmxHttpClient createPmxHttpClient() {
        PmxHttpClient httpClient = new PmxHttpClient();

        // The interceptor wraps every non-null entity, so each getContent call, including the one
        // made by EntityUtils.toString in getHttpResponse, reads through a GZIPInputStream. A body
        // that is not gzip data makes that read throw an IOException, which doInBackground
        // catches.
        HttpResponseInterceptor responseInterceptor = new HttpResponseInterceptor() {
            @Override
            public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    response.setEntity(new HttpEntityWrapper(entity) {
                        @Override
                        public InputStream getContent() throws IOException, IllegalStateException {
                            return new GZIPInputStream(wrappedEntity.getContent());
                        }
                    });
                }
            }
        };
        httpClient.addResponseInterceptor(responseInterceptor);

        return httpClient;
    }

    private void handleBadResponse() {
        // Example: 401 notifies the callback, and 404 also logs out first. Status 0 (no response),
        // 304 and 5xx take the else branch, where the stored emags decide between a no-connection
        // notice and a plain UI refresh.
        if (mStatusCode >= 400 && mStatusCode < 500) {
            if (mStatusCode == HttpStatus.SC_NOT_FOUND) {
                // onPostLogout does nothing, so logging out here does not start a new request.
                LoginHelper.getInstance().logOut(this);
            }

            if (mCallback != null) {
                // onBadResponse is called from doInBackground, so it runs on the worker thread,
                // unlike the other Callback methods.
                mCallback.onBadResponse(mStatusCode);
            }
        } else {
            Cursor c = mDatabase.getAllEmags();
            if (c != null) {
                // With nothing stored there is nothing to show offline, so the no-connection
                // notice replaces a refresh.
                if (c.getCount() <= 0) {
                    BroadcastHelper.showNoConnection();
                } else {
                    BroadcastHelper.updateUI();
                }

                c.close();
            }
        }
    }

    private void handleCategories(TitleMeta titleMeta){
        upsertCategories(titleMeta);
        cleanUpCategories(titleMeta);
        // Published with a single value; onProgressUpdate turns it into onParseCategoriesFinished
        // on the UI thread.
        publishProgress(PUBLISH_KEY_CATEGORIES);
    }

    private void upsertCategories(TitleMeta titleMeta) {
        // The list includes the meta category with id "0" that getCategoriesFromJson adds first,
        // so that row is upserted whenever the categories object is present.
        for (CategoryJSON categoryJson: titleMeta.mCategories) {
            // categoryJson.mId is a numeric string; a non-numeric id throws NumberFormatException here.
            Category cat = mDatabase.getCategory(Integer.valueOf(categoryJson.mId));
            if (cat == null) {
                cat = new Category();
            }

            // The same id string is read as an Integer for the lookup above and as a Long for the
            // stored row.
            cat.id = Long.valueOf(categoryJson.mId);
            cat.name = categoryJson.mName;
            cat.cover_url = categoryJson.mCover;
            cat.weight = categoryJson.mWeight;

            mDatabase.upsertCategory(cat);
        }
    }

    /**
     * Any stored category whose id is not in the server list is deleted, together with its cached
     * cover image. If the profile has no categories object, the list is empty and every stored
     * category is removed.
     */
    private void cleanUpCategories(TitleMeta titleMeta) {
        Cursor c = mDatabase.getAllCategories();
        if (c != null) {
            int iId = c.getColumnIndex("id");

            while (c.moveToNext()) {
                if (!titleMeta.hasCategoryWithId(c.getInt(iId))) {
                    mDatabase.deleteCategoryById(c.getInt(iId));
                    FileHelper.deleteFile(FileHelper.getFullPath("downloads/categories/" + c.getInt(iId) + ".png"));
                }
            }

            c.close();
        }
    }

    private void upsertEmags(TitleMeta titleMeta) {
        for (Edition sj : titleMeta.mEditions) {
            // Rows are matched on the server edition id, which is also stored as original_id
            // below.
            Emag emag = mDatabase.getEmag(sj.mId);

            if (emag == null) {
                emag = new Emag();
                // Only a new row starts on the first page; a stored reading position is kept.
                emag.lastOpenedPageNumber = 0;
            }

            emag.authorizeUrl = sj.mAuthorizeUrl;
            emag.emagToken = sj.mToken;
            emag.previewUri = sj.mPreviewUrl;
            emag.titleName = sj.mTitle;
            emag.original_id = sj.mId;
            emag.releaseDate = String.valueOf(sj.mPublishedAt);
            emag.coverUrl = sj.mCoverUrl;
            emag.price_value = sj.mPrice;
            emag.price_currency = sj.mCurrency;

            // An existing row keeps its purchase state; only a new row starts as "No".
            if (emag.purchased == null) {
                emag.purchased = "No";
            }

            emag.purchase_url = sj.mPurchaseUrl;
            emag.contentHtml = sj.mPreview;
            // An empty category id maps to 0, the id of the meta category. Example: "12" becomes
            // 12, and "" becomes 0.
            emag.category_id = sj.mCategoryId.equalsIgnoreCase("") ? 0 : Integer.valueOf(sj.mCategoryId);
            emag.isFromProfileUrl = true;
            emag.fileSize = sj.mFileSize;

            boolean newVersion = false;
            // mVersion is a double, so the compared string has a decimal part. Example: stored
            // "1.0" and server 2.0 give "1.0" against "2.0", so newVersion is true. A server
            // version of 0 or a row with no stored version never counts as new.
            if (sj.mVersion != 0 && emag.version != null) {
                if (!emag.version.equalsIgnoreCase(String.valueOf(sj.mVersion))) {
                    newVersion = true;
                } else {
                    newVersion = false;
                }
            }

            // The cover is queued when the version changed or when FileHelper.exists returns
            // anything other than 1 for downloads/<id>.png.
            if ((newVersion) || FileHelper.exists(FileHelper.getFullPath("downloads/" + sj.mId + ".png")) != 1) {
                DownloadManager.getInstance().addHighPrioDownload(
                        new DownloadEditionCoverTask(sj.mCoverUrl, String.valueOf(sj.mId),
                                "downloads/"));
            }

            // Saved after the comparison, so the next run compares against this version.
            emag.version = String.valueOf(sj.mVersion);
            emag.archived = sj.mArchive;

            mDatabase.upsertEmag(emag);
        }
    }

    private void parseAdvertisementJSON(TitleMeta titleMeta) {
        // A null timestamp, or one equal to the stored value, leaves the advert alone. A different
        // timestamp is stored and ParseAdvertUrlTask is started with the advert URL.
        if (titleMeta.mAdvertTimestamp != null) {
            if (!titleMeta.mAdvertTimestamp.equals(mPreferences
                    .getString("advert_timestamp"))) {
                mPreferences.putString("advert_timestamp",
                        titleMeta.mAdvertTimestamp);
                new ParseAdvertUrlTask().execute(titleMeta.mAdvertUrl);
            }
        }
    }

    private void checkAuthentication(String json) {
        try {
            JSONObject jsonRoot = new JSONObject(json);

            boolean authRequired = JsonHelper.opt(jsonRoot, "authorization_required", Boolean.class);

            // The stored flag only changes when the server's value differs from it. The cancel
            // then makes onCancelled restart the task with a URL built under the new flag. When
            // the values match, nothing happens.
            if (authRequired) {
                if (authRequired != mPreferences.getBoolean(
                        "authentication_required", false)) {
                    mPreferences.putBoolean("authentication_required", true);

                    // cancel(false) does not interrupt; this response is still parsed and applied
                    // before onCancelled runs.
                    cancel(false);
                }
            } else {
                if (authRequired != mPreferences.getBoolean(
                        "authentication_required", false)) {
                    mPreferences.remove("authentication_required");

                    cancel(false);
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "::checkAuthentication:: " + e.getMessage(), e);
        }
    }

    /**
     * The URL is built from string resources in a fixed order: server address, version, language,
     * profiles path, profile token and editions JSON name, then the optional auth_token part. The
     * language is "de" when the default locale is German and "en" otherwise. Example: a French
     * device gets "en".
     */
    private String getProfileUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        String authToken = "";

        if (mPreferences.getBoolean("authentication_required", false)) {
            authToken = getAuthorizeToken();
        } else {
            authToken = "";
        }

        stringBuilder
                .append(PressMatrixApplication.getStringValue("server_address"))
                .append(PressMatrixApplication.getStringValue("server_version"))
                .append(Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.GERMAN.getLanguage()) ? Locale.GERMAN
                        .getLanguage() : Locale.UK.getLanguage())
                .append(PressMatrixApplication.getStringValue("server_profiles_path"))
                .append(PressMatrixApplication.getStringValue("profile_token"))
                .append(PressMatrixApplication.getStringValue("server_editions_json"));

        // logged before the auth token is appended
        Log.d("DEBUG", stringBuilder.toString());

        // The token is appended only when the authentication flag is set and the stored token is
        // non-empty.
        if (authToken != null && !authToken.equals("")) {
            stringBuilder.append("auth_token=").append(authToken);
        }

        return stringBuilder.toString();
    }

    private String getAuthorizeToken() {
        // The token comes from the "hash" preference, read through the application's preferences.
        return PressMatrixApplication.getPreferences().getString("hash");
    }

    /**
     * Each stored emag missing from the server list is kept if it was downloaded, with
     * isFromProfileUrl cleared, and deleted completely otherwise. Example: stored ids 5 and 7 with
     * server list [7]: only 5 is handled. The check is a nested loop over both lists.
     */
    private void findOldEmags(List<Edition> editionObjects){
        Cursor c = mDatabase.getAllEmags();

        // missing stays true when a stored emag is absent from the server list.
        while (c.moveToNext()) {
            // The id is read as an int and widened to long for comparison with Edition.mId.
            long dbId = c.getInt(c.getColumnIndex("original_id"));
            boolean missing = true;

            for (Edition edition : editionObjects) {
                if (dbId == edition.mId) {
                    missing = false;

                    break;
                }
            }

            if (missing) {
                if (FileHelper.isEmagDownloaded(dbId, false)) {
                    mDatabase.setEmagIsFromProfileUrl(dbId, false);
                } else {
                    mDatabase.deleteCompleteEmag(dbId);
                }
            }
        }

        c.close();
    }

    /**
     * For each stored emag with a "requested_id_<id>" preference (example: "requested_id_42"), a
     * low-priority PrepareMagTask is queued unless one is already queued for that id, so repeated
     * runs add no duplicates.
     */
    private void updateQueuedDownloads(){
        Cursor c = mDatabase.getAllEmags();
        if (c != null) {
            DownloadManager downloadManager = DownloadManager.getInstance();

            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex("original_id"));
                if (mPreferences.contains("requested_id_" + id)) {
                    if (!downloadManager.isLowPrioDownloadInQueue(id)) {
                        downloadManager
                                .addLowPrioDownload(id, new PrepareMagTask(false, c.getString(c
                                        .getColumnIndex("authorize_url")), id, true));
                    }
                }
            }

            c.close();
        }
    }

    /**
     * Returns null if MD5 is unavailable, and that null is then written as the stored hash.
     * Example of the hex step: byte 0xAB gives high nibble 0xA, written as 'a', and low nibble
     * 0xB, written as 'b', so the output is "ab". Masking with 0xf0 and 0x0f removes the sign
     * extension of negative bytes.
     */
    private String getMD5Hash(byte[] data) {
        String hash = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(data);
            byte content[] = md.digest();
            int length = content.length;
            // The capacity of twice the digest length holds the 32 hex digits; the two quote
            // characters make the builder grow.
            StringBuilder sb = new StringBuilder(length << 1).append("\"");

            for (int i = 0; i < length; ++i) {
                sb.append(Character.forDigit((content[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(content[i] & 0x0f, 16));
            }

            hash = sb.append("\"").toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        return hash;
    }

    /**
     * Besides building the TitleMeta, parsing has side effects: it stores archive_url, fetches
     * special interests and sharing templates, and upserts the POI. All of these happen before
     * doInBackground applies categories and emags.
     */
    private TitleMeta getTitleMetaFromJSON(JSONObject jObject) {
        TitleMeta titleMeta = new TitleMeta();

        titleMeta.mTitleText = JsonHelper.opt(jObject, "title_text", String.class);
        titleMeta.mIcon = JsonHelper.opt(jObject, "icon", String.class);

        titleMeta.mSettings = new Settings();

        JSONObject jSettings = JsonHelper.opt(jObject, "settings", JSONObject.class);
        titleMeta.mSettings.mHotzonesIcon = JsonHelper.opt(jSettings, "hotzones_icon", String.class);

        titleMeta.mEditions = new ArrayList<Edition>();
        titleMeta.mCategories = new ArrayList<CategoryJSON>();

        // Written during parsing, even if a later step throws.
        mPreferences.putString("archive_url",
                JsonHelper.opt(jObject, "archive_url", String.class));

        getEditionsFromJson(jObject, titleMeta);
        getCategoriesFromJson(jObject, titleMeta);

        getAdvertInfoFromJSON(jObject, titleMeta);

        // Both make their own synchronous HTTP requests on this worker thread when their
        // timestamps are newer.
        handleSpecialInterestsFromJSON(jObject);
        handleSharingFromJSON(jObject);

        // When POI is not activated, mPoi stays unset and the stored POI is left as it is.
        if(Utils.isPoiActivated(PressMatrixApplication.getApplicationInstance().getApplicationContext(), true)){
            getPoiFromJson(jObject, titleMeta);
        }

        return titleMeta;
    }

    private void getAdvertInfoFromJSON(JSONObject jObject, TitleMeta titleMeta) {

        JSONObject advertisingObject = JsonHelper.opt(jObject, "advertising", JSONObject.class);

        if (advertisingObject != null) {
            titleMeta.mAdvertUrl = JsonHelper.opt(advertisingObject, "url", String.class);
            titleMeta.mAdvertTimestamp = JsonHelper.opt(advertisingObject, "timestamp", String.class);
        }

    }

    /**
     * A missing poi object still yields an empty Poi, which upsertPoi stores if no POI exists or
     * the stored one has status -1.
     */
    private void getPoiFromJson(JSONObject jObject, TitleMeta titleMeta) {
        JSONObject jPoi = JsonHelper.opt(jObject, "poi", JSONObject.class);

        Poi poi = new Poi();
        if (jPoi != null) {
            String timestamp = JsonHelper.opt(jPoi, "timestamp", String.class);
            // An empty timestamp maps to 0. Example: "15" becomes 15.
            poi.mTimestamp =  timestamp.equalsIgnoreCase("") ? 0 : Integer.valueOf(timestamp);
            poi.mUri = JsonHelper.opt(jPoi, "url", String.class);
        }

        titleMeta.mPoi = poi;
        upsertPoi(poi);
    }

    private void upsertPoi(Poi poi) {
        Poi storedPoi = mDatabase.getPoi();
        // The POI is replaced when none is stored, the new timestamp is larger, or the stored
        // status is -1. Old POI content is deleted before the new row is stored, and a download
        // under id -1 is queued only when a URI is present.
        if (storedPoi == null || poi.mTimestamp > storedPoi.mTimestamp || storedPoi.mStatus == -1){

            FileHelper.deleteDirectory(new File(FileHelper.getFullPath("content/poi/")), true);
            mDatabase.upsertPoi(poi);
            if(!StringHelper.isEmpty(poi.mUri)){
                DownloadManager.getInstance().addLowPrioDownload(
                        -1, new PreparePoiTask(poi.mUri, 0));
            }

        }
    }

    /**
     * Each array element wraps its data in an "edition" object.
     */
    private void getEditionsFromJson(JSONObject jObject, TitleMeta titleMeta) {
        JSONArray jEditions = JsonHelper.opt(jObject, "editions", JSONArray.class);

        if (jEditions != null) {
            int editionsCount = jEditions.length();
            for (int i = 0; i < editionsCount; i++) {
                JSONObject jEdition = JsonHelper.opt(jEditions.optJSONObject(i), "edition",
                        JSONObject.class);
                Edition currentEdition = new Edition();

                currentEdition.mId = JsonHelper.opt(jEdition, "id", Long.class);
                currentEdition.mToken = JsonHelper.opt(jEdition, "token", String.class);
                currentEdition.mTitle = JsonHelper.opt(jEdition, "title", String.class);
                // Read as a Double, which upsertEmags turns into the decimal string it compares
                // and stores.
                currentEdition.mVersion = JsonHelper.opt(jEdition, "version", Double.class);
                currentEdition.mPublishedAt = JsonHelper.opt(jEdition, "published_at", Long.class);
                currentEdition.mPrice = JsonHelper.opt(jEdition, "price", Integer.class);
                currentEdition.mCurrency = JsonHelper.opt(jEdition, "currency", String.class);
                currentEdition.mAuthorizeUrl = JsonHelper.opt(jEdition, "authorize_url", String.class);
                currentEdition.mPurchaseUrl = JsonHelper.opt(jEdition, "purchase_url", String.class);
                currentEdition.mPreviewUrl = JsonHelper.opt(jEdition, "preview_url", String.class);
                currentEdition.mCoverUrl = JsonHelper.opt(jEdition, "cover_url", String.class);
                currentEdition.mPreview = JsonHelper.opt(jEdition, "preview", String.class);
                currentEdition.mCategoryId = JsonHelper.opt(jEdition, "category_id", String.class);
                currentEdition.mArchive = JsonHelper.opt(jEdition, "archive", Boolean.class);
                currentEdition.mFileSize = JsonHelper.opt(jEdition, "filesize", Long.class);

                titleMeta.mEditions.add(currentEdition);
            }
        }

    }

    /**
     * The meta block becomes a category with id "0", added before the entries in the data array,
     * each of which wraps its fields in a "category" object.
     */
    private void getCategoriesFromJson(JSONObject jObject, TitleMeta titleMeta) {
        JSONObject jCategories = JsonHelper.opt(jObject, "categories", JSONObject.class);
        if (jCategories != null) {
            JSONObject jMeta = JsonHelper.opt(jCategories, "meta", JSONObject.class);
            CategoryJSON cat = new CategoryJSON();
            cat.mId = "0";
            cat.mName = JsonHelper.opt(jMeta, "name", String.class);
            cat.mCover = JsonHelper.opt(jMeta, "cover", String.class);
            cat.mWeight = JsonHelper.opt(jMeta, "weight", Integer.class);

            titleMeta.mCategories.add(cat);

            JSONArray jCategoryArray = JsonHelper.opt(jCategories, "data", JSONArray.class);
            if (jCategoryArray != null) {
                int nrOfCategories = jCategoryArray.length();

                for (int i = 0; i < nrOfCategories; i++) {
                    JSONObject jCategory = JsonHelper.opt(jCategoryArray.optJSONObject(i), "category",
                            JSONObject.class);
                    CategoryJSON currentCategory = new CategoryJSON();
                    currentCategory.mId = JsonHelper.opt(jCategory, "id", String.class);
                    currentCategory.mName = JsonHelper.opt(jCategory, "name", String.class);
                    currentCategory.mCover = JsonHelper.opt(jCategory, "cover", String.class);
                    currentCategory.mWeight = JsonHelper.opt(jCategory, "weight", Integer.class);

                    titleMeta.mCategories.add(currentCategory);
                }
            }
        }
    }

    /**
     * The templates are fetched only when the profile's timestamp is newer than the stored one. A
     * successful fetch publishes the timestamp and overwrites sharing/sharing_templates.json.
     */
    private void handleSharingFromJSON(JSONObject jObject) {
        JSONObject jSharing = JsonHelper.opt(jObject, "sharing_templates", JSONObject.class);
        if (jSharing != null) {
            JSONObject jSharingObj = null;

            long currentTimestamp = mPreferences.getLong(
                    "sharing_templates_timestamp", 0);
            // A newTimestamp of 0 or less never triggers a fetch, because the stored default is 0.
            long newTimestamp = JsonHelper.opt(jSharing, "timestamp", Long.class);

            if (newTimestamp > currentTimestamp) {
                try {
                    PmxHttpClient httpClient = new PmxHttpClient();
                    URI uri = new URI(JsonHelper.opt(jSharing, "url", String.class));
                    HttpGet get = new HttpGet(uri);

                    String json = EntityUtils.toString(httpClient.execute(get).getEntity());
                    jSharingObj = new JSONObject(json);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "::handleSharingFromJSON:: " + e.getMessage(), e);
                }
            }

            if (jSharingObj != null) {
                // onProgressUpdate stores the timestamp on the UI thread.
                publishProgress(PUBLISH_KEY_SHARING, newTimestamp);

                FileWriter writer = null;
                try {
                    FileHelper.createDirectory(FileHelper.getFullPath("sharing/"));

                    File file = new File(FileHelper.getFullPath("sharing/sharing_templates.json"));
                    // createNewFile does nothing if the file exists; FileWriter then replaces the
                    // old contents.
                    file.createNewFile();

                    writer = new FileWriter(file);
                    writer.write(jSharingObj.toString());
                    writer.flush();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "::handleSharingFromJSON:: " + e.getMessage(), e);
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "::handleSharingFromJSON:: " + e.getMessage(), e);
                        }
                    }
                }

            }
        }
    }

    /**
     * Works like handleSharingFromJSON, but the fetched items are upserted into the database and
     * their icons are queued for download.
     */
    private void handleSpecialInterestsFromJSON(JSONObject jObject) {
        JSONObject jSpecialInterests = JsonHelper.opt(jObject, "special_interests", JSONObject.class);
        if (jSpecialInterests != null) {
            JSONObject jSpecialInterestsObj = null;

            long currentTimestamp = mPreferences.getLong(
                    "special_interests_timestamp", 0);
            long newTimestamp = JsonHelper.opt(jSpecialInterests, "timestamp", Long.class);

            if (newTimestamp > currentTimestamp) {

                try {
                    PmxHttpClient httpClient = new PmxHttpClient();
                    URI uri = new URI(JsonHelper.opt(jSpecialInterests, "url", String.class));
                    HttpGet get = new HttpGet(uri);

                    String json = EntityUtils.toString(httpClient.execute(get).getEntity());
                    jSpecialInterestsObj = new JSONObject(json);
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }

            if (jSpecialInterestsObj != null) {
                publishProgress(PUBLISH_KEY_SPECIAL, newTimestamp);

                // The fetched document nests its list under specialInterests, then items, with
                // each element wrapping its fields in an "item" object.
                jSpecialInterestsObj = JsonHelper.opt(jSpecialInterestsObj, "specialInterests", JSONObject.class);
                JSONArray jItems = JsonHelper.opt(jSpecialInterestsObj, "items", JSONArray.class);
                if (jItems != null) {
                    for (int i = 0; i < jItems.length(); i++) {

                        JSONObject jItem = JsonHelper.opt(jItems.optJSONObject(i), "item", JSONObject.class);

                        SpecialInterests currentItem = new SpecialInterests();
                        currentItem.mId = JsonHelper.opt(jItem, "id", Long.class);
                        currentItem.mName = JsonHelper.opt(jItem, "name", String.class);
                        currentItem.mIconUri = JsonHelper.opt(jItem, "iconUri", String.class);
                        currentItem.mAction = JsonHelper.opt(jItem, "actionType", Integer.class);
                        currentItem.mUri = JsonHelper.opt(jItem, "uri", String.class);

                        mDatabase.upsertSpecialInterests(currentItem);

                        // An icon is queued only when special/<id>.png is not reported as present,
                        // meaning any value other than 1.
                        if ((FileHelper.exists(FileHelper.getFullPath("special/" + currentItem.mId + ".png")) != 1)) {
                            DownloadManager.getInstance().addHighPrioDownload(
                                    new DownloadEditionCoverTask(currentItem.mIconUri,
                                            String.valueOf(currentItem.mId),
                                            "special/"));
                        }
                    }
                }

            }
        }
    }

    /**
     * onParseProfileFinished and onParseCategoriesFinished run on the UI thread; onBadResponse
     * runs on the worker thread.
     */
    public interface Callback {
        void onParseProfileFinished();
        void onParseCategoriesFinished();
        void onBadResponse(int statusCode);
    }

    @Override
    public void onPostRegister(boolean registerSuccessful) {
        // Do nothing here.
    }

    @Override
    public void onPostLogin(boolean loginSuccessful) {
        // Reached after registerAndLogInTempUser. On success startDownload runs again, now logged
        // in.
        if (loginSuccessful) {
            startDownload();
        } else {
            BroadcastHelper.showNoConnection();
        }
    }

    @Override
    public void onPostLogout() {
        // Do nothing here.
    }
}
