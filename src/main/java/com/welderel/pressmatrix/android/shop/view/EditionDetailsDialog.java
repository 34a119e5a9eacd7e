/*
 * Shows one shop edition in a dialog: its title, release date, description, cover and action
 * buttons, plus an in-dialog web view for buying it. The owning TitleActivity builds the dialog,
 * then calls setUp with a bundle for the edition, and setUp must run first because most methods
 * read that bundle. Button clicks and back presses start ParseArchiveUrlTask requests, each tagged
 * with an AUTH_REQUEST code. The task calls onResponse with that code, which then sets the
 * download or price state, queues a preview download, or opens the purchase page. setButtonState
 * is the only place that moves the buttons between states, and the activity reads the current
 * state through getButtonState.
 */
package com.welderel.pressmatrix.android.shop.view;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.shop.activity.TitleActivity;
import com.welderel.pressmatrix.android.task.ParseArchiveUrlTask;
import com.welderel.pressmatrix.android.task.PrepareMagTask;
import com.welderel.pressmatrix.android.util.BitmapLoader;
import com.welderel.pressmatrix.android.util.DialogHelper;
import com.welderel.pressmatrix.android.util.DownloadManager;
import com.welderel.pressmatrix.android.util.FlurryHelper;
import com.welderel.pressmatrix.android.util.ListTagHandler;
import com.welderel.pressmatrix.android.util.LoginHelper;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.util.HashMap;

/**
 * This is a dialog with edition details and content of an edition
 * <p/>
 * An edition can be downloaded, can be purchased or can be pending.
 * A pending edition depicts a downloadable or purchasable edition which has
 * it's download URLs not yet checked. The state will be internally redetected
 * after {@link #updateButtonState()} has finished. The internal state values
 * will be commuicated through the buttons text value.
 *
 */
public class EditionDetailsDialog extends Dialog implements View.OnClickListener, ParseArchiveUrlTask.Callback {

    public static final String INTENT_RESULT_KEY_EDITION_ID =
            "com.welderel.pressmatrix.android.shop.activity.EditionDetailsActivity" + ".editionId";
    public static final String INTENT_RESULT_KEY_EDITION_URI =
            "com.welderel.pressmatrix.android.shop.activity.EditionDetailsActivity" + ".editionUri";

    /**
     * Request codes are given to ParseArchiveUrlTask and returned as responseCode in onResponse,
     * which uses them to choose how the resolved URL is handled.
     */
    private static final int AUTH_REQUEST_PREVIEW_URL = 0;
    private static final int AUTH_REQUEST_DOWNLOAD_URL = 1;
    private static final int AUTH_REQUEST_PURCHASE_URL = 2;

    /**
     * Button states kept in mButtonState by setButtonState. The values run from 100 to 104 and the
     * activity can read them through getButtonState.
     */
    public static final int STATE_PRICE_BUTTON = 100;
    public static final int STATE_DOWNLOAD_BUTTON = 101;
    public static final int STATE_PURCHASE_OPEN = 102;
    public static final int STATE_NONE_BUTTON = 103;
    public static final int STATE_PENDING_BUTTON = 104;

    private final TitleActivity mActivity;
    private final Button mPreviewButton;
    private final Button mPriceButton;
    private final Button mCloseButton;
    private final Button mDownloadButton;
    private final WebView mWebView;
    /**
     * Stays null until setUp runs. updateButtonState, onResponse, downloadOrOpenPreview and
     * getFlurryEditionIdValue all read it, so they depend on setUp having been called.
     */
    private Bundle mSetUpBundle;
    /**
     * Set only when the download-URL request returns a non-null URL. It is then passed to
     * DownloadManager, or to the no-Wi-Fi alert, when the download button is pressed.
     */
    private String mDownloadUrl = null;
    private long mEmagId;
    /**
     * Static, so the value is shared by every instance and keeps whatever the most recent setUp
     * decided. setButtonState reads it to decide whether the price and download states show the
     * preview button again.
     */
    private static boolean  mShowPreviewButton = false;
    private int mButtonState;

    public EditionDetailsDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edition_detail);
        setCanceledOnTouchOutside(false);
        // The context must be a TitleActivity, or this cast throws ClassCastException. The
        // activity supplies closeDetails, openEmag and the UI blocker host.
        mActivity = (TitleActivity) context;
        mPreviewButton = (Button) findViewById(R.id.edition_details_preview_button);
        mPriceButton = (Button) findViewById(R.id.edition_details_price_button);
        mCloseButton = (Button) findViewById(R.id.edition_details_close_button);
        mDownloadButton = (Button) findViewById(R.id.edition_details_download_button);
        mWebView = (WebView) findViewById(R.id.edition_details_purchase_web_view);
        // The web view is set up and hidden here, but its WebViewClient is attached later, in
        // setUp.
        initWebView();
        setButtonListeners();
        setScrollViewTouchable();
        setServiceAdvantagesText();
    }

    /**
     * Sets up the view
     *
     * @param bundle one of edition list
     */
    public void setUp(Bundle bundle) {
        mSetUpBundle = bundle;
        // The edition id is read first because the analytics value, cover path, download check and
        // later requests all use mEmagId.
        mEmagId = mSetUpBundle.getLong("com.welderel.android.pressmatrix.DOCUMENT_ID");
        HashMap<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put("editionId", getFlurryEditionIdValue());
        FlurryHelper.logEvent("edition_details_view", FlurryHelper.collectParams(flurryParams));
        setEditionTitle();
        setEditionGeneralInfo();
        setEditionDiscription();
        // This starts in the pending state and fires the asynchronous download-URL check, so the
        // final button state arrives later through onResponse.
        updateButtonState();

        // Check whether there's a preview url at all
        if (bundle.getString("com.welderel.pressmatrix.android.shop.activity.TitleActivity.editionPreviewUri") != null &&
                !bundle.getString("com.welderel.pressmatrix.android.shop.activity.TitleActivity.editionPreviewUri").equalsIgnoreCase("")) {
            // A non-null, non-empty preview URI sets the shared flag and shows the button at once.
            // This undoes the hiding that the pending state did two lines earlier.
            mShowPreviewButton = true;
            mPreviewButton.setVisibility(View.VISIBLE);
        } else {
            mShowPreviewButton = false;
            mPreviewButton.setVisibility(View.GONE);
        }
        setCoverBitmap(getCoverBitmap());
        setWebViewClient();
        // The preview label depends on whether the edition's files are already stored, which is
        // the same test downloadOrOpenPreview uses to choose between download and open.
        if(FileHelper.isEmagDownloaded(mEmagId, true)){
            mPreviewButton.setText(R.string.preview_loaded);
        }else{
            mPreviewButton.setText(R.string.preview);
        }
    }
    
    /*
     * Explicitly set the button in the 'pending' state
     */
    public void setButtonStatePending() {
        setButtonState(STATE_PENDING_BUTTON);
    }
    
    /**
     * Decides which state the Button should have. Pending, Download, Purchase
     */
    public void updateButtonState() {
        // While pending, the price button reads "please wait" and cannot be clicked until
        // onResponse picks the real state.
        setButtonState(STATE_PENDING_BUTTON);
        new ParseArchiveUrlTask(this, AUTH_REQUEST_DOWNLOAD_URL)
                .execute(mSetUpBundle.getString("com.welderel.pressmatrix.android.shop.activity.TitleActivity.authorize_url"));
    }

    @Override
    public void onResponse(int responseCode, String responseUrl) {
        // responseCode is the request code this dialog gave the task, not an HTTP status.
        switch (responseCode) {
            case AUTH_REQUEST_DOWNLOAD_URL:
                if (responseUrl != null) {
                    // A resolved download URL means the user may already download this edition, so
                    // it is shown as free to download whatever its price.
                    mDownloadUrl = responseUrl;
                    setButtonState(STATE_DOWNLOAD_BUTTON);
                    setCostsText(true);
                } else {
                    // The price is read as a string of minor units. For "1299", euro is "12" and
                    // the text is "12.99 EUR". For "50", euro stays "0", giving "0.50 EUR". For
                    // "5", the else branch gives "0.05 EUR".
                    String euro = "0";
                    String currency = mSetUpBundle.getString("com.welderel.pressmatrix.android.shop.activity.TitleActivity.currency");
                    String price = mSetUpBundle.getString("com.welderel.pressmatrix.android.shop.activity.TitleActivity.price");
                    if (price.length() > 2) {
                        euro = price.substring(0, price.length() - 2);
                    }
                    String priceText;
                    if (price.length() > 1) {
                        priceText = euro + "." + price.substring(price.length() - 2) + " " + currency;
                    } else {
                        priceText = euro + ".0" + price.substring(price.length() - 1) + " " + currency;
                    }
                    // A price of "0", "00" or "000" each formats to "0.00", so the edition is
                    // offered as a free download rather than a purchase.
                    if (priceText.equals("0.00 " + currency)) {
                        setButtonState(STATE_DOWNLOAD_BUTTON);
                        setCostsText(true);
                    } else {
                        mPriceButton.setText(priceText);
                        setButtonState(STATE_PRICE_BUTTON);
                        setCostsText(false);
                    }
                }
                break;
            case AUTH_REQUEST_PREVIEW_URL:
                // Preview downloads are queued with the DownloadManager, while the dialog has
                // already been closed by downloadOrOpenPreview.
                DownloadManager.getInstance().startPreviewDownload(
                        new PrepareMagTask(true, responseUrl, mEmagId, false));
                break;
            case AUTH_REQUEST_PURCHASE_URL:
                // A null purchase URL opens nothing and leaves the buttons unchanged; the blocker
                // purchaseEdition showed goes, as no page load will dismiss it.
                if (responseUrl != null) {
                    openPurchaseWebView(responseUrl);
                } else {
                    PressMatrixApplication.dismissUiBlocker();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the purchase page's history, then closes the web view, and only
        // then closes the whole dialog.
        if (mWebView.isShown()) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                closePurchaseWebView();
            }
        } else {
            closeDetailsDialog();
        }
    }

    @Override
    public void onClick(View v) {
        // The close button acts like back, but it skips web history and closes the purchase view
        // straight away.
        if (v.getId() == R.id.edition_details_close_button) {
            if (mWebView.getVisibility() == View.VISIBLE) {
                closePurchaseWebView();
            } else {
                closeDetailsDialog();
            }
        } else if (v.getId() == R.id.edition_details_download_button) {
            // Downloads start directly on Wi-Fi, or when the Wi-Fi-only preference is off.
            // Otherwise an alert receives the id and URL and decides.
            if(PressMatrixApplication.isConnectedToWifi() || !isOnlyDownloadViaWifiAllowed() ){
                downloadEdition(); 
            } else{
                DialogHelper.showAlertDialogDownloadWithoutWifi(mActivity, mEmagId, mDownloadUrl);
            }
        } else if (v.getId() == R.id.edition_details_price_button) {
            purchaseEdition();
        } else if (v.getId() == R.id.edition_details_preview_button) {
            downloadOrOpenPreview();
        }
    }

    
    /**
     * This preference defaults to false, so downloads over mobile data are allowed unless the user
     * has turned it on.
     */
    private boolean isOnlyDownloadViaWifiAllowed() {
        return PressMatrixApplication
                .getPreferences()
                .getBoolean("download_only_via_wifi", false);
    }

    public void openPurchaseWebView(String url) {
        // SCREEN_ORIENTATION_BEHIND makes the activity follow the orientation of the activity
        // beneath it while the purchase page is open.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        // The tag is true only for a real URL. onPageFinished then clears history once, so back
        // cannot leave the purchase flow for pages loaded earlier.
        mWebView.setTag(Boolean.valueOf(url != null));
        if (url != null) {
            // Padding is removed so the page fills the dialog. closePurchaseWebView puts the
            // 30-pixel padding back.
            findViewById(R.id.edition_details_main_layout).setPadding(0, 0, 0, 0);
            mWebView.loadUrl(url);
            mWebView.setVisibility(View.VISIBLE);
        }
        // All action buttons are hidden even when url is null and nothing was loaded.
        setButtonState(STATE_NONE_BUTTON);
    }

    public WebView getWebView() {
        return mWebView;
    }

    public Bundle getSetUpBundle() {
        return mSetUpBundle;
    }

    public int getButtonState() {
        return mButtonState;
    }

    private void initWebView() {
        WebSettings wSett = mWebView.getSettings();
        // JavaScript is enabled for the purchase pages loaded in this view.
        wSett.setJavaScriptEnabled(true);
        wSett.setSupportZoom(false);

        // Touches give the web view focus if it lacks it. Returning false lets the WebView still
        // handle the event itself.
        mWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // Hidden until openPurchaseWebView loads a page into it.
        mWebView.setVisibility(View.GONE);
    }

    private void setButtonListeners() {
        mPreviewButton.setOnClickListener(this);
        mPriceButton.setOnClickListener(this);
        mCloseButton.setOnClickListener(this);
        mDownloadButton.setOnClickListener(this);
    }

    private void setEditionTitle() {
        ((TextView) findViewById(R.id.edition_details_edition_title_text_view))
                .setText(mSetUpBundle.getString("com.welderel.pressmatrix.android.shop.activity.TitleActivity.editionTitle"));
    }

    private void setEditionGeneralInfo() {
        TextView dateTextView = (TextView) findViewById(R.id.edition_details_general_info_text_view);
        // The published date is stored as a string of Unix time. Long.valueOf throws
        // NumberFormatException if it is not numeric, and a newline is appended after the
        // formatted date.
        dateTextView.setText(mActivity.getResources().getString(R.string.released_on)
                + TitleActivity.convertUnixTimeToFullDateString(Long.valueOf(mSetUpBundle
                        .getString("com.welderel.pressmatrix.android.shop.activity.TitleActivity.publishedDate"))) + "\n");
    }

    private void setWebViewClient() {
        // A new client is set on each setUp, so mReloadedUrl starts empty for each edition shown.
        mWebView.setWebViewClient(new WebViewClient() {

            // The page last reloaded after an error; it is not reloaded a second time.
            private String mReloadedUrl;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link opens inside this web view instead of handing the URL to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The blocker is created only if none is visible, so redirects within one load do
                // not stack blockers.
                if (!PressMatrixApplication.isUiBlockerVisible()) {
                    PressMatrixApplication.setUpUiBlocker(mActivity);
                    PressMatrixApplication.showUiBlocker(true);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Clears the webview history, if user entered a new url
                if ((Boolean) view.getTag()) {
                    view.clearHistory();
                    view.setTag(Boolean.valueOf(false));
                }
                // Dismiss UI blocker
                if (PressMatrixApplication.isUiBlockerVisible()) {
                    PressMatrixApplication.dismissUiBlocker();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int code, String desc, String url) {
                // Only reload the page if there is actually a connection, and only once per page
                if (PressMatrixApplication.isNetworkAvailable() && !url.equals(mReloadedUrl)) {
                    // Remembering the URL means a second error on the same page is not retried,
                    // while an error on a different page gets one retry.
                    mReloadedUrl = url;
                    view.reload();
                }
                super.onReceivedError(view, code, desc, url);
            }
        });
    }

    private void setEditionDiscription() {
        TextView descriptionTextView = (TextView) findViewById(R.id.edition_details_edition_text_view);
        // The HTML description is trimmed before parsing, so surrounding whitespace does not add
        // blank lines to the text view.
        descriptionTextView.setText(Html.fromHtml(mSetUpBundle.getString("com.welderel.pressmatrix.android.shop.activity.TitleActivity.contentHtml").trim()));
    }

    private Bitmap getCoverBitmap() {
        Bitmap bitmap;
        try {
            // Loads the decrypted cover from downloads/<id>.png. An OutOfMemoryError is retried
            // once with the same call, and a second one propagates to the caller.
            bitmap = BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath("downloads/"
                    + mEmagId + ".png"));
        } catch (OutOfMemoryError e) {
            bitmap = BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath("downloads/"
                    + mEmagId + ".png"));
        }
        return bitmap;
    }

    private void setCoverBitmap(Bitmap bitmap) {
        ImageView imageView = (ImageView) findViewById(R.id.edition_details_edition_cover_image_view);
        // A null bitmap, such as a cover that has not been downloaded, falls back to the default
        // cover drawable.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.cover_default);
        }
    }

    private void setButtonState(int state) {
        // Price and download buttons are never visible together. The price and download states
        // only ever show the preview button, and leave it as it was when the flag is off.
        mButtonState = state;
        switch (state) {
            case STATE_PRICE_BUTTON:
                mPriceButton.setVisibility(View.VISIBLE);
                mPriceButton.setEnabled(true);
                mDownloadButton.setVisibility(View.GONE);
                if (mShowPreviewButton) {
                    mPreviewButton.setVisibility(View.VISIBLE);
                }
                break;
            case STATE_DOWNLOAD_BUTTON:
                mPriceButton.setVisibility(View.GONE);
                // The price button is enabled in every state. Clicks are instead controlled
                // through setClickable.
                mPriceButton.setEnabled(true);
                mDownloadButton.setVisibility(View.VISIBLE);
                if (mShowPreviewButton) {
                    mPreviewButton.setVisibility(View.VISIBLE);
                }
                break;
            case STATE_NONE_BUTTON:
                mPriceButton.setVisibility(View.GONE);
                mPriceButton.setEnabled(true);
                mDownloadButton.setVisibility(View.GONE);
                mPreviewButton.setVisibility(View.GONE);
                break;
            case STATE_PENDING_BUTTON:
                mPriceButton.setVisibility(View.VISIBLE);
                // The pending text stays on the button until onResponse sets a price text. The
                // price state itself never changes the label.
                mPriceButton.setText(R.string.please_wait);
                mPriceButton.setEnabled(true);
                mPriceButton.setClickable(false);
                mDownloadButton.setVisibility(View.GONE);
                mPreviewButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // Only the pending state leaves the price button unclickable. Every other state, including
        // unknown values, makes it clickable again.
        if (state != STATE_PENDING_BUTTON) {
            mPriceButton.setClickable(true);
        }
    }

    private void setScrollViewTouchable() {
        // WORKAROUND to make scroll view's content scrollable...
        View view = findViewById(R.id.edition_details_edition_content_scrollview);
        if (view != null) {
            // On each touch, the listener asks parent views not to intercept further events, so
            // the scroll view keeps the gesture. Returning false leaves the actual scrolling to
            // the view.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }
    }

    private void setCostsText(boolean isFree) {
        // The costs label is shown only when the app configuration enables it. isFree chooses
        // between the free text and the charged text.
        if (PressMatrixApplication.getBooleanValue("show_edition_details_price_label")) {
            int resourceId = isFree ? R.string.details_dialog_costs_for_free
                    : R.string.details_dialog_costs_charged;
            TextView costsTextView = (TextView) findViewById(R.id.edition_details_edition_costs);
            costsTextView.setText(resourceId);
        }
    }

    private void setServiceAdvantagesText() {
        if (PressMatrixApplication.getBooleanValue("show_edition_details_benefits")) {
            Resources resources = PressMatrixApplication.getApplicationInstance().getResources();
            String headline = resources.getString(R.string.edition_detail_view_benefits_headline);
            String point1 = resources.getString(R.string.edition_detail_view_benefits_point_1);
            String point2 = resources.getString(R.string.edition_detail_view_benefits_point_2);
            String point3 = resources.getString(R.string.edition_detail_view_benefits_point_3);

            // The headline and three points are inserted into an HTML template. ListTagHandler
            // receives any tags that Html.fromHtml does not handle itself.
            String htmlText = resources.getString(R.string.details_dialog_service_advantages,
                    headline, point1, point2, point3);

            Spanned text = Html.fromHtml(htmlText, null, new ListTagHandler());
            TextView serviceAdvantagesTextView = (TextView) findViewById(R.id.edition_details_service_advantages);
            serviceAdvantagesTextView.setText(text);
        }
    }

    private void closeDetailsDialog() {
        // The web view is closed first, so its state and padding are reset before the activity
        // closes the details.
        closePurchaseWebView();
        mActivity.closeDetails();
    }

    /**
     * This downloads the emag by its emagId
     */
    private void downloadEdition() {
        // This uses the URL from the last successful download-URL response.
        DownloadManager.getInstance().downloadEdition(mActivity, mEmagId, mDownloadUrl);
    }

    /**
     * This will purchase an emag out of the shop
     */
    private void purchaseEdition() {
        // A purchase proceeds only when registration is not required or the login type is
        // "normal". Any other case does nothing, without feedback.
        if (!PressMatrixApplication.getBooleanValue("user_registration_required")
                || LoginHelper.getInstance().getLoginType().equalsIgnoreCase("normal")) {
            HashMap<String, String> flurryParams = new HashMap<String, String>();
            if (PressMatrixApplication.isNetworkAvailable()) {
                flurryParams.put("editionId", getFlurryEditionIdValue());
                flurryParams.put("methode", "Paypal");

                FlurryHelper.logEvent("edition_purchase", FlurryHelper.collectParams(flurryParams));
                // The blocker shown here is dismissed by the web view's onPageFinished, or by
                // onResponse when no purchase URL comes back.
                PressMatrixApplication.setUpUiBlocker(mActivity);
                PressMatrixApplication.showUiBlocker(true);
                // The purchase URL is read from the stored database record for mEmagId, not from
                // the setup bundle.
                new ParseArchiveUrlTask(this, AUTH_REQUEST_PURCHASE_URL)
                        .execute(PressMatrixApplication.getDatabaseAdapter().getEmag(mEmagId).purchase_url);
            } else {
                Toast.makeText(mActivity,
                        mActivity.getString(R.string.no_internet_connection_purchase), Toast.LENGTH_SHORT).show();
            }
        } 
    }

    
    
    private void downloadOrOpenPreview() {
        // If the edition is not stored yet, the preview URL is resolved and the dialog closes
        // without waiting. onResponse then queues the download.
        if (!FileHelper.isEmagDownloaded(mEmagId, true)) {
            if (PressMatrixApplication.isNetworkAvailable()) {
                new ParseArchiveUrlTask(this, AUTH_REQUEST_PREVIEW_URL)
                        .execute(mSetUpBundle.getString("com.welderel.pressmatrix.android.shop.activity.TitleActivity.editionPreviewUri"));
                mActivity.closeDetails();
            } else {
                Toast.makeText(mActivity,
                        mActivity.getString(R.string.no_internet_connection_short), Toast.LENGTH_SHORT).show();
            }
        } else {
            // When the edition is already stored, it opens in the reader without any network
            // access, and the opening is logged for analytics.
            mActivity.setLastOpenedEmagId(mEmagId);

            mActivity.openEmag(mEmagId, false, true);

            HashMap<String, String> flurryEventTimedParams = new HashMap<String, String>();
            flurryEventTimedParams.put("editionId", getFlurryEditionIdValue());
            FlurryHelper.logEvent("preview_open_reader", FlurryHelper.collectParams(flurryEventTimedParams));
        }
    }
    
    private void closePurchaseWebView() {
        // This always switches to the price state, whatever the state was before the web view
        // opened.
        mWebView.setVisibility(View.GONE);
        findViewById(R.id.edition_details_main_layout).setPadding(30, 30, 30, 30);
        setButtonState(STATE_PRICE_BUTTON);
    }

    private String getFlurryEditionIdValue() {
        // Combines the app name, edition title and id into one value. Every analytics event in
        // this dialog uses it.
        return FlurryHelper.concatenateValueParams(
                mActivity.getString(R.string.app_name),
                mSetUpBundle.getString("com.welderel.pressmatrix.android.shop.activity.TitleActivity.editionTitle"), mEmagId);
    }
}
