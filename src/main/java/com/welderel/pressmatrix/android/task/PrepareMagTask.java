package com.welderel.pressmatrix.android.task;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.DatabaseAdapter;
import com.welderel.pressmatrix.android.util.BroadcastHelper;
import com.welderel.pressmatrix.android.util.DownloadManager;
import com.welderel.pressmatrix.android.util.FlurryHelper;
import com.welderel.pressmatrix.android.util.SharedPreferencesHelper;
import com.welderel.pressmatrix.android.util.TimeKeeper;
import com.welderel.pressmatrix.android.util.io.EncryptionHelper;
import com.welderel.pressmatrix.android.util.io.EncryptionInputStream;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.android.util.io.ZipHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Task that handles downloading and uncompression of an Emag.
 */
public class PrepareMagTask extends AsyncTask<Object, PrepareMagTask.DownloadValues, Integer> implements IDownloadTask, ParseArchiveUrlTask.Callback, SearchIndexingTask.Callback {

    private static final String LOG_TAG = PrepareMagTask.class.getSimpleName();

    public static final int FAIL = 0;
    public static final int SUCCESS = 1;
    public static final int CANCELED = 2;
    public static final int AUTHENTICATION = 3;

    /** Edition is waiting in prepare queue */
    public static final int PREPERATION_STATUS_WAITING = 1;
    /** Edition is being prepared, authenticating */
    public static final int PREPERATION_STATUS_CONNECTING = 2;
    /** Editions files are downloading*/
    public static final int PREPERATION_STATUS_DOWNLOADING = 3;
    /** Zip file is extracting */
    public static final int PREPERATION_STATUS_EXTRACTING = 4;

    private static final int ERROR_CODE_AUTH_FAILED = 4;
    private static final int ERROR_CODE_EXTRACTION_FAILED = 1;
    private static final int ERROR_CODE_IMAGES_CROPPING_FAILED = 2;
    private static final int ERROR_CODE_PAGES_SCALING_FAILED = 3;
    private static final int ERROR_CODE_DOWNLOAD_FAILED = 0;

    /** Used for resizing page thumbnails */
    public static final int PREFERRED_PAGETUMBNAIL_SIZE = 225;

    private static final Map<Long, Integer> mProgressStatusMap = Collections.synchronizedMap(new HashMap<Long, Integer>());
    private static final Map<Long, DownloadValues> mProgressValuesMap = Collections.synchronizedMap(new HashMap<Long, PrepareMagTask.DownloadValues>());

    private static final DecimalFormat mProgressTwoDigitsFormat = new DecimalFormat(
            "#0.0");

    private static final SimpleDateFormat mRemainingTimeFormat = new SimpleDateFormat(
            "mm:ss");

    /**
     * The ID of the edition
     * this task should download.
     */
    private final long mId;

    /**
     * Is this task downloading an Emag
     * or a preview version?
     */
    private final boolean mIsPreviewEmag;

    private boolean mEmagWasPurchased = false;

    private File mDownloadedFile;

    private final DownloadManager mDownloadManager;

    private int mRetries = 0;

    private int mErrorCode = -1;

    /**
     * A queue of {@link SearchIndexingTask}s shared by all tasks.
     * Each {@link PrepareMagTask} creates a
     * new index task when the Emag package files are successfully prepared
     * and adds it to this queue.
     */
    private static final LinkedList<SearchIndexingTask> mSearchIndexingQueue = new LinkedList<SearchIndexingTask>();

    public Context mContext;

    /**
     * The URI to the zip file.
     * NOTE: This field is not final because we may use it as the (auth) URI at construction,
     *       but then set it to be the actual URL to the zip file after request with the
     *       auth-URI has been made.
     */
    private String mUri;

    /**
     * Time of start download.
     */
    private long mStartTime = System.currentTimeMillis();

    private int mLastPercentUiUpdate = 0;

    /**
     * If this field is true {@link #doInBackground(Object...)} will schedule this
     * task for a retry with an actual URL in {@link #onResponse(int, String)}
     * after which it sets this field to be false.
     */
    private volatile boolean mIsAuthUri;

    /**
     * Constructs a new <code>PrepareMagTask</code>.
     * @param isPreviewEmag Should a preview version of this month's Emag be downloaded?
     * @param uri The IDs  /auth URI of the zip file.
     * @param id The ID of the edition to download.
     * @param isAuthUri If the given uri is an auth uri. This will force this task to be rescheduled with an actual URL later.
     */
    public PrepareMagTask(boolean isPreviewEmag, String uri, long id, boolean isAuthUri) {
        mContext = PressMatrixApplication.getApplicationInstance().getApplicationContext();
        mIsPreviewEmag = isPreviewEmag;
        mId = id;
        mUri = uri;
        Log.d("DEBUG", ":: PrepareMagTask :: " + mUri);
        mIsAuthUri = isAuthUri;
        mProgressStatusMap.put(mId, PREPERATION_STATUS_WAITING);
        BroadcastHelper.publishDownloadProgress(mId, false);

        if (PressMatrixApplication.getDatabaseAdapter().getEmag(mId).purchased.equalsIgnoreCase("Yes")) {
            mEmagWasPurchased = true;
        } else if (!mIsPreviewEmag) {
            PressMatrixApplication.getDatabaseAdapter().setEmagPurchased(mId, true);
        }

        mDownloadManager = DownloadManager.getInstance();
    }

    /**
     * Reconstructor
     * @param isPreviewEmag Was this task preparing a preview version of this month's Emag?
     * @param uri See {@link #PrepareMagTask(boolean, String, long, boolean)}
     * @param id The ID of the edition to prepare.
     * @param previousDownloadedFile The package file previously downloaded by this task.
     * @param wasPurchased Was the emag purchased?
     * @param retries The amount of retries that have already been made.
     */
    private PrepareMagTask(boolean isPreviewEmag, String uri, long id, File previousDownloadedFile, boolean wasPurchased, int retries) {
        this(isPreviewEmag, uri, id, false);
        mDownloadedFile = previousDownloadedFile;
        mEmagWasPurchased = wasPurchased;
        mRetries = retries;
    }

    @Override
    protected void onPreExecute() {
        mProgressStatusMap.put(mId, PREPERATION_STATUS_CONNECTING);
        mProgressValuesMap.put(mId, new DownloadValues(1, 1000));
        BroadcastHelper.publishDownloadProgress(mId, false);
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Object... params) {

        Integer result = FAIL; // Set to CANCELED to trigger the cleanup in finally
        HttpsURLConnection conn = null;
        FileOutputStream out = null;
        InputStream in = null;

        if (!mIsAuthUri) { // Download the package
            HashMap<String, String> editionDownloadParams = new HashMap<String, String>();
            editionDownloadParams.put("editionId", getFlurryEditionIdValue());
            FlurryHelper.logEvent(
                (mIsPreviewEmag ? "preview_download" : "edition_download"),
                FlurryHelper.collectParams(editionDownloadParams), true);
            try {
                if (FileHelper.ensureSdcardAccess()) {
                    try {
                        if (mRetries > 0) {
                            Thread.sleep(1000);
                        }
                        long startTime = System.currentTimeMillis();
                        while (!PressMatrixApplication.isNetworkAvailable() && (10000 + startTime > System.currentTimeMillis())) {
                            if (isCancelled()) {
                                HashMap<String, String> cancelParams = new HashMap<String, String>();
                                cancelParams.put("editionId", getFlurryEditionIdValue());
                                cancelParams.put("bytes", String.valueOf(mDownloadedFile == null ? 0 : FileHelper.getFileLength(mDownloadedFile.getPath())));
                                FlurryHelper.logEvent("edition_download_cancel",
                                        FlurryHelper.collectParams(cancelParams));
                                result = CANCELED;
                                return result;
                            }
                            Thread.sleep(1000);
                        }
                        FileHelper.createDirectory(FileHelper.getFullPath("downloads/"));
                        String zipName = (mIsPreviewEmag ? "preview_" + mId + ".zip" : mId + ".zip");
                        if (mDownloadedFile == null) { // Initialize only if not already initialized in constructor
                            mDownloadedFile = new File(FileHelper.getFullPath("downloads/"), zipName);
                        }
                        URL url = new URL(mUri);
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setConnectTimeout(10000);
                        conn.connect();
                        int fileLength = conn.getContentLength();
                        int offset = (int) FileHelper.getFileLength(mDownloadedFile.getPath());
                        if (offset != fileLength) {
                            if (mRetries > 0 && offset > 0 && fileLength > offset) {
                                conn.disconnect();
                                conn = (HttpsURLConnection) new URL(mUri).openConnection();
                                conn.setRequestProperty("Range", "bytes=" + offset + "-");
                                conn.setConnectTimeout(10000);
                                conn.connect();
                                out = new FileOutputStream(mDownloadedFile, true);
                            } else {
                                out = new FileOutputStream(mDownloadedFile);
                            }
                            in = conn.getInputStream();
                            byte[] data = new byte[1024];
                            int count;
                            // Start keep track of time.
                            mStartTime = System.currentTimeMillis();
                            int total = offset;
                            mProgressStatusMap.put(mId, PREPERATION_STATUS_DOWNLOADING);
                            while ((count = in.read(data)) > 0) {
                                if (isCancelled()) {
                                    HashMap<String, String> cancelParams = new HashMap<String, String>();
                                    cancelParams.put("editionId", getFlurryEditionIdValue());
                                    cancelParams.put("bytes",
                                            String.valueOf(FileHelper.getFileLength(mDownloadedFile.getPath())));
                                    FlurryHelper.logEvent("edition_download_cancel",
                                            FlurryHelper.collectParams(cancelParams));
                                    result = CANCELED;
                                    return result;
                                }
                                out.write(data, 0, count);
                                total += count;
                                DownloadValues downloadValues = new DownloadValues(
                                        total, fileLength);
                                    if (downloadValues.mDownloadPercent > mLastPercentUiUpdate) {
                                        mProgressValuesMap.put(mId, downloadValues);
                                        BroadcastHelper.publishDownloadProgress(mId, false);
                                        mLastPercentUiUpdate = downloadValues.mDownloadPercent;
                                    }
                            }
                            FlurryAgent.endTimedEvent(
                                    mIsPreviewEmag ? "preview_download" : "edition_download");
                        }
                    } catch (Exception e) {
                        mErrorCode = ERROR_CODE_DOWNLOAD_FAILED;
                        // Publish UI update
                        BroadcastHelper.updateUI();
                        return FAIL;
                    }

                    // File is downloaded, UI indicates extraction progress from here:
                    mProgressStatusMap.put(mId, PREPERATION_STATUS_EXTRACTING);
                    BroadcastHelper.publishDownloadProgress(mId, false);

                    // Extract the contents (IMAGES and DB!!):
                    TimeKeeper timeKeeper = new TimeKeeper();
                    timeKeeper.startTimeKeeping("Decompressing");

                    String unzipFolder;
                    ZipFile zipFile = null;
                    try {
                        if (!mIsPreviewEmag) { // Preparation of previews is not tracked
                            HashMap<String, String> prepareParams = new HashMap<String, String>();
                            prepareParams.put("editionId", getFlurryEditionIdValue());
                            FlurryHelper.logEvent("edition_prepare",
                                    FlurryHelper.collectParams(prepareParams));
                        }
                        unzipFolder = FileHelper.getFullPath("content/" + (mIsPreviewEmag ? "preview/" : "") + mId);
                        Log.d("DEBUG", ":: doInBackground :: " + mDownloadedFile.getAbsolutePath());
                        zipFile = new ZipFile(mDownloadedFile);
                        Enumeration<?> allFiles = zipFile.entries();
                        while (allFiles.hasMoreElements()) {
                            if (isCancelled()) {
                                zipFile.close();
                                prepareCancled();
                                result = CANCELED;
                                return result;
                            }
                            ZipEntry currentEntry = (ZipEntry) allFiles.nextElement();
                            ZipHelper.uncompressEntry(zipFile, currentEntry, unzipFolder);
                        }
                        zipFile.close();
                    } catch (ZipException ze) {
                        Log.e(LOG_TAG, "Unzip failed. Corrupt zip file?", ze);
                        mErrorCode = ERROR_CODE_EXTRACTION_FAILED;
                        return FAIL;
                    } catch (ClientProtocolException cpe) {
                        Log.e(LOG_TAG, "ClientProtocolException", cpe);
                        mErrorCode = ERROR_CODE_EXTRACTION_FAILED;
                        return FAIL;
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "IOException", e);
                        mErrorCode = ERROR_CODE_EXTRACTION_FAILED;
                        return FAIL;
                    } finally {
                        try {
                            if (zipFile != null) {
                                zipFile.close();
                            }
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "IOException", e);
                        }
                    }

                    unzipFolder = FileHelper.getFullPath("content/" + (mIsPreviewEmag ? "preview/" : "") + mId);
                    timeKeeper.stopTimeKeeping();

                    // NOTE: Do not move this call anywhere above the extraction phase!
                    String dbFile = unzipFolder + "emag.db";
                    SQLiteDatabase db = PressMatrixApplication.getDatabaseAdapter().open(DatabaseAdapter.OPEN_PREPARE, dbFile);

                    decryptWidgets(unzipFolder, db);

                    // Generate scaled pictures
                    timeKeeper.startTimeKeeping("GenerateScaledPages");
                    try {
                        int generationResult = generateScaledPagesImages(unzipFolder, db);
                        if (generationResult == CANCELED) {
                            prepareCancled();
                            db.close();
                            result = CANCELED;
                            return result;
                        }
                        HashMap<String, String> editionPrepareParams = new HashMap<String, String>();
                        editionPrepareParams.put("editionId", getFlurryEditionIdValue());
                        FlurryHelper.logEvent("edition_prepare_complete",
                                FlurryHelper.collectParams(editionPrepareParams));
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Generating scaled pages failed", e);
                        mErrorCode = ERROR_CODE_PAGES_SCALING_FAILED;
                        db.close();
                        return FAIL;
                    }

                    timeKeeper.stopTimeKeeping();

                    // Handle preview
                    handlePreview();

                    // Indicate search
                    indicateSearch(unzipFolder);

                    db.close();

                }
                result = SUCCESS;
                return result;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IOException", e);
                }
                if (result == CANCELED) {
                    cancelCleanup();
                }
            }
        } else { // Parse the auth URI
            new ParseArchiveUrlTask(this, 0).execute(mUri);
            result = AUTHENTICATION;
            // Wait until onResponse has resolved the auth URI
            while (mIsAuthUri) {
                if (isCancelled()) {
                    cancelCleanup();
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Handles deletion of existing preview packages.
     */
    private void handlePreview() {
        if (mIsPreviewEmag) { // Delete old preview version
            PressMatrixApplication.getDatabaseAdapter().setLastOpenedPage(mId, 0);
            deleteOldPreviewIfExists();
        } else { // Delete newly downloaded Emags preview version
            deletePreviewVersionIfExists();
        }
    }

    /**
     * Delete the preview version of this Emag (if it exists).
     */
    private void deletePreviewVersionIfExists() {
        String path = FileHelper.getFullPath("content/preview/" + mId);
        if (FileHelper.exists(path) == -1) {
            SearchResultDatabaseHelper searchResultDbHelper = new SearchResultDatabaseHelper(mContext);
            searchResultDbHelper.deleteRowsOfEmag(mId);
            FileHelper.deleteDirectory(new File(path), true);
            PressMatrixApplication.getPreferences().remove("old_preview_emag_id");
        }
    }

    /**
     * Delete the previously downloaded preview Emag (if exists).
     */
    private void deleteOldPreviewIfExists() {
        SharedPreferencesHelper prefs = PressMatrixApplication.getPreferences();
        long oldPreviewId = prefs.getLong("old_preview_emag_id", 0L);
        String path = FileHelper.getFullPath("content/preview/" + oldPreviewId);
        if (FileHelper.exists(path) == -1) {
            FileHelper.deleteDirectory(new File(path), true);
            SearchResultDatabaseHelper searchResultDbHelper = new SearchResultDatabaseHelper(mContext);
            searchResultDbHelper.deleteRowsOfEmag(oldPreviewId);
        }
        prefs.putLong("old_preview_emag_id", mId);
    }

    /**
     * Set the edition to be indexed for search.
     * @param unzipFolder
     */
    private void indicateSearch(String unzipFolder) {
        SharedPreferencesHelper prefs = PressMatrixApplication.getPreferences();
        prefs.putLong((mIsPreviewEmag ? "preview_needs_search_indication" : "emag_needs_search_indication") + mId, mId);
        mSearchIndexingQueue.add(new SearchIndexingTask(mId, unzipFolder, mIsPreviewEmag, this));
        // Execute if we have nothing executing
        executeRemainingSearchIndexingTasks();
    }

    @Override
    public void onResponse(int result, String message) {
        if (message != null) {
            mUri = message;
        } else {
            mErrorCode = ERROR_CODE_AUTH_FAILED;
        }
        mIsAuthUri = false;
    }

    /**
     * Records preparation cancel event in Flurry Analytics.
     */
    private void prepareCancled() {
        HashMap<String, String> prepareCancledParams = new HashMap<String, String>();
        prepareCancledParams.put("editionId", getFlurryEditionIdValue());
        FlurryHelper.logEvent("edition_prepare_cancel",
                FlurryHelper.collectParams(prepareCancledParams));
    }

	/**
	 * Decrypts the files of all active widgets if they are not already decrypted. Uses .decrypted for that.
	 * @param unzipFolder The base folder of the Emag content.
	 * @param db The parsed DB.
	 */
    public static void decryptWidgets(String unzipFolder, SQLiteDatabase db) {
	    Cursor c = PressMatrixApplication.getDatabaseAdapter().getAllWidgetResources(db);
	    if (c != null) {
	        while (c.moveToNext()) {
    		    final String content = c.getString(c.getColumnIndex("content"));
    		    if (content != null && !content.equals("null")) {
    		        File toBeDecryptedFile = new File(unzipFolder + content);
    		        File folder = toBeDecryptedFile.getParentFile();
                    if (folder != null && folder.exists() && !EncryptionHelper.toggleEncryptionOnFolderContent(folder)) {
                        //Encryption toggle failed!
                        continue;
                    }
                    try {
                        File decryptStatusToken = new File(folder, ".decrypted");
                        decryptStatusToken.createNewFile();
                        FileHelper.cleanUpEncryptionBackups(folder);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
    		    }
            }
	        c.close();
	    }
	}

    /**
     * This callback method is invoked when this <code>AsyncTask</code> is finished.
     *
     * @param result A result, defined by the subclass of this task.
     */
    @Override
    protected void onPostExecute(Integer result) {
        if (result == SUCCESS) { // Delete the downloaded .zip file
            File file = new File(FileHelper.getFullPath("downloads/"
                   + (mIsPreviewEmag ? "preview_" : "") + mId + ".zip"));
            FileHelper.deleteDirectory(file, true);
            mProgressStatusMap.remove(mId);
            mProgressValuesMap.remove(mId);
            BroadcastHelper.publishDownloadProgress(mId, true);
        } else if (result == AUTHENTICATION && (mErrorCode != ERROR_CODE_AUTH_FAILED || ++mRetries < 5)) { // Re-add the task as a (low prio) download
            PrepareMagTask task = new PrepareMagTask(mIsPreviewEmag, mUri, mId, mErrorCode == ERROR_CODE_AUTH_FAILED);
            task.mRetries = mRetries; // failed authentications count as attempts
            mDownloadManager.reAddLowPrioDownload(mId, task);
        } else if (result == CANCELED) {
            cancelCleanup();
        } else {
            switch (mErrorCode) { // Handle failure
            case ERROR_CODE_DOWNLOAD_FAILED :
                Log.e(LOG_TAG, mContext.getString(R.string.error_download_failed));
                break;
            case ERROR_CODE_EXTRACTION_FAILED :
                Log.e(LOG_TAG, mContext.getString(R.string.error_zip_extraction_failed));
                FileHelper.deleteFile(FileHelper.getFullPath("downloads/"
                       + (mIsPreviewEmag ? "preview_" : "") + mId + ".zip"));
                break;
            case ERROR_CODE_IMAGES_CROPPING_FAILED :
                Log.e(LOG_TAG, mContext.getString(R.string.error_images_cropping_failed));
                break;
            case ERROR_CODE_PAGES_SCALING_FAILED :
                Log.e(LOG_TAG, mContext.getString(R.string.error_scaled_pages_generation_failed));
                break;
            }
            if (++mRetries < 5) { // Try again
                FileHelper.deleteDirectory(new File(FileHelper.getFullPath("content/"
                       + (mIsPreviewEmag ? "preview/" : "") + mId)), true);
                if (mIsPreviewEmag) {
                    mDownloadManager.startPreviewDownload(new PrepareMagTask(mIsPreviewEmag, mUri, mId, mDownloadedFile, mEmagWasPurchased, mRetries));
                } else {
                    mDownloadManager.reAddLowPrioDownload(mId, new PrepareMagTask(mIsPreviewEmag, mUri, mId, mDownloadedFile, mEmagWasPurchased, mRetries));
                }
            } else { // 5 failed attempts, tell the user about it
                mProgressStatusMap.remove(mId);
                Toast.makeText(mContext, R.string.error_download_failed, Toast.LENGTH_LONG).show();
            }
        }
        mDownloadManager.downloadFinished(this);
        BroadcastHelper.publishDownloadProgress(mId, false);
    }


    /**
     * This method will execute the first task in our
     * {@link #mSearchIndexingQueue} asynchronously.
     */
    private void executeRemainingSearchIndexingTasks() {
        if (!mSearchIndexingQueue.isEmpty()) {
            SearchIndexingTask task = mSearchIndexingQueue.getFirst();
            if (task != null && task.getStatus() != Status.RUNNING) {
                task.execute();
            }
        }
    }

    /**
     * Called when a {@link SearchIndexingTask} finishes; starts the next queued one.
     */
    @Override
    public void onSearchIndexingFinished() {
        mSearchIndexingQueue.remove();
        executeRemainingSearchIndexingTasks();
    }

    /**
     * Generates scaled thumbnails of the page images
     * into the 'generated' folder of the Emag content.
     * @param folderFullPath
     * @param db
     * @return SUCCESS once a page was scaled, CANCELED if the folder was gone before (cancelled by user)
     * @throws IOException if a page could not be scaled or written
     */
    private int generateScaledPagesImages(String folderFullPath, SQLiteDatabase db)
            throws IOException {

        Log.v(LOG_TAG, "Generating scaled pages...");
        int resultCode = CANCELED;
        Bitmap bitmap;
        BitmapFactory.Options bmOptions;
        float scale = 0;
        int newImageWidth;
        int newImageHeight;

        // create the 'generated' folder holding the scaled images
        FileHelper.createDirectory(folderFullPath + "generated/");
        // Retrieve all the pages URIs
        String[] pagesUris = PressMatrixApplication.getDatabaseAdapter().getPagesUri(db, folderFullPath);
        DisplayMetrics displayMetrics = PressMatrixApplication.getDisplayMetrics();
        if (FileHelper.ensureSdcardAccess()){ // Start processing pages
            FileOutputStream out = null;
            ByteArrayOutputStream baOut = null;
            InputStream boundsIn = null;
            InputStream pageIn = null;
            for (String pageUri : pagesUris) {
                if (FileHelper.exists(folderFullPath) != -1) {
                    // Cancelled by user
                    break;
                }
                try {
                    // Pre decode to get image sizes
                    bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = true;
                    bmOptions.inSampleSize = 4;
                    boundsIn = new EncryptionInputStream(new FileInputStream(new File(pageUri)));
                    BitmapFactory.decodeStream(boundsIn, null, bmOptions);
                    scale = (float) PREFERRED_PAGETUMBNAIL_SIZE / bmOptions.outHeight;
                    newImageWidth = ((int) (bmOptions.outWidth * scale * displayMetrics.density));
                    newImageHeight = ((int) (bmOptions.outHeight * scale * displayMetrics.density));
                    // Finalize procedure
                    bmOptions.inJustDecodeBounds = false;
                    bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    pageIn = new EncryptionInputStream(new FileInputStream(pageUri));
                    bitmap = BitmapFactory.decodeStream(pageIn, null, bmOptions);
                    bitmap = Bitmap
                            .createScaledBitmap(bitmap, newImageWidth, newImageHeight, false);
                    baOut = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baOut);
                    out = new FileOutputStream(folderFullPath
                            + "generated/"
                            + pageUri.substring(pageUri.lastIndexOf("/") + 1));
                    out.write(EncryptionHelper.decryptByteArray(baOut.toByteArray()));
                    out.flush();
                    bitmap.recycle();
                    resultCode = SUCCESS;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception", e);
                    throw e;
                } finally {
                    try {
                        if (boundsIn != null) {
                            boundsIn.close();
                        }
                        if (pageIn != null) {
                            pageIn.close();
                        }
                        if (out != null && baOut != null) {
                            out.close();
                            baOut.close();
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Exception at closing stream", e);
                    }
                }
            }
        }
        return resultCode;
    }

    /**
     * Starts this task as a download.
     */
    @Override
    public void startDownload() {
        if (!getStatus().equals(Status.RUNNING)) { // If start is called twice don't start it twice
            execute(mUri, mId);
        }
    }

    /**
     * Stops this task as a download, cancels if running and removes all traces of files.
     */
    @Override
    public boolean stopDownload() {
        boolean cancelled = false;
        switch (this.getStatus()) {
            case RUNNING:
                this.cancel(false);
                cancelled = true;
                break;
            case PENDING: // onCancelled will not be called if it was never running
                this.cancel(false);
                cancelCleanup();
                break;
        }

        return cancelled;
    }

    @Override
    public long getDownloadId() {
        return mId;
    }

    /**
     * This method deletes the downloaded and unzipped files of this task.
     */
    protected void cancelCleanup() {
        if (mDownloadedFile != null && mDownloadedFile.exists()) { // Won't work if file has already been deleted, which is okay
            mDownloadedFile.delete();
        }
        File dir = new File(FileHelper.getFullPath("content/"
                + (mIsPreviewEmag ? "preview/" : "")
                + mId));
        FileHelper.deleteDirectory(dir, true);
        FileHelper.deleteFile(FileHelper.getFullPath("downloads/"
                + mId + ".zip"));
        mProgressStatusMap.remove(mId);
        mProgressValuesMap.remove(mId);
        BroadcastHelper.publishDownloadProgress(mId, true);
        if (!mEmagWasPurchased) {
            PressMatrixApplication.getDatabaseAdapter().setEmagPurchased(mId, false);
        }
        BroadcastHelper.reloadShop();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    public class DownloadValues {
        public int mDownloadPercent = 0;
        public String mDownloadRemainingText = "";

        /**
         * Construct an instance
         * of download values object and
         * fill it with values based on
         * progress and total.
         */
        private DownloadValues(int progress, int total) {
            mDownloadPercent = ((int) (1.0f * progress / total * 100));
            mDownloadRemainingText = mProgressTwoDigitsFormat.format(progress / 1e6f) + mContext.getResources().getString(R.string.download_progress_of)
                    + mProgressTwoDigitsFormat.format(total / 1e6f) + " MB"
                    + " (~" + mRemainingTimeFormat.format(new Date((total - progress) * (System.currentTimeMillis() - mStartTime)/ progress)) + ")";
        }
    }

    /**
     * Look in the progress status map for the given edition ID for
     * the progress status value (see: PREPERATION_STATUS_ constants).
     * @param emagId
     * @return -1 if not found in map.
     */
    public static int getProgressStatus(long emagId) {
        return mProgressStatusMap.containsKey(emagId) ? mProgressStatusMap.get(emagId) : -1;
    }

    /**
     * Remove an entry from the progress status map.
     * @param emagId
     * @return true if removed. False if not found in map.
     */
    public static boolean removeProgressStatus(long emagId) {
        return mProgressStatusMap.containsKey(emagId) && mProgressStatusMap.remove(emagId) != null;
    }

    public static LinkedList<SearchIndexingTask> getSearchIndexingQueue() {
        return mSearchIndexingQueue;
    }

    public static DownloadValues getDowloadValues(long emagId) {
        return mProgressValuesMap.containsKey(emagId) ? mProgressValuesMap.get(emagId) : null;
    }

    /**
     * Formats the edition ID to be used in flurry analytics.
     * @return <app name>, <Newspaper name>, <Edition id>
     */
    private String getFlurryEditionIdValue() {
        String titleName = PressMatrixApplication.getDatabaseAdapter().getEmag(mId).titleName;
        return FlurryHelper.concatenateValueParams(new Object[]{mContext.getString(R.string.app_name), titleName, mId});
    }
}
