package com.welderel.pressmatrix.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.shop.activity.SettingsActivity;
import com.welderel.pressmatrix.android.shop.activity.TitleActivity;
import com.welderel.pressmatrix.android.task.BitmapWorkerTask;
import com.welderel.pressmatrix.android.task.DownloadEditionCoverTask;
import com.welderel.pressmatrix.android.task.IDownloadTask;
import com.welderel.pressmatrix.android.task.PrepareMagTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton, that manages high and low priority downloads by a queuing mechanism. High priority downloads are
 * started before low priority downloads.
 * 
 */
public final class DownloadManager {
    /**
     * The instance is created eagerly when the class loads, so the constructor's preference lookup
     * runs then; preferences must be available before the first use of this class.
     */
    private static volatile DownloadManager mInstance = new DownloadManager();

    /**
     * List for queued download tasks.
     */
    private final List<IDownloadTask> mHighPrioDownloadQueue = Collections.synchronizedList(new ArrayList<IDownloadTask>());
    /**
     * LinkedHashMap for low priority downloads, keyed by taskId. This structure is not synchronized.
     */
    private final Map<Long, IDownloadTask> mLowPrioDownloadQueue = new LinkedHashMap<Long, IDownloadTask>();


    /**
     * Allows at most one queued download to be started at a time. Each add or finish path checks
     * it before calling startNextDownload.
     */
    private boolean mIsDownloadRunning = false;
    private final SharedPreferencesHelper mPreferences;
    private PrepareMagTask mPreviewDownloadTask = null;

    private DownloadManager() {
        mPreferences = PressMatrixApplication.getPreferences();
    }

    public static DownloadManager getInstance() {
        return mInstance;
    }

    /**
     * Adds a downloadTask to the DownloadManagers queue and starts downloading, if no other downloads are running.
     * 
     * @param downloadTask
     */
    public void addHighPrioDownload(IDownloadTask downloadTask) {
        // ensure another download task of this issue is not already queued
        synchronized (mHighPrioDownloadQueue) {
            // Duplicates are detected by download id, not by object identity. A second task with
            // the same id is dropped silently and does not trigger a start.
            if (!mHighPrioDownloadQueue.isEmpty()) {
                for (IDownloadTask tempTask : mHighPrioDownloadQueue) {
                    if (tempTask.getDownloadId() == downloadTask.getDownloadId()) {
                        return; // already in queue
                    }
                }
            }
            mHighPrioDownloadQueue.add(downloadTask);
            // If a download is already running, the new task waits at the end of the list until
            // downloadFinished removes the head.
            if (!mIsDownloadRunning) {
                startNextDownload();
            }
        }
    }

    /**
     * Queues a new low priority download task, remembers its id in the preferences and starts downloading, if no
     * other downloads are running.
     * 
     * @param downloadTask
     * @param taskId
     */
    public void addLowPrioDownload(long taskId, IDownloadTask downloadTask) {
        // downloading a low prio

        mLowPrioDownloadQueue.put(taskId, downloadTask);

        // Stores the id under a key such as "requested_id_42" for taskId 42. reAddLowPrioDownload
        // skips this step, and every removal path deletes the key again.
        mPreferences.putLong("requested_id_" + taskId, taskId);
        if (!mIsDownloadRunning) {
            startNextDownload();
        }
    }

    public void startPreviewDownload(PrepareMagTask downloadTask) {

        // Only one preview is tracked. The running one is stopped before its reference is
        // replaced. Previews bypass both queues and the running flag.
        stopPreviewDownload();
        mPreviewDownloadTask = downloadTask;
        mPreviewDownloadTask.execute();
    }

    public void stopPreviewDownload() {
        if (isPreviewDownloadRunning()) {
            mPreviewDownloadTask.stopDownload();
        }
    }

    /**
     * adds a low priority task to the queue and starts the next download if the network is available and no
     * download is running. Otherwise waits for the running download to finish, or, offline, for a connectivity
     * change to restart downloading.
     * 
     * @param downloadTask
     * @param taskId
     */
    public void reAddLowPrioDownload(long taskId, IDownloadTask downloadTask) {
        // re-adding a low prio
        IDownloadTask replacedTask = mLowPrioDownloadQueue.put(taskId, downloadTask);
        if (replacedTask != null && replacedTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            // The running task re-adds itself as it ends; its downloadFinished no longer finds it
            // in the queue, so the flag is cleared here.
            mIsDownloadRunning = false;
        }
        // Start download immediately without saving preference
        if (PressMatrixApplication.isNetworkAvailable()) {
            if (!mIsDownloadRunning) {
                startNextDownload();
            }
        } else {
            registerRestartReceiver();
        }
    }

    private void registerRestartReceiver() {
        // Each call registers a new receiver. A receiver unregisters itself once the connection
        // is back, and starts the next download unless one is running.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // automatically restart downloads after connection was established
                if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    if (!mIsDownloadRunning) {
                        startNextDownload();
                    }
                    context.unregisterReceiver(this);
                }
            }
        };
        PressMatrixApplication.getApplicationInstance().registerReceiver(receiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Starts the first item of the high priority queue, or, if that queue is empty, the first item of the low
     * priority queue. If both queues are empty, the covers are reloaded.
     */
    private void startNextDownload() {
        // Set first, so that add calls arriving while a task runs only queue their task.
        mIsDownloadRunning = true;
        if (!mHighPrioDownloadQueue.isEmpty()) {
            IDownloadTask downloadTask = mHighPrioDownloadQueue.get(0);
            // The head stays in the list while it runs. Its status is checked so the same task is
            // not started again.
            if (downloadTask != null && !downloadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                downloadTask.startDownload();
            }
        } else if (!mLowPrioDownloadQueue.isEmpty()) {
            // LinkedHashMap iterates in insertion order, so the oldest low priority entry runs
            // first. It stays in the map until downloadFinished.
            mLowPrioDownloadQueue.entrySet().iterator().next().getValue().startDownload();
        } else {
            mIsDownloadRunning = false;
            BroadcastHelper.reloadCovers();
        }
    }

    /**
     * Removes the finished downloadTask from the queue and starts the next download. A finished low priority task
     * is also removed from the preferences.
     * 
     * @param downloadTask
     */
    public void downloadFinished(IDownloadTask downloadTask) {
        // check that the task finished was a high prio
        if (mHighPrioDownloadQueue.contains(downloadTask)) {
            // Matched with equals through contains and remove, not by download id.
            mHighPrioDownloadQueue.remove(downloadTask);
            mIsDownloadRunning = false;
        }
        // check that the task finished was a low prio

        else if (mLowPrioDownloadQueue.containsValue(downloadTask)) {
            // we have to go through the whole map to find the correct taskId.

            for (Map.Entry<Long, IDownloadTask> entry : mLowPrioDownloadQueue.entrySet()) {
                // The key has to be found by value. Breaking right after the removal stops the
                // iteration before it continues over the modified map.
                if (entry.getValue().equals(downloadTask)) {
                    mLowPrioDownloadQueue.remove(entry.getKey());
                    // remove the download id 
                    mPreferences.remove("requested_id_" + String.valueOf(entry.getKey()));
                    break;
                }
            }
            mIsDownloadRunning = false;
        }
        // If the task was in neither queue, the flag is unchanged, so nothing new starts while a
        // download is marked running.
        if (!mIsDownloadRunning) {
            startNextDownload();
        }
    }

    /**
     * removes the low priority task which belongs to the taskId from the queue.
     * 
     * @param taskId
     */
    public void removeLowPrioDownload(long taskId) {

        IDownloadTask downloadTask = mLowPrioDownloadQueue.get(taskId);
        // also remove from SharedPreferences to prevent restarting task next time
        mPreferences.remove("requested_id_" + taskId);
        if (downloadTask != null) {
            mLowPrioDownloadQueue.remove(taskId);
            // The next download starts only when stopDownload reports true.
            if (downloadTask.stopDownload()) {
                startNextDownload();
            }
        }
    }

    /**
     * Cancels all low priority downloads immediately by removing them from the queue and from the preferences.
     */
    public void cancelAllLowPrioDownloads() {
        // copy the keySet to an array to prevent ConcurrentModificationException!

        Long[] taskList = mLowPrioDownloadQueue.keySet().toArray(new Long[mLowPrioDownloadQueue.size()]);
        // Iterating a copied key array lets entries be removed inside the loop.
        for (long taskId : taskList) {
            IDownloadTask downloadTask = mLowPrioDownloadQueue.get(taskId);
            if (downloadTask != null) {
                mLowPrioDownloadQueue.remove(taskId);
                mPreferences.remove("requested_id_" + taskId);
                downloadTask.stopDownload();
            }
        }
        // Clears the flag without starting anything. High priority entries wait for the next add
        // or finish.
        mIsDownloadRunning = false;
    }

    /**
     * Checks if the low priority queue contains the download with the given id.
     * 
     * @param id
     *            of the download.
     * @return true if download is enqueued. Otherwise false.
     */
    public boolean isLowPrioDownloadInQueue(long id) {
        return mLowPrioDownloadQueue.containsKey(id);
    }

    /**
     * Checks if the high priority queue contains the download with the given id.
     * 
     * @param id
     *            of the download.
     * @return true if download is enqueued. Otherwise false.
     */
    public boolean isHighPrioDownloadInQueue(long id) {
        if (!mHighPrioDownloadQueue.isEmpty()) {
            for (IDownloadTask tempTask : mHighPrioDownloadQueue) {
                if (tempTask.getDownloadId() == id) {
                    return true; // already in queue
                }
            }
        }
        else {
            return false;
        }
        return false;
    }

    public void addUIContentToCoverDownloadTask(TitleActivity.ImageAdapter.ViewHolder viewHolder, BitmapWorkerTask bitmapWorkerTask) {
        if (!mHighPrioDownloadQueue.isEmpty()) {
            for (IDownloadTask tempTask : mHighPrioDownloadQueue) {
                // Every cover task with a matching id gets the view holder, not just the first.
                if (tempTask instanceof DownloadEditionCoverTask && tempTask.getDownloadId() == viewHolder.mId) {
                    DownloadEditionCoverTask dect = (DownloadEditionCoverTask)tempTask;
                    dect.setViewHolder(viewHolder);
                    dect.setBitmapWorkerTask(bitmapWorkerTask);
                }
            }
        }
    }

    public boolean isPreviewDownloadRunning(long editionId) {
        // True only for the current preview task while it is RUNNING and has this id.
        return isPreviewDownloadRunning() && editionId == mPreviewDownloadTask.getDownloadId();
    }

    private boolean isPreviewDownloadRunning() {

        return mPreviewDownloadTask != null && mPreviewDownloadTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    public void downloadEdition(final TitleActivity activity, long emagId, String requestUrl) {

        // When registration is required and the login type is not "normal", a dialog is shown
        // instead of queuing.
        if (PressMatrixApplication.getBooleanValue("user_registration_required")
                && !LoginHelper.getInstance().getLoginType().equalsIgnoreCase("normal")) {

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent(activity, SettingsActivity.class);
                        intent.putExtra("intent_key_instant_response", true);
                        activity.startActivityForResult(intent, Constants.REQUEST_CODE_SETTINGS);
                    }
                }
            };

            DialogHelper.showAlertDialog(activity, R.string.register_needed_title,
                    R.string.register_needed_text_to_download, R.string.register_button_text,
                    R.string.cancel, listener);
        } else {
            if (PressMatrixApplication.isNetworkAvailable()) {
                // The edition id is also the low priority key. Queuing the same id again replaces
                // the task but keeps the entry's original position in the map.
                getInstance().addLowPrioDownload(emagId, new PrepareMagTask(false, requestUrl, emagId, false));
                activity.closeDetails();
            } else {
                Toast.makeText(activity, activity.getString(R.string.no_internet_connection_short), Toast.LENGTH_SHORT).show();
            }
        }

    }
}
