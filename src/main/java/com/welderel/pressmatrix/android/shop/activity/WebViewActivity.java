/*
 * Shows a web page in a WebView screen, with back and forward navigation and a sharing button,
 * taking the URL and the sharing details from intent extras. onCreate reads the extras, configures
 * the WebView, starts the load and then looks up the navigation buttons. The buttons are only
 * touched from onPageFinished, which arrives later on the main thread. While a page loads, a UI
 * blocker is shown, and it is dismissed at full progress. On a load error, a bundled fallback page
 * is loaded in place, chosen by the device language.
 */
package com.welderel.pressmatrix.android.shop.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.welderel.pressmatrix.android.BaseActivity;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.FlurryHelper;
import com.welderel.pressmatrix.android.util.Utils;

import java.util.Locale;

public class WebViewActivity extends BaseActivity {

	public static final String INTENT_KEY_WEBVIEW_URL = "extra_webview_url";
	public static final String INTENT_KEY_PAGE_NUMBER = "extra_page_number";
	public static final String INTENT_KEY_SMALL_PAGE_IMAGE_PATH = "extra_small_page_image_path";
	public static final String INTENT_KEY_EMAG_ID = "extra_emag_id";
	/**
	 * When this extra is true, onCreate hides the sharing button.
	 */
	public static final String INTENT_KEY_OPENED_FROM_SPECIAL_SHARING = "extra_opened_from_special_sharing";

	private static final String LOG_TAG = WebViewActivity.class.getSimpleName();

	/**
	 * Every touch on the WebView is fed to this detector. Its listener acts on no gesture, so the
	 * detector only observes.
	 */
	private final GestureDetector mGestureDetector = new GestureDetector(
			new CustomGestureListener());
	private WebView mWebView;
	private String mWebviewUrl;
	private long mEmagId;
	private int mPageNumber;
	private String mSmallPageImagePath;
	private Button mGoBackwardButton;
	private Button mGoForwardButton;
	private boolean mOpenedFromSpecialSharing;

	/**
	 * Calls only the default handlers, and returns false from single tap, so no gesture changes
	 * what the WebView does.
	 */
	private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			super.onSingleTapConfirmed(e);
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		Bundle extras = getIntent().getExtras();
		// With no extras at all, every field keeps its Java default: a null URL, zero ID and page,
		// and a false flag.
		initIntentExtras(extras);

		mWebView = (WebView) findViewById(R.id.activity_webview_web_view);
		initWebView();
		mWebView.loadUrl(mWebviewUrl);
		initButtons();
		// Sharing is hidden in two cases: when this screen was opened from the sharing flow, or
		// when the app-wide "disable_sharing" flag is set.
		if (mOpenedFromSpecialSharing || PressMatrixApplication.getBooleanValue("disable_sharing")) {
            findViewById(R.id.sharing_button).setVisibility(View.GONE);
        }
	}

	/**
	 * A missing key yields the Bundle default: null for strings, 0 for numbers and false for the
	 * flag.
	 */
	private void initIntentExtras(Bundle extras) {
		if (extras != null) {
			mWebviewUrl = extras.getString(INTENT_KEY_WEBVIEW_URL);
			mEmagId = extras.getLong(INTENT_KEY_EMAG_ID);
			mPageNumber = extras.getInt(INTENT_KEY_PAGE_NUMBER);
			mSmallPageImagePath = extras.getString(INTENT_KEY_SMALL_PAGE_IMAGE_PATH);
            mOpenedFromSpecialSharing = extras.getBoolean(INTENT_KEY_OPENED_FROM_SPECIAL_SHARING);
		}
	}

	/**
	 * The search key is swallowed. Back steps back in the page history; with no history it is
	 * left to the activity, which closes the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean value;
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			value = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Because of the short-circuit, super runs only when the WebView has no page to return
			// to, so back closes the screen only at the start of history.
			value = goBack() || super.onKeyDown(keyCode, event);
		} else {
			value = super.onKeyDown(keyCode, event);
		}
		return value;
	}

	public void onClickClose(View view) {
		finish();
	}

	/**
	 * Passes the magazine ID, the page number, the small page image and a link content type to the
	 * sharing screen, then logs an analytics event.
	 */
	public void onClickSharing(View view) {
		Intent sharingIntent = new Intent(this, SpecialSharingActivity.class);
		sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID, mEmagId);
		sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_PAGE_INDEX, mPageNumber);
		sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_CONTENT_TYPE, "contenttype_link");
		sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_IMAGE_PATH, mSmallPageImagePath);
		startActivity(sharingIntent);
		FlurryHelper.logEvent("kiosk_show_social_media", FlurryHelper.collectParams());
	}

	public void onClickGoBack(View view) {
		goBack();
	}

	public void onClickGoForward(View view) {
		goForward();
	}

	private void initButtons() {
		mGoBackwardButton = ((Button) findViewById(R.id.activity_webview_go_backward_button));
		mGoForwardButton = ((Button) findViewById(R.id.activity_webview_go_forward_button));
	}

	/**
	 * Returns whether a step back was taken, which lets onKeyDown fall through to the activity
	 * otherwise.
	 */
	private boolean goBack() {
		boolean success;
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			success = true;
		} else {
			success = false;
		}
		return success;
	}

	private boolean goForward() {
		boolean success;
		if (mWebView.canGoForward()) {
			mWebView.goForward();
			success = true;
		} else {
			success = false;
		}
		return success;
	}

	@SuppressLint( { "SetJavaScriptEnabled", "ClickableViewAccessibility" })
	private void initWebView() throws IllegalArgumentException {
		// Turns on JavaScript and DOM storage and turns off the wide viewport and zoom, so the
		// page starts at the fixed scale from Constants.
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(false);
		webSettings.setSupportZoom(false);
		mWebView.setInitialScale(Constants.WEBVIEW_INITIAL_SCALE);

		mWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				// Returning false leaves the event unconsumed, so the WebView still scrolls and
				// handles taps itself.
				return false;
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress below 100 sets up and shows the blocker only when it is not already
				// visible, so each progress step does not rebuild it. Reaching 100 dismisses it.
				if (newProgress >= 100) {
					PressMatrixApplication.dismissUiBlocker();
				} else if (!PressMatrixApplication.isUiBlockerVisible()) {
					PressMatrixApplication.setUpUiBlocker(WebViewActivity.this);
					PressMatrixApplication.showUiBlocker(true);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {

			// Stays true until the first onPageFinished. While it is true, the back button is
			// drawn disabled even if the WebView reports history.
			private boolean firstLoad = true;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every followed link loads in this same WebView instead of leaving the app.
				// Returning true marks the URL as handled here.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				setNavigationButtonsState();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				String defaultLocale = Locale.getDefault().getLanguage();
				// Only the language "de" picks the German fallback. Any other language, including
				// regional variants of other languages, gets the English page.
				if (defaultLocale.equals(Locale.GERMAN.getLanguage())) {
					mWebView.loadUrl("file:///android_asset/backup_de.html");
				} else {
					mWebView.loadUrl("file:///android_asset/backup_en.html");
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			// Both branches clear firstLoad after drawing. For example, on the first finished page
			// the back button is transparent; after a link is followed, the second finish sees
			// canGoBack true and shows the active selector.
			private void setNavigationButtonsState() {
				if (Utils.isScreenSmall()) {
					setNavigationButtonsStateSmallScreen();
					firstLoad = false;
				} else {
					setNavigationButtonsStateLargeScreen();
					firstLoad = false;
				}

			}

			// Used on larger screens with the wide drawables. The forward arrow ignores firstLoad
			// and follows canGoForward alone.
			private void setNavigationButtonsStateLargeScreen() {
				if (!firstLoad) {
					if (mWebView.canGoBack()) {
						mGoBackwardButton.setBackgroundResource(R.drawable.button_webview_go_backward_wide_selector);
					} else {
						mGoBackwardButton.setBackgroundResource(R.drawable.widget_browser_arrow_left_transparent_wide);
					}
				} else {
					mGoBackwardButton.setBackgroundResource(R.drawable.widget_browser_arrow_left_transparent_wide);
				}
				if (mWebView.canGoForward()) {
					mGoForwardButton.setBackgroundResource(R.drawable.button_webview_go_forward_wide_selector);
				} else {
					mGoForwardButton
							.setBackgroundResource(R.drawable.widget_browser_arrow_right_transparent_wide);
				}
			}

			// Follows the same rules as the large-screen version, but with the narrow drawables.
			private void setNavigationButtonsStateSmallScreen() {
				if (!firstLoad) {
					if (mWebView.canGoBack()) {
						mGoBackwardButton.setBackgroundResource(R.drawable.button_webview_go_backward_selector);
					} else {
						mGoBackwardButton.setBackgroundResource(R.drawable.widget_browser_arrow_left_transparent);
					}
				} else {
					mGoBackwardButton.setBackgroundResource(R.drawable.widget_browser_arrow_left_transparent);
				}
				if (mWebView.canGoForward()) {
					mGoForwardButton.setBackgroundResource(R.drawable.button_webview_go_forward_selector);
				} else {
					mGoForwardButton
							.setBackgroundResource(R.drawable.widget_browser_arrow_right_transparent);
				}
			}
		});
	}

}
