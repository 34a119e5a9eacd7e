/*
 * Shows one image full-screen in a zoomable view, with close, bookmark and share actions. onCreate
 * copies the intent extras into fields and then loads the bitmap. For a clipping source it loads
 * synchronously, either from a decrypted resource file or as a rectangle cut from the decrypted
 * page bitmap. For a remote source an AsyncTask downloads it from the resource URL while a UI
 * blocker is shown. onCreate then fills the caption from the image-details cursor, hides toolbar
 * buttons according to branding flags and starts a timed analytics event, which onStop ends.
 * Adding or removing a bookmark sets mNotifyData, which close and back turn into
 * Constants.RESULT_NOTIFY_DATA for the calling activity.
 */
package com.welderel.pressmatrix.android.reader.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.welderel.pressmatrix.android.BaseActivity;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.entity.internal.Bookmark;
import com.welderel.pressmatrix.android.reader.view.ImageZoomView;
import com.welderel.pressmatrix.android.shop.activity.SpecialSharingActivity;
import com.welderel.pressmatrix.android.task.AddBookmarkTask;
import com.welderel.pressmatrix.android.util.BitmapLoader;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.FlurryHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 *  Activity to display an image in larger view.
 */
public class ImageActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = ImageActivity.class
            .getSimpleName();

    /**
     * initIntentExtras reads these keys into fields, except INTENT_KEY_EDITION_TITLE and
     * INTENT_KEY_PAGE_NUMBER, which logFlurryEvent reads straight from the intent.
     */
    public static final String INTENT_KEY_EDITION_TITLE = "extra_edition_title";
    public static final String INTENT_KEY_EMAG_ID = "extra_emag_id";
    public static final String INTENT_KEY_PAGE_ID = "extra_page_id";
    public static final String INTENT_KEY_CURRENT_PAGE_NUMBER = "extra_current_page_number";
    public static final String INTENT_KEY_SMALL_PAGE_IMAGE_PATH = "extra_small_page_image_path";
    public static final String INTENT_KEY_SOURCE_TYPE = "extra_source_type";
    public static final String INTENT_KEY_RESOURCE_PATH = "extra_resource_path";
    public static final String INTENT_KEY_PAGE_NUMBER = "extra_page_number";
    public static final String INTENT_KEY_RESOURCE_ID = "extra_resource_id";
    public static final String INTENT_KEY_PAGE_BITMAP_URI = "extra_page_bitmap_uri";
    public static final String INTENT_KEY_PAGE_ZONE = "extra_page_zone";

    private long mEmagId;
    private long mPageId;
    private String mResourcePath;
    /**
     * For a clipping this is a local path passed to the decrypting loader; for a remote source it
     * is a URL string opened with java.net.URL. onClickBookmark clears it for clippings before a
     * bookmark is built.
     */
    private String mResPath;
    private long mResourceId;
    private int mCurrentPageNumber;
    private String mPageImagePath;
    private String mPageBitmapUri;
    private int mSourceType;
    /**
     * Read as x, y, width, height for Bitmap.createBitmap, and only when a clipping has no
     * resource path.
     */
    int[] mPageZone;

    private Button mCloseButton;
    private Button mBookmarkButton;
    private Button mSharingButton;
    private ImageZoomView mImageView;
    private Bitmap mBitmap;
    /**
     * Becomes true once a bookmark is added or removed here, so the result code tells the caller
     * that bookmark data changed.
     */
    private boolean mNotifyData = false;

    private final DisplayMetrics mDisplayMetrics = null;

    private final float[] mMatrixValues = new float[Constants.MATRIX_SIZE];

    private final Matrix mMatrix = new Matrix();

    private final float mScale = 1.0f;
    private final float mOriginalScale = 1.0f;

    private final int mBitmapHeight = 0;
    private final int mBitmapWidth = 0;
    private final boolean mDragAllowed = false;

    private float mStartX;
    private float mStartY;

    private float mInitialTranslateLeft;
    private float mInitialTranslateTop;
    private float mInitialTranslateRight;
    private float mInitialTranslateBottom;

    private int mStatusBarOffset;
    private int mFooterOffset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        // Must run before the bookmark check and the bitmap load, because both read the fields it
        // fills.
        initIntentExtras(getIntent().getExtras());

        // Set up Views
        mCloseButton = (Button) findViewById(R.id.activity_image_close_button);
        mBookmarkButton = (Button) findViewById(R.id.activity_image_bookmark_button);
        mSharingButton = (Button) findViewById(R.id.sharing_button);

      //check for existence of bookmark
        if (PressMatrixApplication.getDatabaseAdapter().isResourceBookmarked(mEmagId, mResourceId)) {
            mBookmarkButton.setSelected(true);
        }
        mImageView = (ImageZoomView) findViewById(R.id.activity_image_image_view);
        mImageView.setImageFillParent(false);

        // Load Bitmap
        try {
            // page source: decrypted resource or a zone of the page bitmap
            if (mSourceType == Constants.SOURCE_TYPE_CLIPPING) {
                if (mResPath != null) {
                    mBitmap = BitmapLoader.getDecryptedBitmap(mResPath);
                } else {
                    // Cuts the zone out of the full page bitmap: for example, zone {100, 200, 300,
                    // 400} gives a 300 x 400 bitmap whose top-left corner is at (100, 200) on the
                    // page.
                    mBitmap = Bitmap.createBitmap(BitmapLoader.getDecryptedBitmapDoubleTry(mPageBitmapUri), 
                            mPageZone[0], mPageZone[1], mPageZone[2], mPageZone[3]);
                }

                // The clipping path has finished loading by this point, so the blocker is
                // dismissed here; the remote path dismisses it in onPostExecute instead.
                PressMatrixApplication.dismissUiBlocker();

            // image source: loaded from the resource URL
            } else if (mSourceType == Constants.SOURCE_TYPE_REMOTE) {

                // doInBackground writes mBitmap off the main thread, and onPostExecute reads it on
                // the main thread after doInBackground returns.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {

                        PressMatrixApplication
                                .setUpUiBlocker(ImageActivity.this);
                        PressMatrixApplication.showUiBlocker(true);

                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {

                        InputStream is = null;
                        try {
                            // With no path nothing is downloaded, mBitmap stays null and
                            // onPostExecute closes the activity.
                            if (mResPath != null) {
                                is = (InputStream) new URL(mResPath)
                                .getContent();
                                // decodeStream returns null for data it cannot decode, which also
                                // ends in the activity being closed.
                                mBitmap = BitmapFactory.decodeStream(is);
                            }

                        } catch (MalformedURLException e) {
                            Log.e(LOG_TAG, e.getMessage(), e);

                        } catch (IOException e) {
                            Log.e(LOG_TAG, e.getMessage(), e);
                        } catch (java.lang.OutOfMemoryError e){
                            Log.e(LOG_TAG, e.getMessage(), e);      
                            ImageActivity.this.finish();
                        } finally {
                            // The stream is closed whether decoding succeeded, threw or was
                            // skipped.
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    Log.e(LOG_TAG, e.getMessage(), e);
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {

                        // A null bitmap here covers every failure in doInBackground, so the
                        // activity closes instead of showing an empty view.
                        if (mBitmap != null) {
                            mImageView.setImageBitmap(mBitmap);
                        } else {
                            ImageActivity.this.finish();
                        }

                        PressMatrixApplication.dismissUiBlocker();

                        super.onPostExecute(result);
                    }

                }.execute();
            }
        } catch (java.lang.OutOfMemoryError e) {
            Log.e(LOG_TAG, "OOME", e);
            finish();
        }

        // For clippings the bitmap is ready at this point; for remote images the task has only
        // been started, so this usually does nothing and onPostExecute sets the image later.
        if (mBitmap != null) {
            mImageView.setImageBitmap(mBitmap);
        }

        // Set the description
        Cursor cursorImageDetails = null;
        try {
            cursorImageDetails = PressMatrixApplication.getDatabaseAdapter().getImageDetails(mResourceId);
            // An empty cursor makes moveToFirst return false, so the caption keeps its layout
            // default.
            if (cursorImageDetails != null && cursorImageDetails.moveToFirst()) {
                TextView imageTitle = (TextView) findViewById(R.id.activity_image_title);
                String description = cursorImageDetails.getString(cursorImageDetails.getColumnIndex("description"));
                // The literal text "null" is treated like a missing value, so it is never shown.
                if (description == null || description.equals("null")){
                    description = "";
                }
                imageTitle.setText(description);
            } 
        } finally {
            if(cursorImageDetails != null){
                cursorImageDetails.close();
            }
        }

        checkBrandingSettingsOfToolbarButtons();
        logFlurryEvent();
    }

    private void initIntentExtras(Bundle extras) {

        // With no extras every field keeps its default (0 or null).
        if (extras != null) {
            mEmagId = extras.getLong(INTENT_KEY_EMAG_ID);
            mPageId = extras.getLong(INTENT_KEY_PAGE_ID);
            mCurrentPageNumber = extras.getInt(INTENT_KEY_CURRENT_PAGE_NUMBER);
            mPageImagePath = extras.getString(INTENT_KEY_SMALL_PAGE_IMAGE_PATH);
            mSourceType = extras.getInt(INTENT_KEY_SOURCE_TYPE);
            mResPath = extras.getString(INTENT_KEY_RESOURCE_PATH);
            mResourceId = extras.getLong(INTENT_KEY_RESOURCE_ID);
            mPageBitmapUri = extras.getString(INTENT_KEY_PAGE_BITMAP_URI);
            mPageZone = extras.getIntArray(INTENT_KEY_PAGE_ZONE);
        }
    }

    private void logFlurryEvent() {
        String titleName = getIntent().getStringExtra(
                INTENT_KEY_EDITION_TITLE);
        // The edition id is read from its own extra with a default of -1; it is not taken from
        // mEmagId.
        long emagId = getIntent().getLongExtra(
                "com.welderel.android.pressmatrix.DOCUMENT_ID", -1);

        HashMap<String, String> flurryParams = new HashMap<>();
        flurryParams.put("editionId", FlurryHelper
                .concatenateValueParams(getString(R.string.app_name),
                        titleName, emagId));
        flurryParams.put("pageNumber", FlurryHelper
                .concatenateValueParams(getString(R.string.app_name),
                        titleName, emagId, "Seite "
                        + getIntent().getIntExtra(INTENT_KEY_PAGE_NUMBER, -1)));
        flurryParams.put("resourceId",
                String.valueOf(mResourceId));
        // The true flag makes this a timed event, which onStop ends under the same event name.
        FlurryHelper.logEvent("reader_open_image",
                FlurryHelper.collectParams(flurryParams), true);
    }

    /**
     * check the branding settings of the toolbar buttons and set the visibility
     * of these buttons
     */
    private void checkBrandingSettingsOfToolbarButtons() {

        // Each branding flag hides its button independently; a button with no flag set stays
        // visible.
        if (PressMatrixApplication.getBooleanValue("disable_sharing")) {
            mSharingButton.setVisibility(View.GONE);
        }

        if (PressMatrixApplication.getBooleanValue("disable_bookmarks")) {
            mBookmarkButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        // The name must match the one used in logFlurryEvent, or the timed event is never closed.
        FlurryAgent.endTimedEvent("reader_open_image");
        super.onStop();
    }


    public void onClickClose(View view) {
        // RESULT_NOTIFY_DATA when bookmarks changed during this visit, otherwise RESULT_OK.
        setResult(mNotifyData ? Constants.RESULT_NOTIFY_DATA
                : RESULT_OK);
        finish();
    }

    public void onClickBookmark(View view) {

        // check if bookmark already exists
        if (!PressMatrixApplication.getDatabaseAdapter()
                .isResourceBookmarked(mEmagId, mResourceId)) {

            // no bookmark exists
            PressMatrixApplication.setUpUiBlocker(this);
            PressMatrixApplication.showUiBlocker(false);

            switch (mSourceType) {
            case Constants.SOURCE_TYPE_CLIPPING:
                // A clipping bookmark is built with a null path; the bitmap is still handed to
                // AddBookmarkTask. The cleared path stays null for the rest of the activity.
                mResPath = null;
                break;

            // A remote image keeps its URL as the bookmark path.
            case Constants.SOURCE_TYPE_REMOTE:

                break;
            }
            addBookmark();

        } else {
            PressMatrixApplication.getDatabaseAdapter()
            .deleteResourceBookmark(mEmagId, mResourceId);
            // The button is deselected right away, whatever the delete returned.
            mBookmarkButton.setSelected(false);
            mNotifyData = true;
        }
    }

    /**
     * add new bookmark
     */
    private void addBookmark() {

        // construct new bookmark object
        final Bookmark bookmark = new Bookmark(mEmagId, mResourceId, mResPath,
                Constants.RESOURCE_TYPE_JPEG, mSourceType, mPageId);

        // add bookmark to db
        new AddBookmarkTask(bookmark, mBitmap, new AddBookmarkTask.Callback() {

            @Override
            public void bookmarkAddingFinished(boolean success) {

                // On failure the button ends up deselected and mNotifyData is left unchanged.
                if (success) {
                    Toast.makeText(getBaseContext(), R.string.toast_bookmarks_added, Toast.LENGTH_SHORT)
                    .show();
                    mNotifyData = true;
                }

                mBookmarkButton.setSelected(success);
            }
        }).execute();
    }

    public void onClickSharing(View view) {
        // Sharing sends the small page image path and the current page number, not the displayed
        // bitmap.
        Intent sharingIntent = new Intent(ImageActivity.this, SpecialSharingActivity.class);
        sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID, mEmagId);
        sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_PAGE_INDEX, mCurrentPageNumber);
        sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_CONTENT_TYPE, "contenttype_image");
        sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_IMAGE_PATH, mPageImagePath);
        startActivity(sharingIntent);
        FlurryHelper.logEvent("kiosk_show_social_media", FlurryHelper.collectParams());
    }

    @Override
    public void onBackPressed() {
        // Returns the same result as the close button before the default back handling finishes
        // the activity.
        setResult(mNotifyData ? Constants.RESULT_NOTIFY_DATA
                : RESULT_OK);
        super.onBackPressed();
    }
}
