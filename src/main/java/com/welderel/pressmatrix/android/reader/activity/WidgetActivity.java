/*
 * Shows one locally stored HTML widget full screen in a web view that can take screenshots,
 * loading the file named by the root folder and resource path passed in the launch extras. The
 * toolbar toggles a bookmark for the emag and resource pair and opens a sharing screen, and
 * branding flags can hide either button. Adding a bookmark hands a screenshot to an async task.
 * Any bookmark change sets a flag that the close and back paths turn into
 * Constants.RESULT_NOTIFY_DATA instead of RESULT_OK, so the caller knows to refresh. An analytics
 * event named reader_open_widget is logged in onCreate and ended in onStop.
 */
package com.welderel.pressmatrix.android.reader.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.welderel.pressmatrix.android.BaseActivity;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.entity.internal.Bookmark;
import com.welderel.pressmatrix.android.reader.view.PmxScreenTakerView;
import com.welderel.pressmatrix.android.shop.activity.SpecialSharingActivity;
import com.welderel.pressmatrix.android.task.AddBookmarkTask;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.FlurryHelper;

import java.util.HashMap;

public class WidgetActivity extends BaseActivity {

    /**
     * Extra keys a caller uses to pass the widget's identity and file location; the edition title
     * is read separately in logFlurryEvent.
     */
    public static final String INTENT_KEY_EMAG_ID = "extra_emag_id";
    public static final String INTENT_KEY_RESOURCE_ID = "extra_resource_id";
    public static final String INTENT_KEY_ROOT_FOLDER = "extra_root_folder";
    public static final String INTENT_KEY_RESOURCE_PATH = "extra_resource_path";
    public static final String INTENT_KEY_SMALL_PAGE_IMAGE_PATH = "extra_small_page_image_path";
    public static final String INTENT_KEY_PAGE_NUMBER = "extras_page_number";
    public static final String INTENT_KEY_PAGE_ID = "extra_page_id";
    public static final String INTENT_KEY_CURRENT_PAGE_NUMBER = "extra_current_page_number";
    public static final String INTENT_KEY_EDITION_TITLE = "extras_edition_title";

    private static final String LOG_TAG = WidgetActivity.class.getSimpleName();

    private PmxScreenTakerView mScreenTakerView;
    private String mResourcePath;
    private String mRootFolder;
    private String mSmallPageImagePath;
    private Button mBookmarkButton;
    private Button mSharingButton;

    // EmagId for bookmark
    private long mEmagId;
    // ResourceId for bookmark
    private long mResourceId;
    /**
     * Page id is stored in the bookmark, while the page number labels the analytics event and
     * becomes the sharing page index.
     */
    private long mPageId;
    private int mPageNumber;

    /**
     * Becomes true after any successful add or removal of a bookmark and stays true, so the result
     * code reflects every change made while the screen was open.
     */
    private boolean mNotifyData = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_widget);

        // Extras must be read first because the URL, the bookmark lookup and the analytics
        // parameters all use these fields.
        initIntentExtras(getIntent().getExtras());

        mScreenTakerView = (PmxScreenTakerView) findViewById(R.id.activity_widget_screen_taker_view);

        // Settings and the chrome client are applied before loadUrl so JavaScript and the progress
        // callbacks already apply to the first load.
        initWebView();

        mScreenTakerView.loadUrl("file://" + mRootFolder + mResourcePath);

        mBookmarkButton = (Button) findViewById(R.id.activity_widget_bookmark_button);
        mSharingButton = (Button) findViewById(R.id.sharing_button);
        // The initial selected state of the button mirrors what the database holds for this emag
        // and resource.
        if (PressMatrixApplication.getDatabaseAdapter().isResourceBookmarked(mEmagId, mResourceId)) {
            mBookmarkButton.setSelected(true);
        }
        
        // Must run after both buttons have been looked up, since it changes their visibility.
        checkBrandingSettingsOfToolbarButtons();
        logFlurryEvent();
    }

    /**
     * Init necessary extras for this activity.
     * 
     * @param extras
     */
    private void initIntentExtras(Bundle extras) {
        // With no extras, every field keeps its default of 0 or null; with a missing key, getLong
        // and getInt return 0.
        if (extras != null) {
            mEmagId = extras.getLong(INTENT_KEY_EMAG_ID);
            mResourceId = extras.getLong(INTENT_KEY_RESOURCE_ID);
            mRootFolder = extras.getString(INTENT_KEY_ROOT_FOLDER);
            mResourcePath = extras.getString(INTENT_KEY_RESOURCE_PATH);
            mSmallPageImagePath = extras.getString(INTENT_KEY_SMALL_PAGE_IMAGE_PATH);
            mPageId = extras.getLong(INTENT_KEY_PAGE_ID);
            mPageNumber = extras.getInt(INTENT_KEY_CURRENT_PAGE_NUMBER);
        }
    }

    private void logFlurryEvent() {
        // Read straight from the intent because it is only needed here, and it may be null.
        String editionTitle = getIntent().getStringExtra(INTENT_KEY_EDITION_TITLE);
        HashMap<String, String> params = new HashMap<String, String>();
        // editionId joins app name, edition title and emag id, and pageNumber adds a label such as
        // "Seite 5" for page 5.
        params.put("editionId",
                FlurryHelper.concatenateValueParams(getString(R.string.app_name), editionTitle, mEmagId));
        params.put("pageNumber", FlurryHelper.concatenateValueParams(
                getString(R.string.app_name), editionTitle, mEmagId, "Seite " + mPageNumber));
        params.put("resourceId", String.valueOf(mResourceId));
        // Ended by name in onStop through FlurryAgent.endTimedEvent.
        FlurryHelper.logEvent("reader_open_widget", FlurryHelper.collectParams(params), true);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back goes to the default handling, which leads to onBackPressed, while the search key is
        // consumed so it does nothing here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // handled by the default implementation below
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // search not available in widget.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onClickClose(View v) {
        // Same result choice as onBackPressed, so both ways of leaving report bookmark changes.
        setResult(mNotifyData ? Constants.RESULT_NOTIFY_DATA : RESULT_OK);
        finish();
    }

    /**
     * Adds a bookmark for the current resource, or removes it if it is already bookmarked.
     * 
     * @param v
     */
    public void onClickBookmark(View v) {

        // The database, not the button state, decides whether this tap adds or removes a bookmark.
        if (!PressMatrixApplication.getDatabaseAdapter().isResourceBookmarked(mEmagId, mResourceId)) {
            addBookmark();
        } else { // already bookmarked so remove the bookmark.

            // Removal is synchronous, so the button and the flag can change at once, unlike
            // adding, which waits for the task's callback.
            PressMatrixApplication.getDatabaseAdapter().deleteResourceBookmark(mEmagId, mResourceId);
            mBookmarkButton.setSelected(false);
            mNotifyData = true;
        }

    }

    /**
     * Adding a new bookmark and starting an async task to create bookmark image.
     */
    private void addBookmark() {

        // create bookmark
        Bookmark bookmark = new Bookmark(mEmagId, mResourceId, mResourcePath, Constants.RESOURCE_TYPE_WIDGET, Constants.SOURCE_TYPE_LOCAL, mPageId);

        // The screenshot is taken now, before the task runs, so it captures the widget as
        // currently shown; the bookmark is tagged as a local widget resource.
        AddBookmarkTask addBookmarkTask = new AddBookmarkTask(bookmark, mScreenTakerView.takeScreenShot(),
                new AddBookmarkTask.Callback() {

                    @Override
                    public void bookmarkAddingFinished(boolean success) {

                        // Only a stored bookmark is reported and marks the button and the result.
                        if (success) {
                            Toast.makeText(WidgetActivity.this.getBaseContext(), R.string.toast_bookmarks_added,
                                    Toast.LENGTH_SHORT).show();
                            mBookmarkButton.setSelected(true);
                            mNotifyData = true;
                        }
                    }
                });
        // The button is not selected yet; that happens only when the callback reports success.
        addBookmarkTask.execute();
    }

    /**
     * Open the sharing screen for the current widget with the special sharing handling.
     * 
     * @param v
     */
    public void onClickSharing(View v) {

        // The sharing screen gets the emag id, the page number as page index, the small page image
        // and the fixed content type "contenttype_widget".
        Intent shareIntent = new Intent(WidgetActivity.this, SpecialSharingActivity.class);
        shareIntent.putExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID, mEmagId);
        shareIntent.putExtra(SpecialSharingActivity.INTENT_KEY_PAGE_INDEX, mPageNumber);
        shareIntent.putExtra(SpecialSharingActivity.INTENT_KEY_IMAGE_PATH, mSmallPageImagePath);
        shareIntent.putExtra(SpecialSharingActivity.INTENT_KEY_CONTENT_TYPE, "contenttype_widget");
        
        startActivity(shareIntent);

        // Logged right after the sharing screen is started.
        FlurryHelper.logEvent("kiosk_show_social_media", FlurryHelper.collectParams());
    }

    @Override
    public void onBackPressed() {

        // The result must be set before super.onBackPressed finishes the activity so the caller
        // receives it.
        setResult(mNotifyData ? Constants.RESULT_NOTIFY_DATA : RESULT_OK);

        super.onBackPressed();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onStop() {

        // Ends the timed event begun in logFlurryEvent before the activity stops.
        FlurryAgent.endTimedEvent("reader_open_widget");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
    
        super.onDestroy();
        // clearCache(true) also removes the web view's cached disk files, not only memory.
        mScreenTakerView.clearCache(true);
    }

    /**
     * Search all visible icons of the toolbar buttons and hide them if the flipbook brand settings requires this.
     */
    private void checkBrandingSettingsOfToolbarButtons() {

        // hide the share button
        if (PressMatrixApplication.getBooleanValue("disable_sharing")) {
            // hide share icon
            mSharingButton.setVisibility(View.GONE);
        }
        // hide the bookmark button
        if (PressMatrixApplication.getBooleanValue("disable_bookmarks")) {
            // hide bookmark icon
            mBookmarkButton.setVisibility(View.GONE);
        }
    }
    
    private void initWebView() {

        WebSettings settings = mScreenTakerView.getSettings();
        // Zoom is switched off in every form and the scale is fixed, so the widget keeps its
        // authored size.
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);

        mScreenTakerView.getSettings().setUseWideViewPort(false);
        mScreenTakerView.getSettings().setSupportZoom(false);
        mScreenTakerView.setInitialScale(Constants.WEBVIEW_INITIAL_SCALE);

        // A transparent background lets the layout behind the web view show through.
        mScreenTakerView.setBackgroundColor(Color.TRANSPARENT);
        mScreenTakerView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Defers to the default alert handling.
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // show the ui blocker while the page is loading
                if (progress >= 100) {
                    PressMatrixApplication.dismissUiBlocker();
                } else {
                    if (!PressMatrixApplication.isUiBlockerVisible()) {
                        PressMatrixApplication.setUpUiBlocker(WidgetActivity.this);
                        PressMatrixApplication.showUiBlocker(true);
                    }
                }
                super.onProgressChanged(view, progress);
            }
        });
        // Called last, after all settings and the chrome client are in place.
        mScreenTakerView.init();
    }
    
}
