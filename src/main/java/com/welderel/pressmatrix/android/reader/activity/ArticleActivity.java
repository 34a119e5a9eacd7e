/*
 * Shows one article as HTML in a screen-capturing web view, with an advert web view below it built
 * from a per-edition template read from the database. onCreate reads the intent extras first,
 * because the web views, the bookmark state and the analytics event all depend on the edition and
 * resource ids. Bookmark toggles go through the database adapter, and adding one runs an
 * asynchronous task with a screenshot. A delete or a successful add sets a flag, so closing or
 * going back returns a result telling the caller its data changed. Text selection can be blocked
 * by a consuming long-click listener, which on newer platforms is re-applied every 500 ms until
 * the activity pauses.
 */
package com.welderel.pressmatrix.android.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.welderel.pressmatrix.android.BaseActivity;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.DatabaseAdapter;
import com.welderel.pressmatrix.android.database.entity.internal.Bookmark;
import com.welderel.pressmatrix.android.reader.view.PmxScreenTakerView;
import com.welderel.pressmatrix.android.shop.activity.SpecialSharingActivity;
import com.welderel.pressmatrix.android.task.AddBookmarkTask;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.FlurryHelper;
import com.welderel.pressmatrix.android.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class ArticleActivity extends BaseActivity {
	/**
	 * Set after a bookmark is deleted or successfully added; onClickClose and onBackPressed turn
	 * it into Constants.RESULT_NOTIFY_DATA instead of RESULT_OK.
	 */
	private boolean mNotifyData = false;

	private WebView mAdvertWebView;
	private Button mBookmarkButton;
	private Button mSharingButton;
	private PmxScreenTakerView mScreenTakerView;

	private long mEmagId;
	private long mResourceId;
	private String mContent;
	private String mResourcePath;
	private int mSourceType;
	private long mPageId;
	private int mCurrentPageNumber;
	private String mPageImagePath;

	private TouchListenerRunnable mTouchListenerRunnable;
	private final Handler mHandler = new Handler();

	public static final String INTENT_KEY_CURRENT_PAGE_NUMBER = "extra_current_page_number";
	public static final String INTENT_KEY_EMAG_ID = "extra_emag_id";
	public static final String INTENT_KEY_RESOURCE_ID = "extra_resource_id";
	public static final String INTENT_KEY_RESOURCE_PATH = "extra_resource_path";
	public static final String INTENT_KEY_PAGE_ID = "extra_key_page_id";
	public static final String INTENT_KEY_PARSED_HTML_DATA = "extra_parsed_html_data";
	public static final String INTENT_KEY_SOURCE_TYPE = "extra_source_type";
	public static final String INTENT_KEY_SMALL_PAGE_IMAGE_PATH = "extra_small_page_image_path";
	public final static String INTENT_KEY_PAGE_NUMBER = "extras_page_number";
	public final static String INTENT_KEY_EDITION_TITLE = "extras_edition_title";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);

		// Must run before the web views load, since mContent and mEmagId are read just below; with
		// no extras every field keeps its default (null content, ids 0).
		initIntentExtras(getIntent().getExtras());

		mScreenTakerView = (PmxScreenTakerView) findViewById(R.id.activity_article_screen_taker_view);
		mAdvertWebView = (WebView) findViewById(R.id.activity_article_advertisement_web_view);

		DatabaseAdapter databaseAdapter = PressMatrixApplication.getDatabaseAdapter();

		initWebView(mScreenTakerView);
		initWebView(mAdvertWebView);

		// With a null base URL, relative links in the article HTML are not resolved against any
		// location.
		mScreenTakerView.loadDataWithBaseURL(null, mContent, "text/html", "utf-8", null);

		String content = "<html><center>" + databaseAdapter.getAdvertTemplate(mEmagId) + "</center></html>";
		mAdvertWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

		mBookmarkButton = (Button) findViewById(R.id.activity_article_bookmark_button);
		mSharingButton = (Button) findViewById(R.id.sharing_button);

		// The button's selected state mirrors the stored bookmark, so the first tap on it toggles
		// from the right state.
		if (databaseAdapter.isResourceBookmarked(mEmagId, mResourceId)) {
			mBookmarkButton.setSelected(true);
		}

		checkBrandingSettingsOfToolbarButtons();

		logFlurryEvent(databaseAdapter.isAdvertEnabled(mEmagId));
	}

	/**
	 * The page label uses INTENT_KEY_PAGE_NUMBER, not mCurrentPageNumber, and falls back to -1
	 * when absent, giving "Seite -1". Each value extends the previous one: advertEnabled joins app
	 * name, edition title, emag id, page label and "true" or "false" via FlurryHelper.
	 */
	private void logFlurryEvent(boolean isAdvertEnabled) {
		String editionTitle = getIntent().getStringExtra(INTENT_KEY_EDITION_TITLE);

		Map<String, String> params = new HashMap<String, String>();
		params.put("editionId", FlurryHelper.concatenateValueParams(getString(R.string.app_name), editionTitle, mEmagId));
		params.put("pageNumber", FlurryHelper.concatenateValueParams(getString(R.string.app_name), editionTitle, mEmagId, "Seite " + String.valueOf(getIntent().getIntExtra(INTENT_KEY_PAGE_NUMBER,-1))));
		params.put("resourceId", String.valueOf(mResourceId));
		params.put("advertEnabled", FlurryHelper.concatenateValueParams(getString(R.string.app_name), editionTitle, mEmagId, "Seite " + String.valueOf(getIntent().getIntExtra(INTENT_KEY_PAGE_NUMBER,-1)), Boolean.toString(isAdvertEnabled)));
		FlurryHelper.logEvent("reader_open_text", FlurryHelper.collectParams(params));
	}

	/**
	 * Keys missing from the bundle leave 0 for numbers and null for strings.
	 */
	private void initIntentExtras(Bundle extras) {
		if (extras != null) {
			mEmagId = extras.getLong(INTENT_KEY_EMAG_ID);
			mCurrentPageNumber = extras.getInt(INTENT_KEY_CURRENT_PAGE_NUMBER);
			mPageImagePath = extras.getString(INTENT_KEY_SMALL_PAGE_IMAGE_PATH);
			mContent = extras.getString(INTENT_KEY_PARSED_HTML_DATA);
			mSourceType = extras.getInt(INTENT_KEY_SOURCE_TYPE);
			mResourceId = extras.getLong(INTENT_KEY_RESOURCE_ID);
			mResourcePath = extras.getString(INTENT_KEY_RESOURCE_PATH);
			mPageId = extras.getLong(INTENT_KEY_PAGE_ID);
		}
	}

	/**
	 * Only hides the buttons; their click handlers remain wired.
	 */
	private void checkBrandingSettingsOfToolbarButtons() {
		if (PressMatrixApplication.getBooleanValue("disable_sharing")) {
			mSharingButton.setVisibility(View.GONE);
		}

		if (PressMatrixApplication.getBooleanValue("disable_bookmarks")) {
			mBookmarkButton.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "WrongViewCast" })
	private void initWebView(WebView webView) {
		WebSettings webSettings = webView.getSettings();

		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptEnabled(true);

		webView.setLongClickable(true);

		// An exact class comparison, so only a PmxScreenTakerView itself gets the article setup;
		// any other class, including a subclass, gets the advert client.
		if (webView.getClass().equals(PmxScreenTakerView.class)) {
			// Restores the zoom saved by onRetainNonConfigurationInstance as a percentage, e.g. a
			// scale of 1.5 was saved as 150, which setInitialScale reads as 150 percent.
			if (getLastNonConfigurationInstance() != null) {
				webView.setInitialScale((Integer) getLastNonConfigurationInstance());
			}
			enableSelectableWebView(PressMatrixApplication.getBooleanValue("enable_selectable_text_mode"));
			((PmxScreenTakerView) webView).init();

			webView.setWebViewClient(new WebViewClient() {

				// Every article link is consumed by returning true, so it never loads in this
				// view; the branding flag picks the external or the internal browser.
				public boolean shouldOverrideUrlLoading(WebView view, String weblink) {
					if (PressMatrixApplication.getBooleanValue("disable_internal_browser")) {
						Utils.openExternalBrowser(ArticleActivity.this, weblink);
					} else {
						Utils.openInternalBrowser(ArticleActivity.this, weblink);
					}
					return true;
				}
			});

		} else {
			webView.setWebViewClient(new AdvertWebViewClient());
		}
	}

	/**
	 * When selection is allowed nothing is changed and the default long-click stays. Above
	 * Gingerbread MR1 the blocking listener is re-applied through the runnable loop; on older
	 * versions it is set once.
	 */
	private void enableSelectableWebView(boolean selectable) {
		if (!selectable) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				mTouchListenerRunnable = new TouchListenerRunnable();
				mHandler.post(mTouchListenerRunnable);
			} else {
				mScreenTakerView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Scale stored as an int percentage; the cast truncates, e.g. 1.257 becomes 125.
		return (int) (mScreenTakerView.getScale() * 100);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the search key keeps the system search from opening over the article.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private class AdvertWebViewClient extends WebViewClient {

		/**
		 * Advert links always go to the internal browser, whatever the disable_internal_browser
		 * flag says.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String weblink) {
			Utils.openInternalBrowser(ArticleActivity.this, weblink);
			return true;
		};

		@Override
		public void onLoadResource(WebView view, String url) {
			// Any resource whose URL contains "redirect" (a case-sensitive substring check) is
			// opened in the browser, and the advert view stops loading.
			if (url.contains("redirect")) {
				Utils.openInternalBrowser(ArticleActivity.this, url);
				view.stopLoading();
			}
		}
	}

	// Keeps re-applying a consuming long-click listener to block text selection.
	class TouchListenerRunnable implements Runnable {

		@Override
		public void run() {
			mScreenTakerView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			// Reschedules itself, so the listener is set again every 500 ms until the pending post
			// is removed.
			mHandler.postDelayed(mTouchListenerRunnable, 500);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the 500 ms loop so it does not keep running while the activity is paused.
		mHandler.removeCallbacks(mTouchListenerRunnable);
	}

	@Override
	protected void onStop() {
		// Ends the timed event under the same name that logFlurryEvent logs on opening.
		FlurryAgent.endTimedEvent("reader_open_text");
		super.onStop();
	}

	public void onClickClose(View v) {
		// Same result rule as onBackPressed, so both exits report bookmark changes the same way.
		setResult(mNotifyData ? Constants.RESULT_NOTIFY_DATA : RESULT_OK);
		finish();
	}

	public void onClickZoomIn(View v) {
		mScreenTakerView.zoomIn();
	}

	public void onClickZoomOut(View v) {
		mScreenTakerView.zoomOut();
	}

	/**
	 * Deleting happens synchronously, so the flag is set at once; adding is asynchronous, and the
	 * flag is set only in the task's callback on success.
	 */
	public void onClickBookmark(View v) {
		if (PressMatrixApplication.getDatabaseAdapter().isResourceBookmarked(mEmagId, mResourceId)) {
			PressMatrixApplication.getDatabaseAdapter().deleteResourceBookmark(mEmagId, mResourceId);
			mBookmarkButton.setSelected(false);
			mNotifyData = true;
		} else {
			addBookmark();
		}
	}

	private void addBookmark() {
		// The resource type is always HTML for bookmarks made from this screen.
		Bookmark bookmark = new Bookmark(mEmagId, mResourceId, mResourcePath, Constants.RESOURCE_TYPE_HTML, mSourceType, mPageId);
		// The screenshot is taken here, before the task starts, so it captures the view as
		// currently shown; the callback then sets the button's selected state from the success
		// flag.
		AddBookmarkTask bookmarkTask = new AddBookmarkTask(bookmark, mScreenTakerView.takeScreenShot(), new AddBookmarkTask.Callback() {

			@Override
			public void bookmarkAddingFinished(boolean success) {
				mBookmarkButton.setSelected(success);
				if (success) {
					Toast.makeText(getBaseContext(), R.string.toast_bookmarks_added, Toast.LENGTH_SHORT).show();
					mNotifyData = true;
				}
			}
		});
		bookmarkTask.execute();
	}

	public void onClickSharing(View v) {
		Intent intent = new Intent(ArticleActivity.this, SpecialSharingActivity.class);
		intent.putExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID, mEmagId);
		// The current page number is passed as the sharing screen's page index, along with the
		// small page image path.
		intent.putExtra(SpecialSharingActivity.INTENT_KEY_PAGE_INDEX, mCurrentPageNumber);
		intent.putExtra(SpecialSharingActivity.INTENT_KEY_CONTENT_TYPE, "contenttype_text");
		intent.putExtra(SpecialSharingActivity.INTENT_KEY_IMAGE_PATH, mPageImagePath);
		startActivity(intent);

		FlurryHelper.logEvent("kiosk_show_social_media", FlurryHelper.collectParams());
	}

	@Override
	public void onBackPressed() {
		setResult(mNotifyData ? Constants.RESULT_NOTIFY_DATA : RESULT_OK);
		super.onBackPressed();
	}

}
