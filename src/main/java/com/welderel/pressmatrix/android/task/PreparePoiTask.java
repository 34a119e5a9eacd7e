package com.welderel.pressmatrix.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.DownloadManager;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.android.util.io.ZipHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads the POI package (a zip holding the folder poi/ with poi.sqlite3 and its pictures) and
 * unpacks it into the content folder, so that the data lands in {@link Constants#POI_FOLDER}.
 * Queued by ParseProfileTask as the low priority download -1. The outcome is stored as the status
 * of the POI row: -1 makes the next profile load queue the package again. Where it gives up, the stored
 * profile hash is dropped too, so that the next profile load gets a full answer to parse.
 */
public class PreparePoiTask extends AsyncTask<Void, Void, Integer> implements IDownloadTask {

    private static final String LOG_TAG = PreparePoiTask.class.getSimpleName();

    public static final int FAIL = 0;
    public static final int SUCCESS = 1;

    public static final int STATUS_FAILED = -1;
    public static final int STATUS_PREPARED = 1;

    /** Attempts in one session before the package is left to the next profile load */
    private static final int MAX_RETRIES = 3;

    private static final long DOWNLOAD_ID = -1;

    private final String mUri;

    private int mRetries;

    /**
     * @param uri URL of the POI zip
     * @param retries The amount of retries that have already been made.
     */
    public PreparePoiTask(String uri, int retries) {
        mUri = uri;
        mRetries = retries;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        File zip = new File(FileHelper.getFullPath("downloads/"), Constants.POI_ZIP_FILENAME);
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            FileHelper.createDirectory(FileHelper.getFullPath("downloads/"));
            conn = (HttpURLConnection) new URL(mUri).openConnection();
            conn.setConnectTimeout(10000);
            in = conn.getInputStream();
            out = new FileOutputStream(zip);
            byte[] data = new byte[1024];
            int count;
            while ((count = in.read(data)) > 0) {
                if (isCancelled()) {
                    return FAIL;
                }
                out.write(data, 0, count);
            }
            out.close();
            out = null;

            FileHelper.deleteDirectory(new File(FileHelper.getFullPath(Constants.POI_FOLDER)), true);
            String contentFolder = FileHelper.getFullPath(Constants.CONTENT_FOLDER);
            ZipFile zipFile = new ZipFile(zip);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipHelper.uncompressEntry(zipFile, entries.nextElement(), contentFolder);
            }
            zipFile.close();
            return SUCCESS;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Preparing the POI package failed", e);
            return FAIL;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "IOException", e);
            }
            if (conn != null) {
                conn.disconnect();
            }
            zip.delete();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == SUCCESS) {
            PressMatrixApplication.getDatabaseAdapter().updatePoiStatus(STATUS_PREPARED);
        } else {
            PressMatrixApplication.getDatabaseAdapter().updatePoiStatus(STATUS_FAILED);
            if (++mRetries < MAX_RETRIES) { // Try again
                DownloadManager.getInstance().reAddLowPrioDownload(DOWNLOAD_ID, new PreparePoiTask(mUri, mRetries));
            } else {
                PressMatrixApplication.getPreferences().remove(ParseProfileTask.SERVER_VERSION_HASH);
            }
        }
        DownloadManager.getInstance().downloadFinished(this);
    }

    @Override
    protected void onCancelled() {
        // Not prepared: the next profile load queues the package again
        PressMatrixApplication.getDatabaseAdapter().updatePoiStatus(STATUS_FAILED);
        PressMatrixApplication.getPreferences().remove(ParseProfileTask.SERVER_VERSION_HASH);
    }

    @Override
    public void startDownload() {
        if (getStatus() == Status.PENDING) {
            execute();
        }
    }

    @Override
    public boolean stopDownload() {
        boolean running = getStatus() == Status.RUNNING;
        cancel(false);
        return running;
    }

    @Override
    public long getDownloadId() {
        return DOWNLOAD_ID;
    }
}
