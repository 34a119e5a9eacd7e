/*
 * Runs startup upkeep and then hands over to the title screen, keeping the splash up for a minimum
 * time. onCreate runs migrations, queues search indexing for editions flagged in preferences,
 * queues downloads of missing covers, registers for push messages when online, and prepares the
 * intent for TitleActivity. onResume either starts a single SplashAsyncTask or, when no splash is
 * wanted, opens the title screen at once. The task's callbacks time the hand-over. Search indexing
 * tasks share a queue with PrepareMagTask and run one at a time: each finished task removes the
 * head and starts the next.
 */
package com.welderel.pressmatrix.android.shop.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.welderel.pressmatrix.android.BaseActivity;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.task.DownloadEditionCoverTask;
import com.welderel.pressmatrix.android.task.IAsyncTaskCallback;
import com.welderel.pressmatrix.android.task.MigrationThread;
import com.welderel.pressmatrix.android.task.PostGCMRegistrationIdTask;
import com.welderel.pressmatrix.android.task.PrepareMagTask;
import com.welderel.pressmatrix.android.task.SearchIndexingTask;
import com.welderel.pressmatrix.android.task.SplashAsyncTask;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.DownloadManager;
import com.welderel.pressmatrix.android.util.SharedPreferencesHelper;
import com.welderel.pressmatrix.android.util.Utils;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.util.LinkedList;
import java.util.Map;

public class SplashScreen extends BaseActivity implements IAsyncTaskCallback, SearchIndexingTask.Callback {

    private static final String LOG_TAG = SplashScreen.class.getSimpleName();

    /**
     * The queue comes from PrepareMagTask, so it is shared beyond this instance; its head is the
     * task that runs or ran last.
     */
    private final LinkedList<SearchIndexingTask> mSearchIndexingQueue;

    private Intent  mIntent;
    private long    mStartTime;
    private SplashAsyncTask mSplashTask;

    public SplashScreen() {
        mSearchIndexingQueue = PrepareMagTask.getSearchIndexingQueue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);

        checkMigration();
        checkSearchIndication();
        checkCoverDownloads();
        if (PressMatrixApplication.isNetworkAvailable()) {
            registerOnGCM();
        }

        // Built last; both the direct path in onResume and the delayed hand-over in
        // postTaskFinished use it.
        mIntent = new Intent(this, TitleActivity.class);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (PressMatrixApplication.showSplash()) {
            // A resume while the splash task of an earlier one is still on its way starts no second
            // one, so the title screen is opened once.
            if (mSplashTask == null) {
                // ensures that the splash is visible for at least 4 seconds
                mStartTime = System.currentTimeMillis();

                mSplashTask = new SplashAsyncTask(this);
                mSplashTask.execute();
            }
        }
        else {
            startActivity(mIntent);
            finish();
        }
    }

    @Override
    public void preTask() {
        // Resets the start time when the task begins, so the minimum display time is measured from
        // then.
        mStartTime = System.currentTimeMillis();
    }

    @Override
    public void postTaskFinished(Integer result, boolean goAhead) {
        // The wait is TIMEOUT_SPLASH_SCREEN minus the elapsed time, floored at 0. For example, if
        // the task took 1500 ms, the title opens TIMEOUT_SPLASH_SCREEN − 1500 ms later; a task
        // longer than the timeout opens it immediately.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Clearing the flag makes later resumes skip the splash and go straight to the
                // title screen.
                PressMatrixApplication.setShowSplash(false);

                finish();
                startActivity(mIntent);
            }
        }, Math.max(Constants.TIMEOUT_SPLASH_SCREEN - (System.currentTimeMillis() - mStartTime), 0));
    }

    private void checkMigration() {
        checkAdvertMigration();
        // Migration runs on its own thread, so onCreate does not wait for it.
        new MigrationThread(this).start();
    }

    private void checkAdvertMigration() {
        SharedPreferencesHelper preferences = PressMatrixApplication.getPreferences();
        // The default of true makes this run on first launch. Setting the flag to false afterwards
        // means the stored server version hash is removed only once.
        if( preferences.getBoolean( "migration_advertisement_needed" , true ) ) {
            preferences.remove("server_version_hash");
            preferences.putBoolean("migration_advertisement_needed" , false);
        }
    }

    private void registerOnGCM() {
        try {
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);

            String regId = GCMRegistrar.getRegistrationId(this);
            String senderId = PressMatrixApplication.getStringValue("gcm_sender_id");

            // Nothing happens unless both ids are non-null. After an app update, or with an empty
            // registration id, the app unregisters and then registers again, but only if the
            // sender id is not empty. Otherwise the existing id is posted only if the server does
            // not have it yet.
            if (regId != null && senderId != null) {
                if (Utils.isApplicationUpdated() || regId.equals("")) {
                    GCMRegistrar.unregister(this);
                    if (!senderId.isEmpty()) GCMRegistrar.register(this, senderId);
                }
                else {
                    if (!GCMRegistrar.isRegisteredOnServer(this)) {
                        new PostGCMRegistrationIdTask(this).execute(regId);
                    }
                }
            }
        }
        catch (IllegalStateException e) {
            // A misconfigured manifest or device only disables push registration; startup goes on.
            Log.e(LOG_TAG, ":: registerOnGCM :: AndroidManifest.xml is misconfigured for GCM: " + e);
        }
        catch (UnsupportedOperationException e) {
            Log.e(LOG_TAG, ":: registerOnGCM :: device is misconfigured for GCM: " + e);
        }
    }

    private void checkSearchIndication() {

        SharedPreferencesHelper preferences = PressMatrixApplication.getPreferences();

        Map<String, ?> allPreferences = preferences.getAll();
        // Every preference whose key contains one of the two markers adds a task; the value must
        // be a Long edition id, since it is cast without a check.
        for (Map.Entry<String, ?> entry : allPreferences.entrySet()) {

            String key = entry.getKey();
            if (key.contains("emag_needs_search_indication")) {
                addSearchIndexingTask(preferences, entry, false);
            }
            else if (key.contains("preview_needs_search_indication")) {
                addSearchIndexingTask(preferences, entry, true);
            }
        }

        executeRemainingSearchIndexingTasks();
    }

    private void addSearchIndexingTask(SharedPreferencesHelper preferences, Map.Entry<String, ?> entry, boolean isPreview) {
        Long emagId = (Long) entry.getValue();
        // Full editions are indexed under content/<id> and previews under content/preview/<id>.
        String emagPath = FileHelper.getFullPath("content/" + (isPreview ? "preview/" : "") + emagId);
        SearchIndexingTask indexingTask = new SearchIndexingTask(emagId, emagPath, isPreview, this);
        mSearchIndexingQueue.add(indexingTask);
    }

    private void executeRemainingSearchIndexingTasks() {
        // Starts the head only if it is not already running, so at most one indexing task runs at
        // a time; the next one is started from onSearchIndexingFinished.
        if (!mSearchIndexingQueue.isEmpty() && !mSearchIndexingQueue.getFirst().getStatus().equals(AsyncTask.Status.RUNNING)) {
            mSearchIndexingQueue.getFirst().execute();
        }
    }

    private void checkCoverDownloads() {
        String downloadPath = FileHelper.getFullPath("downloads/");

        // Every edition row is checked; the cursor is closed once the loop has gone through all
        // rows.
        Cursor cursor = PressMatrixApplication.getDatabaseAdapter().getAllEmags();
        while (cursor.moveToNext()) {

            long emagId = cursor.getLong(cursor.getColumnIndex("original_id"));
            String coverPath = downloadPath + emagId + ".png";

            // A cover is queued unless the exists check returns 1 for downloads/<id>.png.
            if (FileHelper.exists(coverPath) != 1) {
                String coverUrl = cursor.getString(cursor.getColumnIndex("cover_url"));

                DownloadEditionCoverTask task = new DownloadEditionCoverTask(coverUrl, String.valueOf(emagId), "downloads/");
                DownloadManager.getInstance().addHighPrioDownload(task);
            }
        }
        cursor.close();
    }

    @Override
    public void onSearchIndexingFinished() {
        // remove the finished search indexing task
        mSearchIndexingQueue.remove();
        // execute the next search indexing task (if there is any)
        executeRemainingSearchIndexingTasks();
    }
}
