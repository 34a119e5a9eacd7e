package com.welderel.pressmatrix.android.task;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.welderel.pressmatrix.android.shop.activity.TitleActivity;
import com.welderel.pressmatrix.android.util.DownloadManager;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

/**
 * Downloads a cover or icon image to folder + id + ".png", stored scrambled so that
 * BitmapLoader and BitmapWorkerTask read it through EncryptionInputStream. Queued as a high
 * priority download; a grid cell waiting for the cover gets it decoded once it is on disk.
 */
public class DownloadEditionCoverTask extends AsyncTask<Void, Void, Boolean> implements IDownloadTask {

    private static final String LOG_TAG = DownloadEditionCoverTask.class.getSimpleName();

    private final String mUrl;
    private final String mId;
    private final String mFolder;
    private TitleActivity.ImageAdapter.ViewHolder mViewHolder;
    private BitmapWorkerTask mBitmapWorkerTask;

    public DownloadEditionCoverTask(String url, String id, String folder) {
        mUrl = url;
        mId = id;
        mFolder = folder;
    }

    public void setViewHolder(TitleActivity.ImageAdapter.ViewHolder viewHolder) {
        mViewHolder = viewHolder;
    }

    public void setBitmapWorkerTask(BitmapWorkerTask bitmapWorkerTask) {
        mBitmapWorkerTask = bitmapWorkerTask;
    }

    private String getCoverPath() {
        return FileHelper.getFullPath(mFolder + mId + ".png");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        final File cover = new File(getCoverPath());
        try {
            FileHelper.createDirectory(FileHelper.getFullPath(mFolder));
            FileHelper.copyAndClose(new URL(mUrl).openStream(), new FileOutputStream(cover), true);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "::doInBackground:: " + mUrl + ": " + e.getMessage(), e);
            // A partial file would count as a downloaded cover.
            cover.delete();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The cell may have been recycled for another edition meanwhile.
        if (result && mViewHolder != null && mViewHolder.mId == getDownloadId()) {
            mViewHolder.mProgressCircle.setVisibility(View.INVISIBLE);
            mViewHolder.mCoverDownloaded = true;
            if (mBitmapWorkerTask != null && mBitmapWorkerTask.getStatus() == Status.PENDING) {
                mBitmapWorkerTask.execute(getCoverPath());
            }
        }
        DownloadManager.getInstance().downloadFinished(this);
    }

    @Override
    protected void onCancelled() {
        DownloadManager.getInstance().downloadFinished(this);
    }

    @Override
    public void startDownload() {
        if (getStatus() == Status.PENDING) {
            execute();
        }
    }

    @Override
    public boolean stopDownload() {
        return getStatus() == Status.RUNNING && cancel(true);
    }

    @Override
    public long getDownloadId() {
        return Long.valueOf(mId);
    }
}
