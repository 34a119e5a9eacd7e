/*
 * Shows an emag's images in a swipeable ViewPager, one ImageFragment per page, opening at the
 * resource named in the intent. onCreate reads the extras, sets the caption, decodes a placeholder
 * bitmap, sets the bookmark button state, builds the pager adapter and opens the emag's reader
 * database. mResourceId tracks the visible image. onPageSelected updates it from the adapter and
 * then refreshes the caption and bookmark state, so the bookmark, caption and share actions apply
 * to the page on screen. A branding flag gates paging, and so does the zoom state that fragments
 * report. loadBitmap decodes an image into an ImageView on a worker task, with a placeholder shown
 * meanwhile.
 */
package com.welderel.pressmatrix.android.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welderel.pressmatrix.android.BaseFragmentActivity;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.DatabaseAdapter;
import com.welderel.pressmatrix.android.database.entity.internal.Bookmark;
import com.welderel.pressmatrix.android.reader.adapter.ImagePagerAdapter;
import com.welderel.pressmatrix.android.reader.listener.OnInteractionChangedListener;
import com.welderel.pressmatrix.android.reader.view.ImageFragment;
import com.welderel.pressmatrix.android.reader.view.ImageZoomView;
import com.welderel.pressmatrix.android.reader.view.PmxViewPager;
import com.welderel.pressmatrix.android.shop.activity.SpecialSharingActivity;
import com.welderel.pressmatrix.android.task.AddBookmarkTask;
import com.welderel.pressmatrix.android.task.AsyncDrawable;
import com.welderel.pressmatrix.android.task.BitmapWorkerTask;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.FlurryHelper;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.util.HashMap;

/**
 * Activity to display an image in larger view.
 */
public class ImageActivitySlidable extends BaseFragmentActivity implements
        ViewPager.OnPageChangeListener {

    /**
     * initIntentExtras reads the emag id, resource id and source type; the title and page number
     * are read only for the analytics event.
     */
    public static final String INTENT_KEY_EDITION_TITLE = "extra_edition_title";
    public static final String INTENT_KEY_EMAG_ID = "extra_emag_id";
    public static final String INTENT_KEY_PAGE_NUMBER = "extra_page_number";
    public static final String INTENT_KEY_RESOURCE_ID = "extra_resource_id";
    public static final String INTENT_KEY_SOURCE_TYPE = "extra_source_type";

    private PmxViewPager mPager;
    private ImagePagerAdapter mImagePagerAdapter;

    private long mEmagId;
    private long mResourceId;
    private int mSourceType;

    private Button mBookmarkButton;
    private Button mSharingButton;
    /**
     * Set after a bookmark is added or removed, so goBack and goToArticle return
     * Constants.RESULT_NOTIFY_DATA instead of RESULT_OK.
     */
    private boolean mNotifyData = false;

    private DisplayMetrics mDisplayMetrics;
    /**
     * Shown through an AsyncDrawable while a BitmapWorkerTask decodes the real image.
     */
    private Bitmap mPlaceHolderBitmap;
    private SQLiteDatabase mDb;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests hardware acceleration on API level 11 and above only.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        setContentView(R.layout.activity_image_slidable);
        // loadBitmap sizes its decode to these screen dimensions, so the metrics must be set
        // before any fragment asks for a bitmap.
        mDisplayMetrics = PressMatrixApplication.getDisplayMetrics();
        initIntentExtras(getIntent().getExtras());
        // Reads mResourceId, so it has to follow initIntentExtras.
        setImageDesciption();
        mPlaceHolderBitmap = BitmapFactory.decodeResource(PressMatrixApplication
                .getApplicationInstance().getResources(),
                R.drawable.empty_image);

        mBookmarkButton = (Button) findViewById(R.id.activity_image_bookmark_button);

        // Both branches set the state explicitly, so the button reflects the database on every
        // start.
        if (PressMatrixApplication.getDatabaseAdapter().isResourceBookmarked(
                mEmagId, mResourceId)) {
            mBookmarkButton.setSelected(true);
        } else {
            mBookmarkButton.setSelected(false);
        }

        mSharingButton = (Button) findViewById(R.id.sharing_button);

        // The flag is captured once here; the zoom listener combines it with the zoom mode each
        // time zoom changes.
        boolean swipeable = PressMatrixApplication
                .getBooleanValue("enable_swipeable_image_gallery");

        mImagePagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
                getBaseContext(), mEmagId, mResourceId);

        // Paging is allowed only while the image is zoomed out and the gallery is swipeable, so drags
        // on a zoomed image pan it instead of changing page.
        mImagePagerAdapter.setOnInteractionChangedListener(new OnInteractionChangedListener() {

            @Override
            public void onZoomChanged(OnInteractionChangedListener.ZoomMode zoomMode) {
                mPager.setPagingEnabled(swipeable && zoomMode
                        .equals(OnInteractionChangedListener.ZoomMode.ZOOMED_OUT));
            }
        });

        mPager = (PmxViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mImagePagerAdapter);
        mPager.setOnPageChangeListener(this);
        // The starting paging state comes from the flag alone; zoom changes refine it later.
        mPager.setPagingEnabled(swipeable);

        checkBrandingSettingsOfToolbarButtons();
       
        // Chooses the preview folder: for emag 42 the result of
        // FileHelper.getFullPath("content/preview/42") has "emag.db" appended directly, without
        // content/preview/ becoming content/ when isPreview is false.
        boolean isPreview = FileHelper.isEmagDownloaded(mEmagId, true);
        mDb = PressMatrixApplication.getDatabaseAdapter().open(
                DatabaseAdapter.OPEN_READER,
                FileHelper.getFullPath("content/" + ((isPreview) ? "preview/" : "") + mEmagId)
                        + "emag.db");
     
        logFlurryEvent();
    }

    private void logFlurryEvent() {
        String titleName = getIntent().getStringExtra(
                INTENT_KEY_EDITION_TITLE);

        HashMap<String, String> flurryParams = new HashMap<>();
        flurryParams.put("editionId", FlurryHelper
                .concatenateValueParams(getString(R.string.app_name),
                        titleName, mEmagId));
        flurryParams.put("pageNumber", FlurryHelper
                .concatenateValueParams(getString(R.string.app_name),
                        titleName, mEmagId, "Seite "
                        + getIntent().getIntExtra(INTENT_KEY_PAGE_NUMBER, -1)));
        flurryParams.put("resourceId",
                String.valueOf(mResourceId));
        FlurryHelper.logEvent("reader_open_image",
                FlurryHelper.collectParams(flurryParams), true);
    }

    private void initIntentExtras(Bundle extras) {

        if (extras != null) {
            mEmagId = extras.getLong(INTENT_KEY_EMAG_ID);
            mResourceId = extras.getLong(INTENT_KEY_RESOURCE_ID);
            mSourceType = extras.getInt(INTENT_KEY_SOURCE_TYPE);
        }
    }

    /**
     * check the branding settings of the toolbar buttons and set the visibility
     * of these buttons
     */
    private void checkBrandingSettingsOfToolbarButtons() {
        if (PressMatrixApplication.getBooleanValue("disable_bookmarks")) {
            mBookmarkButton.setVisibility(View.GONE);
        }
        if (PressMatrixApplication.getBooleanValue("disable_sharing")) {
            mSharingButton.setVisibility(View.GONE);
        }
        // The go-to-article button is hidden whenever the gallery is not swipeable.
        if (!PressMatrixApplication
                .getBooleanValue("enable_swipeable_image_gallery")) {
            findViewById(R.id.go_to_article).setVisibility(View.GONE);
        }
    }

    private void setImageDesciption() {
        Cursor cursorImageDetails = null;
        try {
            cursorImageDetails = PressMatrixApplication.getDatabaseAdapter().getImageDetails(mResourceId);
            if (cursorImageDetails != null && cursorImageDetails.moveToFirst()) {
                TextView imageTitle = (TextView) findViewById(R.id.activity_image_title);
                String description = cursorImageDetails.getString(cursorImageDetails.getColumnIndex("description"));
                // The literal text "null" is treated like a missing description and shown as empty
                // text.
                if (description == null || description.equals("null")) {
                    description = "";
                }
                imageTitle.setText(description);
            } 
        } finally {
            if (cursorImageDetails != null) {
                cursorImageDetails.close();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume and jumps to mResourceId, which onPageSelected keeps pointing at
        // the image last shown.
        mPager.setCurrentItem(mImagePagerAdapter
                .getItemPositionByResourceId(mResourceId));
    }

    public void goToArticle(View v) {
        Intent intent = new Intent();
        ImageFragment currentFragment = mImagePagerAdapter.getCurrentFragment();
        // Returns the current fragment's page number minus one; for example, page 5 is sent back
        // as 4.
        intent.putExtra("com.welderel.pressmatrix.android.reader.activity.ImageBoardActivity.pageNumber",
                currentFragment.mPageNumber - 1);
        setResult(mNotifyData ? Constants.RESULT_NOTIFY_DATA
                : RESULT_OK, intent);
        finish();
    }

    public void onCloseButton(View view) {
        goBack();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Both close paths share this result: RESULT_NOTIFY_DATA after a bookmark change, otherwise
     * RESULT_OK.
     */
    private void goBack() {
        setResult(mNotifyData ? Constants.RESULT_NOTIFY_DATA
                : RESULT_OK);
        finish();
    }

    public void onBookmark(View view) {
        // check if bookmark already exists
        if (!PressMatrixApplication.getDatabaseAdapter().isResourceBookmarked(
                mEmagId, mResourceId)) {

            // no bookmark exists
            PressMatrixApplication.setUpUiBlocker(this);
            PressMatrixApplication.showUiBlocker(false);

            executeAddBookmarkTask();
            // Selected immediately, before the task finishes; the callback sets the outcome.
            mBookmarkButton.setSelected(true);

        } else {
            // deleteResourceBookmark returns the number of rows removed. If it removes 1, the
            // button is deselected; if it removes 0, the button stays selected.
            long numdeleted = PressMatrixApplication.getDatabaseAdapter()
                    .deleteResourceBookmark(mEmagId, mResourceId);
            mBookmarkButton.setSelected((numdeleted == 0));
            // Set even when no row was deleted.
            mNotifyData = true;
        }
    }

    private void executeAddBookmarkTask() {
        ImageFragment currentFragment = mImagePagerAdapter.getCurrentFragment();
        // The bookmark has a null path and takes its page id from the fragment on screen, not from
        // an intent extra.
        final Bookmark bookmark = new Bookmark(mEmagId, mResourceId, null,
                Constants.RESOURCE_TYPE_JPEG, mSourceType,
                currentFragment.mPageId);

        // The bitmap comes from the zoom view's drawing cache, so the view as currently rendered
        // is stored rather than the source file.
        Bitmap bitmap = getImageViewBitmap(currentFragment);

        new AddBookmarkTask(bookmark, bitmap, new AddBookmarkTask.Callback() {
            @Override
            public void bookmarkAddingFinished(boolean success) {
                if (success) {
                    Toast.makeText(getBaseContext(),
                            R.string.toast_bookmarks_added, Toast.LENGTH_SHORT)
                            .show();
                    mNotifyData = true;
                }
                mBookmarkButton.setSelected(success);
            }
        }).execute();
    }

    private Bitmap getImageViewBitmap(ImageFragment imageFragment) {
        ImageZoomView imageView = imageFragment.getImageView();
        // buildDrawingCache is called first so getDrawingCache returns the view's current
        // rendering.
        imageView.buildDrawingCache();
        return imageView.getDrawingCache();
    }

    public void onShare(View v) {
        Intent sharingIntent = new Intent(ImageActivitySlidable.this,
                SpecialSharingActivity.class);
        sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID,
                mEmagId);
        // The page number and image path both come from the current fragment, so sharing follows
        // whatever page the user has swiped to.
        sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_PAGE_INDEX,
                mImagePagerAdapter.getCurrentFragment().mPageNumber);
        sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_CONTENT_TYPE,
                "contenttype_image");
        sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_IMAGE_PATH,
                mImagePagerAdapter.getCurrentFragment().getImagePath());
        startActivity(sharingIntent);
        FlurryHelper.logEvent(
                "kiosk_show_social_media",
                FlurryHelper.collectParams());
    }

    /***
     * OnPageChangeListener implementation.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        // set bookmark button selected if bookmarked

        mResourceId = mImagePagerAdapter.getImageInfoBy(position).mArgs
                .getLong("resourceId");

        setImageDesciption();

        if (PressMatrixApplication.getDatabaseAdapter().isResourceBookmarked(
                mEmagId, mResourceId)) {

            mBookmarkButton.setSelected(true);
        } else {
            mBookmarkButton.setSelected(false);
        }
    }

    // Load Bitmap Async.

    public void loadBitmap(final String resPath, final ImageView imageView) {
        // A new task starts only when cancelPotentialWork returns true; otherwise the work already
        // attached to the view is left alone.
        if (BitmapWorkerTask.cancelPotentialWork(resPath, imageView)) {
            // The decode target is the full screen size taken from the stored display metrics.
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView,
                    mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels,
                    false, true);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(
                    PressMatrixApplication.getApplicationInstance()
                            .getResources(), mPlaceHolderBitmap, task);
            // The AsyncDrawable shows the placeholder and ties the view to this task until the
            // decoded bitmap arrives.
            imageView.setImageDrawable(asyncDrawable);
            imageView.measure(0, 0);
            task.execute(resPath);
        }
    }
}
