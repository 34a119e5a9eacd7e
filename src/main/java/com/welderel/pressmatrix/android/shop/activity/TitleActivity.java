/*
 * Runs the kiosk screen: a grid of editions read from the local database, filtered by the selected
 * category and by one of three tabs (all, archived, downloaded), plus a pull-down category picker,
 * a branded tab bar and an edition details dialog. loadFromDbAndShowShop rebuilds mTitleMeta from
 * the emag cursor and hands its list to ImageAdapter, which binds covers, titles and per-edition
 * download progress. An "UPDATE_UI" broadcast receiver refreshes those cells or reloads the whole
 * grid. Grid taps go through navigateTo to the reader, the details dialog, a delete prompt or a
 * cancel-download prompt. Archive listings and download URLs are fetched through
 * ParseArchiveUrlTask and come back in onResponse, tagged with one of two request codes. The
 * adapter reads shared state such as mCurrentState, mDeleteMode and mShouldLoadCover on every
 * bind, so each change to them is followed by a notifyDataSetChanged.
 */
package com.welderel.pressmatrix.android.shop.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welderel.pressmatrix.android.BaseActivity;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.DatabaseAdapter;
import com.welderel.pressmatrix.android.database.entity.internal.Category;
import com.welderel.pressmatrix.android.database.entity.internal.Emag;
import com.welderel.pressmatrix.android.jsonentity.Edition;
import com.welderel.pressmatrix.android.jsonentity.TitleMeta;
import com.welderel.pressmatrix.android.reader.activity.BookmarksActivity;
import com.welderel.pressmatrix.android.reader.activity.MagazinReaderActivity;
import com.welderel.pressmatrix.android.shop.view.EditionDetailsDialog;
import com.welderel.pressmatrix.android.shop.view.RotatedTextView;
import com.welderel.pressmatrix.android.task.AsyncDrawable;
import com.welderel.pressmatrix.android.task.BitmapWorkerTask;
import com.welderel.pressmatrix.android.task.DownloadEditionCoverTask;
import com.welderel.pressmatrix.android.task.IAsyncTaskCallback;
import com.welderel.pressmatrix.android.task.ParseArchiveUrlTask;
import com.welderel.pressmatrix.android.task.ParseProfileTask;
import com.welderel.pressmatrix.android.task.PrepareMagTask;
import com.welderel.pressmatrix.android.task.SearchIndexingTask;
import com.welderel.pressmatrix.android.task.SearchResultDatabaseHelper;
import com.welderel.pressmatrix.android.task.SplashAsyncTask;
import com.welderel.pressmatrix.android.util.BitmapLoader;
import com.welderel.pressmatrix.android.util.BroadcastHelper;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.DialogHelper;
import com.welderel.pressmatrix.android.util.DownloadManager;
import com.welderel.pressmatrix.android.util.FlurryHelper;
import com.welderel.pressmatrix.android.util.JsonHelper;
import com.welderel.pressmatrix.android.util.LoginHelper;
import com.welderel.pressmatrix.android.util.SharedPreferencesHelper;
import com.welderel.pressmatrix.android.util.Utils;
import com.welderel.pressmatrix.android.util.io.EncryptionHelper;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IAsyncTaskCallback so the help-content setup started from onClickMenuHelp reports
 * back through preTask and postTaskFinished. Implements ParseArchiveUrlTask.Callback so archive
 * listings and authorized download URLs arrive in onResponse.
 */
public class TitleActivity extends BaseActivity implements IAsyncTaskCallback, ParseArchiveUrlTask.Callback {

    private static final String LOG_TAG = TitleActivity.class.getSimpleName();

    /**
     * Bundle keys for the details dialog. getEmagAsBundle fills them from an Emag row, storing the
     * price as a string and the file size as a long.
     */
    public static final String INTENT_KEY_EDITION_TITLE = "com.welderel.pressmatrix.android.shop.activity.TitleActivity.editionTitle";
    public static final String INTENT_KEY_PUBLISHED_DATE = "com.welderel.pressmatrix.android.shop.activity.TitleActivity.publishedDate";
    public static final String INTENT_KEY_PRICE = "com.welderel.pressmatrix.android.shop.activity.TitleActivity.price";
    public static final String INTENT_KEY_CURRENCY = "com.welderel.pressmatrix.android.shop.activity.TitleActivity.currency";
    public static final String INTENT_KEY_EDITION_PREVIEW_URI = "com.welderel.pressmatrix.android.shop.activity.TitleActivity.editionPreviewUri";
    public static final String INTENT_KEY_EDITION_CONTENT_HTML = "com.welderel.pressmatrix.android.shop.activity.TitleActivity.contentHtml";
    public static final String INTENT_KEY_EDITION_AUTHORIZE_URL = "com.welderel.pressmatrix.android.shop.activity.TitleActivity.authorize_url";
    public static final String INTENT_KEY_EDITION_FILE_SIZE = "com.welderel.pressmatrix.android.shop.activity.TitleActivity.file_size";

    public static final int STATUS_EDITION_NOT_PUBLISHED = 0;
    public static final int STATUS_EDITION_PUBLISHED = 1;

    public static final String STATUS_EDITION_OPEN = "Open";
    /**
     * Written as the purchased value for every edition that arrives through the archive listing in
     * UpdateArchivedEditionsTask.
     */
    public static final String STATUS_EDITION_PURCHASED = "Yes";
    public static final String STATUS_EDITION_NOT_PURCHASED = "No";

    public static final int FILTER_ALL_EDITIONS = 0;
    public static final int FILTER_PURCHASED_EDITIONS = 1;

    /**
     * Request codes passed into ParseArchiveUrlTask and handed back to onResponse, which uses them
     * to tell an archive listing apart from a download-URL lookup.
     */
    private static final int AUTH_REQUEST_ALL_ARCHIVED_EDITIONS = 101;
    private static final int AUTH_REQUEST_DOWNLOAD_URL = 102;

    /**
     * Duration value handed to PullDownAnimation for every open or close of the category panel.
     */
    private static final int CATEGORIES_ANIMATION_DURATION = 500;

    /**
     * Cover alpha on the 0 to 255 scale taken by ImageView.setAlpha(int). ALPHA_LOW dims covers
     * that are downloading or cannot be deleted, and ALPHA_HIGH restores full opacity.
     */
    private static final int ALPHA_LOW = 80;
    private static final int ALPHA_HIGH = 255;

    private static final SimpleDateFormat mMonthYearFormat = new SimpleDateFormat("MMMMMMMMMM yyyy");
    /**
     * Gives a two-digit day, a dot, the full month name in the default locale and the year. It is
     * used only through convertUnixTimeToFullDateString.
     */
    private static final SimpleDateFormat mDayMonthYearFormat = new SimpleDateFormat("dd. MMMMMMMMMM yyyy");

    /**
     * Single Date shared by every call to convertUnixTimeToFullDateString and reset with setTime
     * each time.
     */
    private static final Date mDate = new Date();

    /**
     * Grid tab. ALL shows editions from the profile listing plus fully downloaded ones, ARCHIVED
     * shows rows flagged archived, and DOWNLOADED shows only fully downloaded editions. See the
     * switch in loadFromDbAndShowShop.
     */
    enum Filter {
        ALL, ARCHIVED, DOWNLOADED
    }

    private LayoutInflater mInflater;
    private GridView mEditionGrid;
    private ImageAdapter mImageAdapter;
    public Filter mCurrentState;
    private TitleMeta mTitleMeta;
    private Button mButtonEdit;
    private Button mAllEditionsButton;
    private Button mArchivedEditionsButton;
    private Button mDownloadedEditionsButton;
    private BroadcastReceiver mUpdateUIReceiver;
    /**
     * True while the grid is in delete mode. ImageAdapter.checkDeleteMode and navigateTo read it;
     * setFilter, onBackPressed and checkEditButtonState turn it off.
     */
    private boolean mDeleteMode;
    /**
     * Set while an archive listing request is pending. It blocks a second request and tells
     * UpdateArchivedEditionsTask to reload the grid once, after which that task clears it.
     */
    private boolean mReactOnResponse;
    private SharedPreferences.OnSharedPreferenceChangeListener mSpecialSharedPrefsListener;
    /**
     * Set when the reader asks to reopen an edition or the help edition, so the next onResume
     * skips the profile refresh. Any reader result that is not handled explicitly clears it.
     */
    private boolean mReopen;

    /**
     * Static so the id survives this activity being recreated while the reader is open. A
     * RESULT_REOPEN from the reader reopens this edition.
     */
    private static long mLastOpenedEmagId;

    /**
     * Maps an edition id to the grid cell showing it, kept only while that edition has a download
     * queued or running. The broadcast receiver looks cells up here to redraw progress. Soft
     * references may be cleared, so every lookup handles a null referent.
     */
    private final HashMap<Long, SoftReference<ImageAdapter.ViewHolder>> mDownloadViewsMap = new HashMap<Long, SoftReference<ImageAdapter.ViewHolder>>();
    private EditionDetailsDialog mDetailsDialog;

    public Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public DisplayMetrics mDisplayMetrics;

    /**
     * Bundle keys for onSaveInstanceState. The dialog keys let onCreate reopen the details dialog
     * and its purchase page after recreation.
     */
    private final String SAVED_INSTANCE_KEY_STATE_FILTER = "STATE_FILTER";
    private final String SAVED_INSTANCE_KEY_EDIT_STATE_FILTER = "EDIT_STATE_FILTER";
    private final String SAVED_INSTANCE_KEY_MENU_VISIBILITY_FILTER = "MENU_VISIBILITY_FILTER";
    private final String SAVED_INSTANCE_KEY_DIALOG_FILTER = "DIALOG_FILTER";
    private final String SAVED_INSTANCE_KEY_DIALOG_WEBVIEW_SHOWN = "DIALOG_WEBVIEW_SHOWN";
    private final String SAVED_INSTANCE_KEY_DIALOG_WEBVIEW_URL = "DIALOG_WEBVIEW_URL";
    private final String SAVED_INSTANCE_KEY_DIALOG_BUNDLE = "DIALOG_BUNDLE";
    private final String SAVED_INSTANCE_KEY_CHILD_FILTER = "CHILD_FILTER";
    private final String SAVED_INSTANCE_KEY_BUNDLE_FILTER = "BUNDLE_FILTER";

    private SharedPreferencesHelper mPreferences;

    /**
     * Row position of the checked category in the picker, restored from the selectedCategoryPos
     * preference. A value of -1 puts the checkmark on the first row.
     */
    private int mSelectedCategory = -1;
    private LinearLayout mCategoryInnerLayout;
    private RelativeLayout mCategoryOuterLayout;
    private Button mCategoryGrip;
    private TextView mChoosenCategory;
    private CategoriesAdapter mCategoryAdapter;
    /**
     * Full height of the expanded category list, measured once in the global layout listener. It
     * is the drag limit and the animation end height.
     */
    private int mCategoryInnerLayoutHeight;
    private final Matrix mMatrix = new Matrix();
    private ImageView mTitleLogo;
    private ImageView mHeaderShadow;
    private boolean mAlertIsVisible = false;

    private TextView mMenuBookmarks;
    private TextView mMenuSearch;
    private TextView mMenuSpecial;
    private TextView mMenuHelp;
    private TextView mMenuSettings;
    private TextView mMenuDebug;
    /**
     * When true, the next binds start cover loading tasks; when false, they keep the current
     * drawables. setShouldLoadCover sets it, and ImageAdapter.loadCover turns it back on after the
     * last visible cell is bound.
     */
    private boolean mShouldLoadCover = true;
    private long mStartTime;
    private boolean mIsCategoryOpen = false;
    private boolean mHideTabbarText = true;
    /**
     * Lets startParseProfileTaskIfNecessary show the blocking overlay only on its first run for
     * this activity instance.
     */
    private boolean mShowUiBlocker = true;
    /**
     * Number of grid cells that were visible when setShouldLoadCover last ran.
     */
    private int mVisibleItems = 0;
    /**
     * Edition chosen for download by the reader or the bookmarks screen. startParseArchiveUrlTask
     * looks up its authorize URL, and onResponse downloads it.
     */
    private long mEmagIdForDownload = 0;

    /**
     * Builds the views in a fixed order. mPreferences must be set before initCategories and
     * initCustomMenu read it, and the receiver is registered before any task can broadcast. A
     * details dialog saved in onSaveInstanceState is reopened before the grid is filled.
     * checkNetwork runs last because it needs the editions loaded by loadFromDbAndShowShop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useHardwareAcceleration();
        setContentView(R.layout.activity_title);

        mInflater = getLayoutInflater();
        mImageAdapter = new ImageAdapter();
        mCurrentState = Filter.ALL;

        PressMatrixApplication.setUpUiBlocker(this);
        mDisplayMetrics = getResources().getDisplayMetrics();

        setupBrandableBackgrounds();
        mReopen = false;

        mPreferences = PressMatrixApplication.getPreferences();

        mButtonEdit = (Button) findViewById(R.id.title_edit_button);
        mTitleLogo = (ImageView) findViewById(R.id.title_grid_logo);

        initUpdateUIReceiver();

        // The logo opens the shop link in a browser only when branding supplies a non-empty
        // shop_logo_url; otherwise a tap on it does nothing.
        if (PressMatrixApplication.getStringValue("shop_logo_url") != null && PressMatrixApplication.getStringValue("shop_logo_url").length() > 0) {
            mTitleLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openExternalBrowser(TitleActivity.this, PressMatrixApplication.getStringValue("shop_logo_url"));
                }
            });
        }

        // A long press shows the app's version name in a toast. Returning false leaves the long
        // press unconsumed, so the click listener set above can also run on release.
        mTitleLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    Toast.makeText(TitleActivity.this, getPackageManager().getPackageInfo(getPackageName(), 0).versionName, Toast.LENGTH_SHORT).show();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                return false;
            }
        });

        mChoosenCategory = (TextView) findViewById(R.id.category_choosen_text);
        initCategories();
        initCustomMenu();

        mEditionGrid = (GridView) findViewById(R.id.title_grid_view);

        mDetailsDialog = new EditionDetailsDialog(this);

        // The offline panel starts hidden; checkNetwork and the broadcast receiver are what show
        // it.
        findViewById(R.id.connection_not_available_container).setVisibility(View.GONE);

        mAllEditionsButton = (Button) findViewById(R.id.title_grid_all_editions);
        mArchivedEditionsButton = (Button) findViewById(R.id.title_grid_archived_editions);
        mDownloadedEditionsButton = (Button) findViewById(R.id.title_grid_downloaded_editions);

        // This flag is true only when saveDetailsDialogState ran, that is, when the dialog was
        // showing at the moment state was saved.
        if (savedInstanceState != null && savedInstanceState.getBoolean(SAVED_INSTANCE_KEY_DIALOG_FILTER)) {
            reOpenDetails(savedInstanceState);
        }

        mEditionGrid.setAdapter(mImageAdapter);
        mEditionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                navigateTo(position);
            }
        });

        loadFromDbAndShowShop();
        checkNetwork();
    }

    /**
     * Must run after loadFromDbAndShowShop, which sets mTitleMeta unless the storage cannot be
     * read. The offline panel replaces the grid only when there is no network and nothing is
     * stored to show.
     */
    private void checkNetwork() {
        if (!PressMatrixApplication.isNetworkAvailable() && (mTitleMeta == null || mTitleMeta.mEditions.isEmpty())) {
            mEditionGrid.setVisibility(View.GONE);
            findViewById(R.id.connection_not_available_container).setVisibility(View.VISIBLE);
            mCategoryOuterLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The hardware acceleration window flag exists from API 11 on, and GINGERBREAD_MR1 is API 10,
     * so only newer versions set it.
     */
    private void useHardwareAcceleration() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    /**
     * Handles the UPDATE_UI broadcast in two independent steps. When DOWNLOAD_PROGRESS_ID is
     * present, it first redraws that edition's cell. It then does exactly one of four things: a
     * full reload, showing the offline panel, a cover refresh, or a general refresh that rechecks
     * the edit button and keeps the current covers.
     */
    private void initUpdateUIReceiver() {
        mUpdateUIReceiver = new BroadcastReceiver() {
            private ImageAdapter.ViewHolder mViews;
            private SoftReference<ImageAdapter.ViewHolder> mReference;
            private long mTaskId;

            @Override
            public void onReceive(Context context, Intent intent) {
                mTaskId = intent.getLongExtra("DOWNLOAD_PROGRESS_ID", -1);
                if (mTaskId != -1) {
                    mReference = mDownloadViewsMap.get(mTaskId);
                    if (mReference != null) {
                        mViews = mReference.get();
                        // The id check is needed because GridView recycles holders. getView
                        // reassigns mId, so a map entry can point at a cell that now shows another
                        // edition.
                        if (mViews != null && mViews.mId == mTaskId) {
                            updateDownloadViews(mViews);
                        }
                    }
                    // A canceled download needs no further progress updates, so its cell leaves
                    // the map after this last redraw.
                    if (intent.getBooleanExtra("DOWNLOAD_CANCELED", false)) {
                        mDownloadViewsMap.remove(mTaskId);
                    }
                }
                if (intent.getBooleanExtra("RELOAD_SHOP", false)) {
                    loadFromDbAndShowShop();
                } else if (intent.getBooleanExtra("SHOW_NO_CONNECTION", false)) {
                    PressMatrixApplication.dismissUiBlocker();
                    mEditionGrid.setVisibility(View.GONE);
                    findViewById(R.id.connection_not_available_container).setVisibility(View.VISIBLE);
                    mCategoryOuterLayout.setVisibility(View.GONE);
                } else if (intent.getBooleanExtra("RELOAD_COVERS", false)) {
                    mImageAdapter.notifyDataSetChanged();
                } else {
                    // Default branch: download state may have changed, so the edit button is
                    // rechecked and cells are rebound without restarting cover loads.
                    checkEditButtonState();
                    setShouldLoadCover(false);
                    mImageAdapter.notifyDataSetChanged();
                }
            }
        };
        registerReceiver(mUpdateUIReceiver, new IntentFilter("UPDATE_UI"));
    }

    /**
     * Button handler on the offline panel. With a network, it shows the blocker, restarts the
     * profile download and swaps the panel back for the grid and category picker. Without a
     * network, it only shows a toast.
     */
    public void retryNetworkConnection(View view) {
        if (PressMatrixApplication.isNetworkAvailable()) {
            PressMatrixApplication.setUpUiBlocker(this);
            PressMatrixApplication.showUiBlocker(true);
            PressMatrixApplication.getParseProfileTask().startDownload();

            mEditionGrid.setVisibility(View.VISIBLE);
            findViewById(R.id.connection_not_available_container).setVisibility(View.GONE);
            mCategoryOuterLayout.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection_shop), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies branding colors. Each key is used only when present and starting with '#'. A value
     * Color.parseColor cannot read makes it throw IllegalArgumentException. A branded main
     * background color also clears the default image so the color shows.
     */
    private void setupBrandableBackgrounds() {
        ImageView mainBackground = (ImageView) findViewById(R.id.kiosk_background);
        ImageView headerBackground = (ImageView) findViewById(R.id.kiosk_header_background);
        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.title_header_layout);
        TextView logoText = (TextView) findViewById(R.id.title_logo_text_view);

        String color;

        if ((color = PressMatrixApplication.getStringValue("color_shop_background")) != null) {
            if (color.startsWith("#")) {
                mainBackground.setBackgroundColor(Color.parseColor(color));
                mainBackground.setImageDrawable(null);
            }
        }

        if ((color = PressMatrixApplication.getStringValue("color_shop_header_background")) != null) {
            if (color.startsWith("#")) {
                headerLayout.setBackgroundColor(Color.parseColor(color));
                headerBackground.setBackgroundDrawable(null);
            }
        }

        if ((color = PressMatrixApplication.getStringValue("color_shop_header_text")) != null) {
            if (color.startsWith("#")) {
                logoText.setTextColor(Color.parseColor(color));
            }
        }
    }

    /**
     * Opens bookmarks only after the bookmark migration preference is set. The result comes back
     * in onActivityResult under REQUEST_CODE_OPEN_BOOKMARKS.
     */
    public void onClickMenuBookmarks(View view) {
        mPreferences = PressMatrixApplication.getPreferences();
        if (mPreferences.getBoolean("bookmarks_migration_done", false)) {
            final Intent intent = new Intent(getBaseContext(), BookmarksActivity.class);
            startActivityForResult(intent, Constants.REQUEST_CODE_OPEN_BOOKMARKS);
            FlurryHelper.logEvent("show_bookmarks", FlurryHelper.collectParams());
        } else {
            Toast.makeText(this, R.string.toast_bookmarks_not_migrated, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Search opens only when Utils.isSearchReady returns true; otherwise a toast is shown.
     */
    public void onClickMenuSearch(View view) {
        if (Utils.isSearchReady()) {
            onSearchRequested();
        } else {
            Toast.makeText(this, R.string.toast_search_not_initialized, Toast.LENGTH_LONG).show();
        }
    }

    public void onClickMenuSpecial(View view) {
        final Intent specialInterestsIntent = new Intent(getBaseContext(), SpecialSharingActivity.class);
        startActivity(specialInterestsIntent);
        FlurryHelper.logEvent("kiosk_show_social_media", FlurryHelper.collectParams());
    }

    /**
     * The help edition's content lives under content/1. When that folder is missing,
     * SplashAsyncTask is started with this activity as its callback, and postTaskFinished opens
     * the help edition on success. mStartTime feeds the delay computed there.
     */
    public void onClickMenuHelp(View view) {
        final String helpEmagFolder = FileHelper.getFullPath("content/1");
        final File file = new File(helpEmagFolder);

        if (!file.exists()) {
            PressMatrixApplication.setUpUiBlocker(this);
            PressMatrixApplication.showUiBlocker(true);
            mStartTime = System.currentTimeMillis();
            new SplashAsyncTask(this).execute(true);
        } else {
            openHelpEmag(false);
        }
        FlurryHelper.logEvent("show_help", FlurryHelper.collectParams());
    }

    public void onClickMenuSettings(View view) {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsIntent);
        FlurryHelper.logEvent("kiosk_show_settings", FlurryHelper.collectParams());
    }

    public void onClickMenuDebug(View view) {
        Intent settingsIntent = new Intent(this, DebugSettingsActivity.class);
        startActivity(settingsIntent);
    }

    /**
     * When sharing is disabled and no special_interests_timestamp preference exists yet, the
     * special-interest entry stays hidden. A listener then reveals it as soon as that key is
     * written and unregisters itself, so it acts once.
     */
    private void initCustomMenu() {
        mMenuBookmarks = (TextView) findViewById(R.id.menu_bookmarks_button);
        mMenuSearch = (TextView) findViewById(R.id.menu_search_button);
        mMenuSpecial = (TextView) findViewById(R.id.menu_spi_button);
        mMenuHelp = (TextView) findViewById(R.id.menu_help_button);
        mMenuSettings = (TextView) findViewById(R.id.menu_settings_button);
        mMenuDebug = (TextView) findViewById(R.id.menu_debug_button);

        if (!mPreferences.contains("special_interests_timestamp") &&
                PressMatrixApplication.getBooleanValue("disable_sharing")) {
            mSpecialSharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if (key.equalsIgnoreCase("special_interests_timestamp")) {
                        mMenuSpecial.setVisibility(View.VISIBLE);
                        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
                    }
                }
            };
            mPreferences.registerOnSharedPreferenceChangeListener(mSpecialSharedPrefsListener);
        } else {
            mMenuSpecial.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on every onResume, so branding switches hide menu entries each time the screen returns.
     * The hide_tab_bar_titles and disable_hotzones_button preferences are seeded from branding
     * only when absent, so later user changes are kept. The hotzones preference takes its value
     * from the hide_hotzones_button branding key.
     */
    private void applyBrandingSettings() {
        if (PressMatrixApplication.getBooleanValue("disable_search")) {
            mMenuSearch.setVisibility(View.GONE);
        }
        if (PressMatrixApplication.getBooleanValue("disable_settings")) {
            mMenuSettings.setVisibility(View.GONE);
        }
        if (isSharingAndSpecialInterestDisabeled()) {
            mMenuSpecial.setVisibility(View.GONE);
        }
        if (PressMatrixApplication.getBooleanValue("hide_shop_help_button")) {
            mMenuHelp.setVisibility(View.GONE);
        }
        if (!mPreferences.contains("hide_tab_bar_titles")) {
            mPreferences.putBoolean("hide_tab_bar_titles", PressMatrixApplication.getBooleanValue("hide_tab_bar_titles"));
        }
        if (!mPreferences.contains("disable_hotzones_button")) {
            mPreferences.putBoolean("disable_hotzones_button", PressMatrixApplication.getBooleanValue("hide_hotzones_button"));
        }
        if (PressMatrixApplication.getBooleanValue("disable_bookmarks")) {
            mMenuBookmarks.setVisibility(View.GONE);
        }
        if (!PressMatrixApplication.isTestProfile()) {
            mMenuDebug.setVisibility(View.GONE);
        }
        // INVISIBLE rather than GONE keeps the space the filter tabs take in the header.
        if (PressMatrixApplication.getBooleanValue("disable_shop_filter")) {
            mAllEditionsButton.setVisibility(View.INVISIBLE);
            mArchivedEditionsButton.setVisibility(View.INVISIBLE);
            mDownloadedEditionsButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same test initCustomMenu uses to decide whether the special-interest entry starts hidden.
     */
    private boolean isSharingAndSpecialInterestDisabeled() {
        return !mPreferences.contains("special_interests_timestamp") &&
                PressMatrixApplication.getBooleanValue("disable_sharing");
    }

    /**
     * Wires the pull-down category picker. A GestureDetector drives the grip button, and the
     * list's height is measured once after layout. Tapping a row stores the category, closes the
     * panel and reloads the grid.
     */
    private void initCategories() {
        mHeaderShadow = (ImageView) findViewById(R.id.kiosk_header_shadow);
        mCategoryGrip = (Button) findViewById(R.id.category_grip);
        mCategoryInnerLayout = (LinearLayout) findViewById(R.id.category_inner_layout);
        mCategoryOuterLayout = (RelativeLayout) findViewById(R.id.category_outer_layout);

        mSelectedCategory = mPreferences.getInt("selectedCategoryPos", 0);

        mCategoryGrip.setTextColor(getResources().getColor(android.R.color.transparent));

        // Returning true consumes every touch that lands on the panel itself.
        mCategoryOuterLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        final CategoryGestureListener categoryGestureListener = new CategoryGestureListener();
        final GestureDetector detector =  new GestureDetector(categoryGestureListener);
        // A tap opens or closes the panel fully through onSingleTapConfirmed. A drag leaves
        // mIsEventConsumed false, so on finger-up the panel finishes with a partial animation from
        // its dragged height. Resetting the flag stops a later tap from repeating that step.
        // Returning false lets the grip still handle the event as a button.
        mCategoryGrip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                if (!categoryGestureListener.isEventConsumed() && event.getAction() == MotionEvent.ACTION_UP) {
                    animateCategories(false);
                    categoryGestureListener.setIsEventConsumed(true);
                }
                return false;
            }
        });

        // Acts only once categories exist. The list must first be laid out at full height; it is
        // then hidden and the listener removed, so later layouts cannot overwrite
        // mCategoryInnerLayoutHeight.
        mCategoryInnerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mCategoryAdapter.getCount() > 0) {
                    mCategoryInnerLayoutHeight = mCategoryInnerLayout.getHeight();
                    mCategoryInnerLayout.setVisibility(View.GONE);
                    mCategoryInnerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        final ListView list = (ListView) findViewById(R.id.category_content);
        mCategoryAdapter = new CategoriesAdapter();
        list.setAdapter(mCategoryAdapter);
        // Both the category id and the row position are persisted. loadFromDbAndShowShop filters
        // by selectedCategory, and initCategories restores the checkmark from selectedCategoryPos.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                mSelectedCategory = position;
                mChoosenCategory.setText(((Category) adapter.getItemAtPosition(position)).name);
                // Rebinds every row so the checkmark moves to the new position.
                mCategoryAdapter.notifyDataSetInvalidated();
                closeCategories();
                Category cat = (Category) adapter.getItemAtPosition(position);
                mPreferences.putLong("selectedCategory", cat.id);
                mPreferences.putInt("selectedCategoryPos", mSelectedCategory);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("categoryId", String.valueOf(cat.id));
                FlurryHelper.logEvent("kiosk_change_category", FlurryHelper.collectParams(params));
                loadFromDbAndShowShop();

            }
        });
    }

    /**
     * With titles hidden, the text is cleared and the icon goes in the left drawable slot. With
     * titles shown, the icon moves to the top slot above the text. All six buttons follow this
     * same pattern.
     */
    private void setupTabbarButtons() {
        mHideTabbarText = mPreferences.getBoolean("hide_tab_bar_titles", false);

        mMenuBookmarks.setText(mHideTabbarText ? "" : getString(R.string.button_text_bookmarks));
        mMenuBookmarks.setCompoundDrawablesWithIntrinsicBounds(
                mHideTabbarText ? getResources().getDrawable(R.drawable.kiosk_tabbar_bookmark_selector) : null,
                mHideTabbarText ? null : getResources().getDrawable(R.drawable.kiosk_tabbar_bookmark_selector),
                null, null);

        mMenuSearch.setText(mHideTabbarText ? "" : getString(R.string.button_text_search));
        mMenuSearch.setCompoundDrawablesWithIntrinsicBounds(
                mHideTabbarText ? getResources().getDrawable(R.drawable.kiosk_tabbar_search_selector) : null,
                mHideTabbarText ? null : getResources().getDrawable(R.drawable.kiosk_tabbar_search_selector),
                null, null);

        mMenuSpecial.setText(mHideTabbarText ? "" : getString(R.string.button_text_special));
        mMenuSpecial.setCompoundDrawablesWithIntrinsicBounds(
                mHideTabbarText ? getResources().getDrawable(R.drawable.kiosk_tabbar_spi_selector) : null,
                mHideTabbarText ? null : getResources().getDrawable(R.drawable.kiosk_tabbar_spi_selector),
                null, null);

        mMenuHelp.setText(mHideTabbarText ? "" : getString(R.string.button_text_help));
        mMenuHelp.setCompoundDrawablesWithIntrinsicBounds(
                mHideTabbarText ? getResources().getDrawable(R.drawable.kiosk_tabbar_help_selector) : null,
                mHideTabbarText ? null : getResources().getDrawable(R.drawable.kiosk_tabbar_help_selector),
                null, null);

        mMenuSettings.setText(mHideTabbarText ? "" : getString(R.string.button_text_settings));
        mMenuSettings.setCompoundDrawablesWithIntrinsicBounds(
                mHideTabbarText ? getResources().getDrawable(R.drawable.kiosk_tabbar_settings_selector) : null,
                mHideTabbarText ? null : getResources().getDrawable(R.drawable.kiosk_tabbar_settings_selector),
                null, null);

        mMenuDebug.setText(mHideTabbarText ? "" : getString(R.string.debug));
        mMenuDebug.setCompoundDrawablesWithIntrinsicBounds(
                mHideTabbarText ? getResources().getDrawable(R.drawable.kiosk_tabbar_debug_selector) : null,
                mHideTabbarText ? null : getResources().getDrawable(R.drawable.kiosk_tabbar_debug_selector),
                null, null);
    }

    /**
     * When branding disables search, the request is reported as handled (true) without opening
     * search.
     */
    @Override
    public boolean onSearchRequested() {
        boolean onSearchRequested = true;
        if (!PressMatrixApplication.getBooleanValue("disable_search")) {
            FlurryHelper.logEvent("show_search", FlurryHelper.collectParams());
            onSearchRequested = super.onSearchRequested();
        }
        return onSearchRequested;
    }

    /**
     * Order matters here. Branding seeds the tab-bar preference before setupTabbarButtons reads
     * it. When no splash is pending, a missing selectedCategory is set to 0, meaning no category
     * filter, before loading. setCategories runs before the load because a single category
     * overwrites selectedCategory.
     */
    @Override
    protected void onResume() {
        applyBrandingSettings();
        startParseProfileTaskIfNecessary();
        checkArchiveButtonState();
        checkEditButtonState();

        if (!PressMatrixApplication.showSplash() && !mPreferences.contains("selectedCategory")) {
            mPreferences.putLong("selectedCategory", 0);
        }

        mCategoryAdapter.setCategories();
        loadFromDbAndShowShop();
        setupFilterButtons();
        setupTabbarButtons();

        super.onResume();
    }

    /**
     * Pairs with the registerReceiver call in onCreate.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mUpdateUIReceiver);
        super.onDestroy();
    }

    /**
     * Saves the filter ordinal and the delete mode. Dialog state is saved only while the dialog is
     * showing, and the flag written by saveDetailsDialogState is what onCreate checks.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(SAVED_INSTANCE_KEY_STATE_FILTER, mCurrentState.ordinal());

        if (mDetailsDialog != null && mDetailsDialog.isShowing()) {
            saveDetailsDialogState(savedInstanceState);
        }

        savedInstanceState.putBoolean(SAVED_INSTANCE_KEY_EDIT_STATE_FILTER, mDeleteMode);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Stores whether the purchase web view was on screen and its URL, so reOpenDetails can restore
     * it, plus the bundle the dialog was set up from.
     */
    private void saveDetailsDialogState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(SAVED_INSTANCE_KEY_DIALOG_FILTER, true);
        savedInstanceState.putBoolean(SAVED_INSTANCE_KEY_DIALOG_WEBVIEW_SHOWN, mDetailsDialog.getWebView().isShown());
        savedInstanceState.putString(SAVED_INSTANCE_KEY_DIALOG_WEBVIEW_URL, mDetailsDialog.getWebView().getUrl());
        savedInstanceState.putBundle(SAVED_INSTANCE_KEY_DIALOG_BUNDLE, mDetailsDialog.getSetUpBundle());
    }

    /**
     * Starts the shared profile download unless the reader is being reopened, the task is already
     * running, or there is no network. The callback reloads categories and the grid when
     * categories are parsed. A bad status toast is posted through runOnUiThread so it runs on the
     * UI thread whatever thread reports it.
     */
    private void startParseProfileTaskIfNecessary() {
        final ParseProfileTask parseProfileTask = PressMatrixApplication.getParseProfileTask();
        if (!mReopen && !parseProfileTask.getStatus().equals(AsyncTask.Status.RUNNING) && PressMatrixApplication.isNetworkAvailable()) {
            if (!PressMatrixApplication.isUiBlockerVisible() && mShowUiBlocker) {
                PressMatrixApplication.setUpUiBlocker(this);
                PressMatrixApplication.showUiBlocker(false);
                mShowUiBlocker = false;
            }

            parseProfileTask.setCallback(new ParseProfileTask.Callback() {
                @Override
                public void onParseCategoriesFinished() {
                    mCategoryAdapter.setCategories();
                    mImageAdapter.notifyDataSetChanged();
                }

                @Override
                public void onParseProfileFinished() {
                }

                @Override
                public void onBadResponse(final int statusCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showStatusCodeToast(PressMatrixApplication.getApplicationInstance(), statusCode);
                        }
                    });
                }
            });

            parseProfileTask.startDownload();
        }
    }

    /**
     * Routes results from settings, the reader and bookmarks. For RESULT_REOPEN from the reader,
     * mLastOpenedEmagId is reopened with asPreview set to whatever isEmagDownloaded(id, true)
     * returns. The detail results and RESULT_DOWNLOAD_EDITION read the edition id from the result
     * Intent, defaulting to 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.REQUEST_CODE_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    mDetailsDialog.updateButtonState();
                    break;
                default:
                    break;
            }
        } else if (requestCode == Constants.REQUEST_CODE_OPEN_EMAG) {
            switch (resultCode) {
                case Constants.RESULT_HELP_EMAG:
                    mReopen = true;
                    openHelpEmag(true);
                    break;
                case Constants.RESULT_REOPEN:
                    mReopen = true;
                    openEmag(mLastOpenedEmagId, false, FileHelper.isEmagDownloaded(mLastOpenedEmagId, true));
                    break;
                case Constants.RESULT_OPEN_DETAILS: {
                    long emagId = data.getLongExtra("com.welderel.android.pressmatrix.DOCUMENT_ID", 0);
                    openDetails(getEmagAsBundle(emagId));
                    break;
                }
                case Constants.RESULT_CLOSE_DETAILS:
                    closeDetails();
                    break;
                case Constants.RESULT_DOWNLOAD_EDITION:
                    mEmagIdForDownload = data.getLongExtra("com.welderel.android.pressmatrix.DOCUMENT_ID", 0);
                    startParseArchiveUrlTask(AUTH_REQUEST_DOWNLOAD_URL);
                    break;
                default:
                    mReopen = false;
                    break;
            }
        } else if (requestCode == Constants.REQUEST_CODE_OPEN_BOOKMARKS) {
            switch (resultCode) {
                case Constants.RESULT_OPEN_DETAILS: {
                    long emagId = data.getLongExtra("com.welderel.android.pressmatrix.DOCUMENT_ID", 0);
                    openDetails(getEmagAsBundle(emagId));
                    break;
                }
                case Constants.RESULT_DOWNLOAD_EDITION:
                    mEmagIdForDownload = data.getLongExtra("com.welderel.android.pressmatrix.DOCUMENT_ID", 0);
                    startParseArchiveUrlTask(AUTH_REQUEST_DOWNLOAD_URL);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Recreates the dialog from the saved setup bundle, then reopens the purchase web view at its
     * saved URL if it was on screen.
     */
    private void reOpenDetails(Bundle savedInstanceState) {
        final boolean wasWebViewShown = savedInstanceState.getBoolean(SAVED_INSTANCE_KEY_DIALOG_WEBVIEW_SHOWN);
        final String tempWebViewUrl = savedInstanceState.getString(SAVED_INSTANCE_KEY_DIALOG_WEBVIEW_URL);
        final Bundle tempBundle = savedInstanceState.getBundle(SAVED_INSTANCE_KEY_DIALOG_BUNDLE);

        mDetailsDialog = new EditionDetailsDialog(this);
        openDetails(tempBundle);

        if (wasWebViewShown) {
            mDetailsDialog.openPurchaseWebView(tempWebViewUrl);
        }
    }

    public void onClickAllEditions(View view) {
        logFlurryEvent("All");
        setFilter(Filter.ALL);
    }

    /**
     * Requests a fresh archive listing, which is skipped while one is pending, and switches the
     * tab at once. The grid first shows the archived rows already stored and reloads when
     * UpdateArchivedEditionsTask finishes.
     */
    public void onClickArchivedEditions(View view) {
        logFlurryEvent("Archived");
        startParseArchiveUrlTask(AUTH_REQUEST_ALL_ARCHIVED_EDITIONS);
        setFilter(Filter.ARCHIVED);
    }

    public void onClickDownloadedEditions(View view) {
        setFilter(Filter.DOWNLOADED);
    }

    private void logFlurryEvent(String type) {
        HashMap<String, String> eventParam = new HashMap<String, String>();
        eventParam.put("type", type);
        FlurryHelper.logEvent("kiosk_change_filter", FlurryHelper.collectParams(eventParam));
    }

    /**
     * The archived tab is shown only when the archive_url preference is non-empty.
     */
    private void checkArchiveButtonState() {
        if (mPreferences.getString("archive_url", "").equalsIgnoreCase("")) {
            hideArchiveButton();
        } else {
            showArchiveButton();
        }
    }

    /**
     * With the archived tab visible, the downloaded tab sits in the middle, so it takes the middle
     * pill background and zero side padding. hideArchiveButton makes it the right-hand pill with
     * the all-tab's padding. The visibility checks make repeated calls do nothing.
     */
    private void showArchiveButton() {
        if (mArchivedEditionsButton.getVisibility() != View.VISIBLE) {
            mArchivedEditionsButton.setVisibility(View.VISIBLE);
            mDownloadedEditionsButton.setBackgroundResource(R.drawable.kiosk_header_toolbar_navpills_middle_selector);
            mDownloadedEditionsButton.setPadding(0, mAllEditionsButton.getPaddingTop(), 0, mAllEditionsButton.getPaddingBottom());
        }
    }

    private void hideArchiveButton() {
        if (mArchivedEditionsButton.getVisibility() == View.VISIBLE) {
            mArchivedEditionsButton.setVisibility(View.GONE);
            mDownloadedEditionsButton.setBackgroundResource(R.drawable.kiosk_header_toolbar_navpills_right_selector);
            mDownloadedEditionsButton.setPadding(mAllEditionsButton.getPaddingLeft(), mAllEditionsButton.getPaddingTop(), mAllEditionsButton.getPaddingRight(), mAllEditionsButton.getPaddingBottom());
        }
    }

    /**
     * Only the tab matching mCurrentState is selected and gets a black text shadow; the others get
     * the white shadow color.
     */
    private void setupFilterButtons() {
        mArchivedEditionsButton.setSelected(mCurrentState == Filter.ARCHIVED);
        mDownloadedEditionsButton.setSelected(mCurrentState == Filter.DOWNLOADED);
        mAllEditionsButton.setSelected(mCurrentState == Filter.ALL);

        mArchivedEditionsButton.setShadowLayer(0.2f, 0.0f, 1.0f, mCurrentState == Filter.ARCHIVED ? getResources().getColor(R.color.black) : getResources().getColor(R.color.filter_button_shadow_white));
        mAllEditionsButton.setShadowLayer(0.2f, 0.0f, 1.0f, mCurrentState == Filter.ALL ? getResources().getColor(R.color.black) : getResources().getColor(R.color.filter_button_shadow_white));
        mDownloadedEditionsButton.setShadowLayer(0.2f, 0.0f, 1.0f, mCurrentState == Filter.DOWNLOADED ? getResources().getColor(R.color.black) : getResources().getColor(R.color.filter_button_shadow_white));
    }

    public void onClickEditButton(View view) {
        toggleDeleteMode();
    }

    /**
     * Flips delete mode and updates the edit button; its label changes only on extra-large
     * screens. The grid is rebound without restarting cover loads, so each cell redraws its delete
     * indicator and alpha.
     */
    private void toggleDeleteMode() {
        mDeleteMode = !mDeleteMode;
        if (mDeleteMode) {
            if(Utils.isScreenXLarge()) {
                mButtonEdit.setText(R.string.button_text_finish_edit);
            }
            mButtonEdit.setSelected(true);
        } else {
            if (Utils.isScreenXLarge()) {
                mButtonEdit.setText(R.string.button_text_edit);
            }
            mButtonEdit.setSelected(false);
        }
        setShouldLoadCover(false);
        mImageAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the opposite value and then toggles, so mDeleteMode ends equal to deleteMode and the
     * button is updated. For example, setDeleteMode(false) first sets true, then toggleDeleteMode
     * makes it false.
     */
    private void setDeleteMode(boolean deleteMode) {
        mDeleteMode = !deleteMode;
        toggleDeleteMode();
    }

    /**
     * Records the edition that a RESULT_REOPEN from the reader will reopen.
     */
    public void setLastOpenedEmagId(long emagId) {
        mLastOpenedEmagId = emagId;
    }

    /**
     * Positions at or past the edition count are ignored. In delete mode, only editions whose
     * folder check returns -1 get a confirmation, with the irreversible message for unpublished
     * ones, whose database record deleteEdition removes. Outside delete mode, a queued or preview
     * download prompts for cancellation, a full download opens the reader, and anything else opens
     * the details dialog.
     */
    private void navigateTo(int clickPosition) {
        if (clickPosition < mTitleMeta.mEditions.size()) {
            final Edition clickedEdition = mTitleMeta.mEditions.get(clickPosition);
            final String editionFolder = FileHelper.getFullPath("content/" + clickedEdition.mId);
            if (mDeleteMode) {
                if (FileHelper.exists(editionFolder) == -1) {
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == AlertDialog.BUTTON_POSITIVE) {
                                deleteEdition(clickedEdition, editionFolder);
                            }
                        }
                    };
                    if (clickedEdition.isPublished()) {
                        DialogHelper.showAlertDialog(this, R.string.delete_emag, R.string.delete_edition, R.string.ok, R.string.cancel, listener);
                    } else {
                        DialogHelper.showAlertDialog(this, R.string.delete_emag, R.string.delete_edition_irreversible, R.string.ok, R.string.cancel, listener);
                    }
                }
            } else {
                final DownloadManager downloadManager = DownloadManager.getInstance();
                if (!downloadManager.isLowPrioDownloadInQueue(clickedEdition.mId) && !downloadManager.isPreviewDownloadRunning(clickedEdition.mId)) {
                    if (FileHelper.isEmagDownloaded(clickedEdition.mId, false)) {
                        mLastOpenedEmagId = clickedEdition.mId;
                        openEmag(clickedEdition.mId, false, false);
                    } else {
                        openDetails(clickPosition);
                    }
                } else {
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == AlertDialog.BUTTON_POSITIVE) {
                                // The download state is checked again when the user confirms, not
                                // when the dialog opened.
                                if (downloadManager.isPreviewDownloadRunning(clickedEdition.mId)) {
                                    downloadManager.stopPreviewDownload();
                                } else {
                                    downloadManager.removeLowPrioDownload(clickedEdition.mId);
                                }
                                // Clearing the progress status makes updateDownloadViews fall back
                                // to its default branch for this edition.
                                PrepareMagTask.removeProgressStatus(clickedEdition.mId);
                            }
                        }
                    };
                    DialogHelper.showAlertDialog(this, R.string.cancel_download_title, R.string.cancel_download_text, R.string.yes, R.string.no, listener);
                }
            }
        }
    }

    /**
     * Runs behind the blocking overlay. In the background it cancels the first search-indexing
     * task if that task is running, then removes the edition's search rows. It then deletes the
     * files of a published edition or the whole record of an unpublished one, and a free edition
     * is also marked not purchased. On completion it broadcasts UPDATE_UI so the receiver
     * refreshes the grid.
     */
    private void deleteEdition(final Edition clickedEdition, final String editionFolder) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                PressMatrixApplication.setUpUiBlocker(TitleActivity.this);
                PressMatrixApplication.showUiBlocker(true);
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                final LinkedList<SearchIndexingTask> searchIndexingQueue = PrepareMagTask.getSearchIndexingQueue();
                final SearchIndexingTask task;

                // LinkedList.getFirst throws NoSuchElementException on an empty list, so emptiness
                // is checked first.
                if(searchIndexingQueue.isEmpty()) {
                    task = null;
                } else {
                    task = searchIndexingQueue.getFirst() ;
                }

                if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    task.cancel(true);
                }
                new SearchResultDatabaseHelper(TitleActivity.this).deleteRowsOfEmag(clickedEdition.mId);
                if (clickedEdition.isPublished()){
                    FileHelper.deleteDirectory(new File(editionFolder), true);
                } else {
                    PressMatrixApplication.getDatabaseAdapter().deleteCompleteEmag(clickedEdition.mId);
                }
                if (clickedEdition.mPrice == 0) {
                    PressMatrixApplication.getDatabaseAdapter().setEmagPurchased(clickedEdition.mId, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                BroadcastHelper.updateUI();
                PressMatrixApplication.dismissUiBlocker();
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Each grid tap creates a new dialog, set up from the database row of the tapped edition.
     */
    private void setUpDetails(int clickPosition) {
        mDetailsDialog = new EditionDetailsDialog(this);
        final long emagId = mTitleMeta.mEditions.get(clickPosition).mId;
        mDetailsDialog.setUp(getEmagAsBundle(emagId));
    }

    /**
     * Reads the edition's row fresh from the database. The price integer becomes a string, so 299
     * becomes "299".
     */
    private Bundle getEmagAsBundle(long emagId) {
        final Emag emag = PressMatrixApplication.getDatabaseAdapter().getEmag(emagId);
        final Bundle extras = new Bundle();
        extras.putLong("com.welderel.android.pressmatrix.DOCUMENT_ID", emagId);
        extras.putString(INTENT_KEY_EDITION_TITLE, emag.titleName);
        extras.putString(INTENT_KEY_PUBLISHED_DATE, emag.releaseDate);
        extras.putString(INTENT_KEY_PRICE, Integer.valueOf(emag.price_value).toString());
        extras.putString(INTENT_KEY_CURRENCY, emag.price_currency);
        extras.putString(INTENT_KEY_EDITION_PREVIEW_URI, emag.previewUri);
        extras.putString(INTENT_KEY_EDITION_CONTENT_HTML, emag.contentHtml);
        extras.putString(INTENT_KEY_EDITION_AUTHORIZE_URL, emag.authorizeUrl);
        extras.putLong(INTENT_KEY_EDITION_FILE_SIZE, emag.fileSize);
        return extras;
    }

    /**
     * Rebuilds mTitleMeta from every emag row. Rows outside the selected category are skipped, and
     * the rest are kept according to mCurrentState. Cover loading restarts only when the edition
     * count differs from what the adapter showed. Without storage access the grid is left as it
     * is, and a single alert is shown whose OK button closes the activity.
     */
    private void loadFromDbAndShowShop() {
        if (FileHelper.ensureSdcardAccess()) {
            Cursor allEmagsCursor = null;
            try {
                allEmagsCursor = PressMatrixApplication.getDatabaseAdapter().getAllEmags();
                mTitleMeta = new TitleMeta();
                mTitleMeta.mEditions = new ArrayList<Edition>();
                checkEditButtonState();
                // A missing preference yields -1, which isEmagOutsideCategory compares like any
                // other id. onResume and postTaskFinished store 0 when the key is missing.
                final long categoryId = mPreferences.getLong("selectedCategory", -1);
                while (allEmagsCursor != null && allEmagsCursor.moveToNext()) {
                    if (!isEmagOutsideCategory(allEmagsCursor, categoryId)) {
                        final Edition edition = createEditionFromCursor(allEmagsCursor);
                        switch (mCurrentState) {
                            case ALL: {
                                // ALL keeps editions listed by the profile plus any fully
                                // downloaded edition, so a download that is no longer in the
                                // profile stays visible.
                                if (edition.mIsFromProfileUrl || FileHelper.isEmagDownloaded(edition.mId, false)) {
                                    mTitleMeta.mEditions.add(edition);
                                }
                                break;
                            }
                            case DOWNLOADED: {
                                if (FileHelper.isEmagDownloaded(edition.mId, false)) {
                                    mTitleMeta.mEditions.add(edition);
                                }
                                break;
                            }
                            case ARCHIVED: {
                                if (edition.mArchive) {
                                    mTitleMeta.mEditions.add(edition);
                                }
                                break;
                            }
                            default: {
                                mCurrentState = Filter.ALL;
                                allEmagsCursor = PressMatrixApplication.getDatabaseAdapter().getAllEmags();
                                break;
                            }
                        }
                    }
                }
                // The count is read before setEditions replaces the list. Example: with the
                // adapter showing 12 editions, a new list of 12 keeps the current covers, while 10
                // or 14 restarts cover loading.
                setShouldLoadCover(mImageAdapter.getCount() == mTitleMeta.mEditions.size() ? false : true);
                mImageAdapter.setEditions(mTitleMeta.mEditions);
            } catch (Exception e) {
                Log.e(LOG_TAG, "::loadFromDbAndShowShop:: " + e.getMessage(), e);
            } finally {
                if (allEmagsCursor != null) {
                    allEmagsCursor.close();
                }
            }
            mImageAdapter.notifyDataSetChanged();
        } else {
            // mAlertIsVisible stops repeated calls, such as the one in onResume, from stacking
            // alerts.
            if(!mAlertIsVisible) {
                mAlertIsVisible = true;
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.no_sd_card_title);
                alertBuilder.setMessage(R.string.no_sd_card_message);
                alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface view, int which) {
                        mAlertIsVisible = false;
                        view.dismiss();
                        finish();
                    }
                });
                alertBuilder.show();
            }
        }
    }

    /**
     * A download lookup shows the blocker and requests the chosen edition's authorize URL on every
     * call. An archive listing is sent, using the archive_url preference, only when none is
     * pending. mReactOnResponse is set after execute and cleared by UpdateArchivedEditionsTask.
     */
    private void startParseArchiveUrlTask(int requestCode) {
        if (requestCode == AUTH_REQUEST_DOWNLOAD_URL) {
            PressMatrixApplication.setUpUiBlocker(this);
            PressMatrixApplication.showUiBlocker(true);
            new ParseArchiveUrlTask(this, requestCode).execute(PressMatrixApplication.getDatabaseAdapter().getEmag(mEmagIdForDownload).authorizeUrl);
        } else if (requestCode == AUTH_REQUEST_ALL_ARCHIVED_EDITIONS && !mReactOnResponse) {
            new ParseArchiveUrlTask(this, requestCode).execute(mPreferences.getString("archive_url"));
            mReactOnResponse = true;
        }
    }

    /**
     * An archive listing, even a null one, is parsed and stored in the background by
     * UpdateArchivedEditionsTask. For a download lookup the blocker is dismissed, and a null
     * response ends there. Otherwise the download starts at once, unless downloads are allowed
     * only over Wi-Fi and Wi-Fi is off, in which case a dialog is shown instead.
     */
    @Override
    public void onResponse(int request, String responseEntity) {
        if (request == AUTH_REQUEST_ALL_ARCHIVED_EDITIONS) {
            new UpdateArchivedEditionsTask().execute(responseEntity);
        } else if (request == AUTH_REQUEST_DOWNLOAD_URL) {
            PressMatrixApplication.dismissUiBlocker();
            if (responseEntity != null) {
                if(!PressMatrixApplication.isConnectedToWifi() && isOnlyDownloadViaWifiAllowed()) {
                    DialogHelper.showAlertDialogDownloadWithoutWifi(this, mEmagIdForDownload, responseEntity);
                } else {
                    DownloadManager.getInstance().downloadEdition(this, mEmagIdForDownload, responseEntity);
                }
            }
        }
    }

    private boolean isOnlyDownloadViaWifiAllowed() {
        return PressMatrixApplication.getPreferences().getBoolean("download_only_via_wifi", false);
    }

    /**
     * A categoryId of 0 matches every row. Otherwise a row is outside when its category_id
     * differs: with category 3 selected, a row in category 5 is skipped and a row in category 3 is
     * kept.
     */
    private boolean isEmagOutsideCategory(Cursor allEmagsCursor, long categoryId) {
        return categoryId != 0 && allEmagsCursor.getInt(allEmagsCursor.getColumnIndex("category_id")) != categoryId;
    }

    /**
     * Maps one row to an Edition. version and release_date are read as text and parsed here, so a
     * non-numeric value throws NumberFormatException, which loadFromDbAndShowShop catches. The
     * three flag columns count as true only when they equal 1.
     */
    private Edition createEditionFromCursor(Cursor allEmagsCursor) {
        final Edition edition = new Edition();
        edition.mId = allEmagsCursor.getLong(allEmagsCursor.getColumnIndex("original_id"));
        edition.mToken = allEmagsCursor.getString(allEmagsCursor.getColumnIndex("token"));
        edition.mTitle = allEmagsCursor.getString(allEmagsCursor.getColumnIndex("title_name"));
        edition.mVersion = Double.valueOf(allEmagsCursor.getString(allEmagsCursor.getColumnIndex("version")));
        edition.mPublishedAt = Long.valueOf(allEmagsCursor.getString(allEmagsCursor.getColumnIndex("release_date")));
        edition.mPrice = allEmagsCursor.getInt(allEmagsCursor.getColumnIndex("price_value"));
        edition.mCurrency = allEmagsCursor.getString(allEmagsCursor.getColumnIndex("price_currency"));
        edition.mAuthorizeUrl = allEmagsCursor.getString(allEmagsCursor.getColumnIndex("authorize_url"));
        edition.mPurchaseUrl = allEmagsCursor.getString(allEmagsCursor.getColumnIndex("purchase_url"));
        edition.mPreviewUrl = allEmagsCursor.getString(allEmagsCursor.getColumnIndex("preview_uri"));
        edition.mCoverUrl = allEmagsCursor.getString(allEmagsCursor.getColumnIndex("cover_url"));
        edition.mPreview = allEmagsCursor.getString(allEmagsCursor.getColumnIndex("content_html"));
        edition.mCategoryId = allEmagsCursor.getString(allEmagsCursor.getColumnIndex("category_id"));
        edition.mArchive = allEmagsCursor.getInt(allEmagsCursor.getColumnIndex("archived")) == 1;
        edition.mIsFromProfileUrl = allEmagsCursor.getInt(allEmagsCursor.getColumnIndex("is_from_profile_url")) == 1;
        edition.mIsFromArchiveUrl = allEmagsCursor.getInt(allEmagsCursor.getColumnIndex("is_from_archive_url")) == 1;
        return edition;
    }

    /**
     * Scans purchased editions for any whose content folder check returns -1. If one is found, the
     * edit button is shown unless branding hides it. If none is found, the button becomes
     * INVISIBLE and delete mode is turned off.
     */
    private void checkEditButtonState() {
        boolean checkResult = false;
        final Cursor checkCursor = PressMatrixApplication.getDatabaseAdapter().getPurchasedEmags();
        while (checkCursor != null && checkCursor.moveToNext()) {
            final long currentId = checkCursor.getLong(checkCursor
                    .getColumnIndexOrThrow("original_id"));
            final File currentFolder = new File(FileHelper.getFullPath("content/"+ currentId));
            if (FileHelper.exists(currentFolder.getPath()) == -1) {
                checkResult = true;
                break;
            }
        }

        if(checkCursor != null) {
            checkCursor.close();
        }

        if (checkResult) {
            if(PressMatrixApplication.getBooleanValue("hide_edit_button")) {
                mButtonEdit.setVisibility(View.GONE);
            }
            else {
                mButtonEdit.setVisibility(View.VISIBLE);
            }
        } else {
            mButtonEdit.setVisibility(View.INVISIBLE);
            if (mDeleteMode) {
                setDeleteMode(false);
            }
        }
    }

    /**
     * Multiplies the seconds value by Constants.UNIX_TIME_TO_MILLIS_MULTIPLIER and formats the
     * result with the day-month-year pattern. On any exception it logs and returns an empty
     * string. It reuses the shared static mDate and formatter.
     */
    public static String convertUnixTimeToFullDateString(long unixTime) {
        String result = "";

        try {
            mDate.setTime(unixTime * Constants.UNIX_TIME_TO_MILLIS_MULTIPLIER);
            result = mDayMonthYearFormat.format(mDate);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        return result;
    }

    /**
     * Leaves delete mode first so the new tab does not start in it, then reloads rows for the new
     * filter and updates the tab highlighting.
     */
    public void setFilter(Filter filter) {
        if (mDeleteMode) {
            toggleDeleteMode();
        }
        mCurrentState = filter;
        loadFromDbAndShowShop();
        setupFilterButtons();
    }

    /**
     * Delete mode is cleared before back is handled as usual.
     */
    @Override
    public void onBackPressed() {
        if (mDeleteMode) {
            toggleDeleteMode();
        }
        super.onBackPressed();
    }

    /**
     * Purchases or downloads may have changed while the dialog was open, so the edit and archive
     * buttons are rechecked and cells rebound without restarting cover loads.
     */
    public void closeDetails() {
        mDetailsDialog.dismiss();
        checkEditButtonState();
        checkArchiveButtonState();
        setShouldLoadCover(false);
        mImageAdapter.notifyDataSetChanged();
    }

    private void closeCategories() {
        animateCategories(true);
    }

    /**
     * This overload builds a new dialog from the tapped grid item. The Bundle overload reuses
     * mDetailsDialog and serves restored state and ids coming back from the reader or bookmarks.
     */
    public void openDetails(int clickPosition) {
        setUpDetails(clickPosition);
        mDetailsDialog.show();
        checkEditButtonState();
    }

    public void openDetails(Bundle setupBundle) {
        mDetailsDialog.setUp(setupBundle);
        mDetailsDialog.show();
        checkEditButtonState();
    }

    /**
     * Requires the page-thumbnail migration preference; without it only an alert is shown.
     * Previews open from content/preview/<id> and full editions from content/<id>. For a preview
     * whose generated/ folder check is not -1, GeneratePagesTask first writes scaled pages and
     * then starts the reader; every other case starts it directly. The dialog's button state
     * travels in the Intent.
     */
    public void openEmag(long emagId, boolean reopen, boolean asPreview) {
        if (mPreferences.getBoolean("page_thumbnails_migration_done", false)) {
            Intent intent = new Intent(getBaseContext(), MagazinReaderActivity.class);
            intent.putExtra(MagazinReaderActivity.INTENT_KEY_REOPEN, reopen);

            final String unzipFolder = FileHelper.getFullPath("content/" + (asPreview ? "preview/" : "") + emagId);
            intent.putExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_URI, unzipFolder);
            intent.putExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_ID, emagId);
            intent.putExtra(MagazinReaderActivity.INTENT_KEY_DIALOG_BUTTON_STATE, mDetailsDialog.getButtonState());

            if (asPreview && FileHelper.exists(unzipFolder + "generated/") != -1) {
                new GeneratePagesTask(unzipFolder, intent).execute();
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("editionId", String.valueOf(emagId));
                FlurryHelper.logEvent("edition_open_reader", FlurryHelper.collectParams(params));
                startActivityForResult(intent, Constants.REQUEST_CODE_OPEN_EMAG);
            }
        } else {
            DialogHelper.showSingleAlertDialog(this, R.string.title_hint, R.string.alert_dialog_emag_migration_message);
        }
    }

    /**
     * Called from the help menu, after the help content has been set up, and when the reader
     * returns RESULT_HELP_EMAG, which passes reopen as true.
     */
    private void openHelpEmag(final boolean reopen) {
        final String language = Locale.getDefault().getLanguage();
        // help edition 1 is the German one, 2 is used for every other language
        if (language.equals(Locale.GERMAN.getLanguage())) {
            openEmag(Constants.HELP_EMAG_DE_ID, reopen, false);
        } else {
            openEmag(Constants.HELP_EMAG_EN_ID, reopen, false);
        }
    }

    /**
     * Backs the category list. setCategories fills it from the database; with exactly one category
     * it stores that id as selectedCategory, hides the picker and leaves the list empty.
     */
    private class CategoriesAdapter extends BaseAdapter {
        private final ArrayList<Category> mCategories = new ArrayList<Category>();
        private ViewHolder mHolder;

        /**
         * Returns the name for a category id, or an empty string when no loaded category matches.
         */
        public String getCurrentSelectedCategory(long id) {
            for (Category cat : mCategories) {
                if (cat.id == id) {
                    return cat.name;
                }
            }
            return "";
        }

        public void setCategories() {
            mCategories.clear();
            final Cursor c = PressMatrixApplication.getDatabaseAdapter().getSortedCategories();
            if (c != null) {
                // With one category there is nothing to pick, so its id becomes the filter and the
                // picker is hidden. With zero or several rows, the list is filled, possibly empty,
                // and the header shadow is hidden.
                if (c.getCount() == 1) {
                    if (c.moveToNext()) {
                        mPreferences.putLong("selectedCategory",
                                c.getInt(c.getColumnIndex("id")));

                        mCategoryOuterLayout.setVisibility(View.GONE);
                        mHeaderShadow.setVisibility(View.VISIBLE);
                    }
                } else {
                    while (c.moveToNext()) {
                        final Category cat = new Category();
                        cat.id = c.getLong(c.getColumnIndex("id"));
                        cat.name = c.getString(c.getColumnIndex("name"));
                        cat.cover_url = c.getString(c.getColumnIndex("cover_url"));
                        cat.weight = c.getInt(c.getColumnIndex("weight"));
                        mCategories.add(cat);
                    }
                    mHeaderShadow.setVisibility(View.GONE);
                }
                c.close();
            }
            // Called on every path, so the list also redraws after a single-category run has
            // cleared it.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mCategories.size();
        }

        @Override
        public Object getItem(int position) {
            return mCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles rows through a tagged holder. The checkmark shows on the selected position, or
         * on row 0 when nothing is selected (-1).
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_title_category_item, null);
                mHolder = new ViewHolder();
                mHolder.mTextName = (TextView) convertView.findViewById(R.id.poi_category_item_name);
                mHolder.mImageCheckmark = (ImageView) convertView.findViewById(R.id.poi_category_item_checkmark);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.mTextName.setText(mCategories.get(position).name);
            mHolder.mImageCheckmark.setVisibility((mSelectedCategory == -1 && position == 0) || mSelectedCategory == position ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }

        private class ViewHolder {
            TextView mTextName;
            ImageView mImageCheckmark;

        }
    }

    /**
     * Feeds the edition grid. Each bind sets the holder's edition id, then loads or keeps the
     * cover, sets texts and colors, and registers or drops the cell for progress updates. It then
     * draws download progress, the downloaded or preview badge, and the delete-mode look. mHolder
     * is a single field that all these steps use, so they must run in this order within getView.
     */
    public class ImageAdapter extends BaseAdapter {
        private List<Edition> mEditions;
        private ViewHolder mHolder;
        private final ArrayList<Drawable> mTempDrawables = new ArrayList<Drawable>();
        private final int mDateTextColor;
        private final int mTitleTextColor;
        private final int mProgressTextColor;
        private final Bitmap mDefaultBitmap;

        /**
         * Branding colors are read once, when the adapter is created, and missing keys fall back
         * to resource colors. The default cover bitmap is decoded once and shared by every
         * placeholder AsyncDrawable.
         */
        private ImageAdapter() {
            String brandingEditionGridTitleText = PressMatrixApplication.getStringValue("color_shop_edition_title");
            String brandingEditionGridDateText = PressMatrixApplication.getStringValue("color_shop_edition_date");
            String brandingEditionGridProgressText = PressMatrixApplication.getStringValue("color_shop_edition_progress");

            mDateTextColor = brandingEditionGridDateText != null ? Color.parseColor(brandingEditionGridDateText) : getResources().getColor(R.color.white);
            mTitleTextColor = brandingEditionGridTitleText != null ? Color.parseColor(brandingEditionGridTitleText) : getResources().getColor(R.color.font);
            mProgressTextColor = brandingEditionGridProgressText != null ? Color.parseColor(brandingEditionGridProgressText) : getResources().getColor(R.color.white);

            mDefaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cover_default);
        }

        /**
         * Per-cell views plus state. mId is the edition currently shown, and mCoverDownloaded
         * records that a cover file was found, which hides the spinner. mOriginalTitle is restored
         * when no download status applies.
         */
        public class ViewHolder {
            private ImageView mCover;
            private TextView mPublicationDateText;
            private TextView mEditionTitleText;
            private TextView mDownloadProgressText;
            private ProgressBar mProgressBar;
            public ProgressBar mProgressCircle;
            private ImageView mDeleteIndicator;
            private ImageView mOverlay;
            private ImageView mEditionLoaded;
            private String mOriginalTitle;
            public boolean mCoverDownloaded = false;
            public long mId;
            private RotatedTextView mEditionPreviewText;
        }

        /**
         * Returns 0 until setEditions has been called.
         */
        @Override
        public int getCount() {
            return mEditions == null ? 0 : mEditions.size();
        }

        @Override
        public Object getItem(int position) {
            return mEditions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // inflateViews also assigns mHolder, so both branches leave mHolder pointing at
                // this cell.
                convertView = inflateViews();
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.mId = mEditions.get(position).mId;

            loadCover(position);
            setTextes(position);
            applyDownloadViewsMap();
            updateDownloadViews(mHolder);
            applyEditionDownloadState();
            checkDeleteMode();

            return convertView;
        }

        /**
         * The cell is measured before it is tagged. startCoverLoadingTask later passes the cover's
         * measured width and height to BitmapWorkerTask.
         */
        private View inflateViews() {
            View convertView;
            convertView = mInflater.inflate(R.layout.activity_title_grid_item, null);
            mHolder = new ViewHolder();
            mHolder.mCover = (ImageView) convertView.findViewById(R.id.grid_item_cover);
            mHolder.mPublicationDateText = (TextView) convertView.findViewById(R.id.grid_item_publication_date_text_view);
            mHolder.mEditionTitleText = (TextView) convertView.findViewById(R.id.grid_item_edition_title_text_view);
            mHolder.mDownloadProgressText = (TextView) convertView.findViewById(R.id.grid_item_download_progress_text_view);
            mHolder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.grid_item_edition_progress_bar);
            mHolder.mProgressCircle = (ProgressBar) convertView.findViewById(R.id.grid_item_edition_progress_circle);
            mHolder.mDeleteIndicator = (ImageView) convertView.findViewById(R.id.grid_item_overlay_delete);
            mHolder.mOverlay = (ImageView) convertView.findViewById(R.id.grid_item_edition_overlay);
            mHolder.mEditionLoaded = (ImageView) convertView.findViewById(R.id.grid_item_edition_loaded);
            mHolder.mEditionPreviewText = (RotatedTextView) convertView.findViewById(R.id.grid_item_preview_text);

            convertView.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
            convertView.setTag(mHolder);
            return convertView;
        }

        /**
         * Stores the title for updateDownloadViews, which writes it into the title view when no
         * download status applies. This method itself sets only the date text and the colors.
         */
        private void setTextes(int position) {
            mHolder.mOriginalTitle = mEditions.get(position).mTitle;
            mHolder.mPublicationDateText.setTextColor(mDateTextColor);
            mHolder.mEditionTitleText.setTextColor(mTitleTextColor);
            mHolder.mDownloadProgressText.setTextColor(mProgressTextColor);
            mHolder.mPublicationDateText.setText(convertUnixTimeToFullDateString(mEditions.get(position).mPublishedAt));
        }

        /**
         * Keeps the cell in mDownloadViewsMap while its edition has a queued or preview download,
         * and removes the entry otherwise, so the broadcast receiver redraws only active
         * downloads.
         */
        private void applyDownloadViewsMap() {
            final DownloadManager downloadManager = DownloadManager.getInstance();
            if ((DownloadManager.getInstance().isLowPrioDownloadInQueue(mHolder.mId) || downloadManager.isPreviewDownloadRunning(mHolder.mId))) {
                mDownloadViewsMap.put(mHolder.mId, new SoftReference<ViewHolder>(mHolder));
            } else {
                if (mDownloadViewsMap.containsKey(mHolder.mId)) {
                    mDownloadViewsMap.remove(mHolder.mId);
                }
            }
        }

        /**
         * visiblePosition is the cell's index among the on-screen items. Once the last visible
         * cell is bound, and it is not index 0, loading is re-enabled and the saved drawables are
         * cleared. Example: with mVisibleItems 8 and first visible position 4, position 11 gives
         * 7, which triggers the reset.
         */
        private void loadCover(int position) {
            int visiblePosition = position - mEditionGrid.getFirstVisiblePosition();

            if (mShouldLoadCover) {
                startCoverLoadingTask();
            } else {
                // Before Honeycomb, when loading is skipped, covers are restored from drawables
                // captured from the current children.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    reloadCoverDrawables(visiblePosition);
                }
            }
            if (visiblePosition == mVisibleItems - 1 && visiblePosition != 0) {
                mShouldLoadCover = true;
                mTempDrawables.clear();
            }
        }

        /**
         * When cancelPotentialWork returns false, nothing is started. Otherwise the default cover
         * is shown through an AsyncDrawable. An existing downloads/<id>.png is decoded at once and
         * the spinner hidden. If no file exists but a high-priority cover download is queued, that
         * download receives the cell and task. With neither, the placeholder stays.
         */
        private void startCoverLoadingTask() {
            final String bitmapPath = FileHelper.getFullPath("downloads/" + mHolder.mId + ".png");
            if (BitmapWorkerTask.cancelPotentialWork(bitmapPath, mHolder.mCover)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(mHolder.mCover, mHolder.mCover.getMeasuredWidth(), mHolder.mCover.getMeasuredHeight(), false, false);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), mDefaultBitmap, task);
                mHolder.mCover.setImageDrawable(asyncDrawable);

                final DownloadManager downloadManager = DownloadManager.getInstance();
                if (new File(bitmapPath).exists()) {
                    task.execute(bitmapPath);
                    mHolder.mProgressCircle.setVisibility(View.INVISIBLE);
                    mHolder.mCoverDownloaded = true;
                } else if (downloadManager.isHighPrioDownloadInQueue(mHolder.mId)) {
                    downloadManager.addUIContentToCoverDownloadTask(mHolder, task);
                }
            }
        }

        /**
         * When the cell's index equals the grid's child count, the cover is taken from
         * mTempDrawables at that index, if it is in range. Otherwise, if nothing is saved yet, the
         * cover drawables of the first mVisibleItems children are captured, skipping null
         * children.
         */
        private void reloadCoverDrawables(int visiblePosition) {
            if ((mEditionGrid.getChildCount() - visiblePosition) == 0) {
                if (visiblePosition >= 0 && visiblePosition < mTempDrawables.size()) {
                    mHolder.mCover.setImageDrawable(mTempDrawables.get(visiblePosition));
                }
            } else {
                if (mTempDrawables.isEmpty()) {
                    for (int i = 0; i < mVisibleItems; i++) {
                        View view = mEditionGrid.getChildAt(i);
                        if (view != null) {
                            ImageView imageView = (ImageView) view.findViewById(R.id.grid_item_cover);
                            mTempDrawables.add(imageView.getDrawable());
                        }
                    }
                }
            }
        }

        /**
         * A full download shows cover_loaded. A preview-only download shows the preview drawable
         * and the rotated preview label. Anything else shows cover_shine. The full check runs
         * first, so an edition with both counts as fully downloaded.
         */
        private void applyEditionDownloadState() {
            if (FileHelper.isEmagDownloaded(mHolder.mId, false)) {
                mHolder.mEditionLoaded.setImageDrawable(getResources().getDrawable(R.drawable.cover_loaded));
                mHolder.mEditionPreviewText.setVisibility(View.INVISIBLE);
            } else if (FileHelper.isEmagDownloaded(mHolder.mId, true)) {
                mHolder.mEditionLoaded.setImageDrawable(getResources().getDrawable(R.drawable.magazin_preview_downloaded));
                mHolder.mEditionPreviewText.setVisibility(View.VISIBLE);
            } else {
                mHolder.mEditionLoaded.setImageDrawable(getResources().getDrawable(R.drawable.cover_shine));
                mHolder.mEditionPreviewText.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * In delete mode, only fully downloaded covers stay opaque and show the delete mark;
         * preview-only and other covers are dimmed. Outside delete mode, the badge alpha is
         * restored, and the cover alpha set earlier in the bind by updateDownloadViews stays.
         */
        private void checkDeleteMode() {
            if (mDeleteMode) {
                if (FileHelper.isEmagDownloaded(mHolder.mId, false)) {
                    mHolder.mCover.setAlpha(ALPHA_HIGH);
                    mHolder.mDeleteIndicator.setVisibility(View.VISIBLE);
                } else if (FileHelper.isEmagDownloaded(mHolder.mId, true)) {
                    mHolder.mCover.setAlpha(ALPHA_LOW);
                    mHolder.mEditionLoaded.setAlpha(ALPHA_LOW);
                    mHolder.mDeleteIndicator.setVisibility(View.INVISIBLE);
                } else {
                    mHolder.mCover.setAlpha(ALPHA_LOW);
                    mHolder.mDeleteIndicator.setVisibility(View.INVISIBLE);
                }
            } else {
                mHolder.mDeleteIndicator.setVisibility(View.INVISIBLE);
                mHolder.mEditionLoaded.setAlpha(ALPHA_HIGH);
            }
        }

        /**
         * Stores the list reference as given. loadFromDbAndShowShop notifies the adapter
         * afterwards.
         */
        public void setEditions(List<Edition> editions) {
            mEditions = editions;
        }
    }

    /**
     * Draws a cell from PrepareMagTask's status for its edition. Waiting, connecting and
     * extracting show the spinner with a message; downloading shows the bar, the percentage and
     * the remaining text. Any status above -1 dims the cover and shows the overlay. Otherwise the
     * cover is opaque, the original title returns, and the spinner shows only while no cover file
     * has been found.
     */
    private void updateDownloadViews(ImageAdapter.ViewHolder views) {
        final int status = PrepareMagTask.getProgressStatus(views.mId);
        switch (status) {
            case PrepareMagTask.PREPERATION_STATUS_WAITING:
                views.mEditionTitleText.setText(R.string.waiting_for_download_magazine);
                views.mProgressBar.setVisibility(View.INVISIBLE);
                views.mProgressCircle.setVisibility(View.VISIBLE);
                break;
            case PrepareMagTask.PREPERATION_STATUS_CONNECTING:
                views.mEditionTitleText.setText(R.string.connecting);
                views.mProgressBar.setVisibility(View.INVISIBLE);
                views.mProgressCircle.setVisibility(View.VISIBLE);
                break;
            case PrepareMagTask.PREPERATION_STATUS_DOWNLOADING:
                final PrepareMagTask.DownloadValues downloadValues = PrepareMagTask.getDowloadValues(views.mId);
                views.mProgressBar.setProgress(downloadValues.mDownloadPercent);
                views.mDownloadProgressText.setText(downloadValues.mDownloadRemainingText);
                views.mEditionTitleText.setText(R.string.downloading_magazine);
                views.mOverlay.setImageDrawable(getResources().getDrawable(R.drawable.title_activity_grid_item_overlay_download));
                views.mProgressBar.setVisibility(View.VISIBLE);
                views.mProgressCircle.setVisibility(View.INVISIBLE);
                break;
            case PrepareMagTask.PREPERATION_STATUS_EXTRACTING:
                views.mEditionTitleText.setText(R.string.extracting_magazine);
                views.mOverlay.setImageDrawable(getResources().getDrawable(R.drawable.title_activity_grid_item_overlay_unzip));
                views.mProgressBar.setVisibility(View.INVISIBLE);
                views.mProgressCircle.setVisibility(View.VISIBLE);
                break;
            default:
                views.mEditionTitleText.setText(views.mOriginalTitle);
                views.mProgressBar.setVisibility(View.INVISIBLE);
                views.mProgressCircle.setVisibility(views.mCoverDownloaded ? View.INVISIBLE : View.VISIBLE);
                break;
        }
        views.mCover.setAlpha(status > -1 ? ALPHA_LOW : ALPHA_HIGH);
        views.mOverlay.setVisibility(status > -1 ? View.VISIBLE : View.INVISIBLE);
        views.mDownloadProgressText.setVisibility(status == PrepareMagTask.PREPERATION_STATUS_DOWNLOADING ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Counts visible cells from the grid's first and last visible positions; positions 4 to 11
     * give 8. Before the grid has children the count is 0 or less, and loading is then forced on
     * regardless of shouldLoad.
     */
    private void setShouldLoadCover(boolean shouldLoad) {
        mVisibleItems = mEditionGrid.getLastVisiblePosition() - mEditionGrid.getFirstVisiblePosition() + 1;
        mShouldLoadCover = mVisibleItems <= 0 ? true : shouldLoad;
    }

    /**
     * Start time of the splash task. postTaskFinished uses it to keep the splash up for at least
     * Constants.TIMEOUT_SPLASH_SCREEN.
     */
    @Override
    public void preTask() {
        mStartTime = System.currentTimeMillis();
    }

    /**
     * The delayed part waits for the rest of TIMEOUT_SPLASH_SCREEN since preTask. If 1200 ms have
     * passed, the wait is the timeout minus 1200; once past the timeout, the wait is 0. That part
     * sets a missing category filter to 0 and reloads. When online, it then shows the blocker if
     * the profile download is running or the user is logged out.
     */
    @Override
    public void postTaskFinished(Integer result, boolean goAhead) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mPreferences.contains("selectedCategory")) {
                    mPreferences.putLong("selectedCategory", 0);
                    loadFromDbAndShowShop();
                }
                if (PressMatrixApplication.getParseProfileTask().getStatus().equals(AsyncTask.Status.RUNNING) || !LoginHelper.getInstance().isLoggedIn()) {
                    if (PressMatrixApplication.isNetworkAvailable()) {
                        PressMatrixApplication.showUiBlocker(true);
                    }
                }
            }
        }, Math.max(Constants.TIMEOUT_SPLASH_SCREEN - (System.currentTimeMillis() - mStartTime), 0));

        // Runs at once, before the delayed part: the splash flag is cleared and an UPDATE_UI
        // broadcast refreshes the grid. With goAhead, a result of -1 opens the help edition and
        // any other result shows an extraction error.
        PressMatrixApplication.setShowSplash(false);
        BroadcastHelper.updateUI();
        if (goAhead) {
            if (result == -1) {
                openHelpEmag(false);
            } else {
                Toast.makeText(this, R.string.error_zip_extraction_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * fullHeight is 0 while the panel is open and 1 while it is closed, and it is passed to
     * PullDownAnimation with the measured end height. isFullAnimation is true for taps and item
     * picks, and false when finishing a drag. The open flag flips only in onAnimationEnd.
     */
    private void animateCategories(boolean isFullAnimation) {
        int fullHeight = mIsCategoryOpen ? 0 : 1;
        PullDownAnimation animation = new PullDownAnimation(mCategoryInnerLayout, CATEGORIES_ANIMATION_DURATION, fullHeight, isFullAnimation);
        animation.setEndHeight(mCategoryInnerLayoutHeight);
        animation.setAnimationListener(new CategoryAnimationListener());

        mCategoryInnerLayout.startAnimation(animation);
    }

    /**
     * At each animation end, the open flag flips and the grip moves below the list when open, or
     * to the top when closed.
     */
    private class CategoryAnimationListener implements Animation.AnimationListener {
        /**
         * Screen width in pixels, read when the listener is created.
         */
        private final int SCREEN_WIDTH = getWindowManager().getDefaultDisplay().getWidth();

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mIsCategoryOpen = !mIsCategoryOpen;
            applyCategoryGripPosition();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        /**
         * Centers the grip horizontally: with a 1280-pixel screen and a 100-pixel grip, the left
         * margin is 640 minus 50, which is 590. The top margin is the list height when open and 0
         * when closed.
         */
        private void applyCategoryGripPosition() {
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mCategoryGrip.getLayoutParams());
            int left = SCREEN_WIDTH / 2 - mCategoryGrip.getWidth() / 2;
            params.setMargins(left, mIsCategoryOpen ? mCategoryInnerLayoutHeight : 0, 0, 0);
            mCategoryGrip.setLayoutParams(params);
        }
    }

    /**
     * Turns grip gestures into panel moves. mIsEventConsumed starts true and only onScroll clears
     * it; the grip's touch listener reads it on finger-up.
     */
    private class CategoryGestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean mIsDialogShowing = false;
        private boolean mIsEventConsumed = true;

        /**
         * A tap opens or closes the panel fully, or shows the not-initialized alert when the
         * category list is empty.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mCategoryAdapter.getCount() > 0) {
                animateCategories(true);
            } else {
                showCategoriesNotInitializedDialog();
            }
            mIsEventConsumed = true;
            return true;
        }

        /**
         * Follows the finger while dragging; e2.getY is measured relative to the grip. With a
         * 400-pixel list: when closed, a finger at y 150 sets height 150; when open, height is 400
         * plus y, so dragging 100 up gives 300. Heights at or above the full list height are
         * ignored. Returning false reports the scroll as not handled.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mCategoryAdapter.getCount() > 0) {
                int newHeight = mIsCategoryOpen ? (mCategoryInnerLayoutHeight + (int) e2.getY()) : (int) e2.getY();
                if (newHeight < mCategoryInnerLayoutHeight) {
                    final ViewGroup.LayoutParams params = mCategoryInnerLayout.getLayoutParams();
                    params.height = newHeight;
                    mCategoryInnerLayout.setLayoutParams(params);
                    mCategoryInnerLayout.setVisibility(View.VISIBLE);
                }
            } else {
                showCategoriesNotInitializedDialog();
            }
            mIsEventConsumed = false;
            return false;
        }

        public void setIsEventConsumed(boolean isEventConsumed) {
            mIsEventConsumed = isEventConsumed;
        }

        public boolean isEventConsumed() {
            return mIsEventConsumed;
        }

        /**
         * mIsDialogShowing keeps a single alert on screen during a drag that fires many scroll
         * events. The categories are reloaded each time the alert is shown.
         */
        private void showCategoriesNotInitializedDialog() {
            if (!mIsDialogShowing) {
                DialogHelper.showSingleAlertDialog(TitleActivity.this, R.string.alert_dialog_categories_title, R.string.alert_dialog_categories_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsDialogShowing = false;
                    }
                });
                mIsDialogShowing = true;
                mCategoryAdapter.setCategories();
            }
        }
    }

    /**
     * Parses the archive listing in the background and merges it into the database. Each edition
     * is upserted as purchased and from-archive, and its cover is queued for download when the
     * cover file check is not 1. Archived rows missing from the listing are deleted unless fully
     * downloaded; a fully downloaded one only has its from-archive flag cleared. A null or
     * unparsable response changes nothing.
     */
    private class UpdateArchivedEditionsTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            JSONArray jEditions = null;
            if (params[0] != null) {
                try {
                    JSONObject jsonObjects = new JSONObject(params[0]);
                    jEditions = jsonObjects.getJSONObject("title_meta").getJSONArray("editions");
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "::onResponse:: " + e.getMessage(), e);
                }
            }

            final List<Long> archivedIds  = new ArrayList<Long>();

            if (jEditions != null) {
                for (int i = 0; i < jEditions.length(); i++) {
                    final JSONObject jEdition = JsonHelper.opt(jEditions.optJSONObject(i), "edition", JSONObject.class);

                    // An existing row is updated in place, so columns not set below keep their
                    // values; an unknown id starts a new Emag.
                    Emag archivedEmag = null;

                    try {
                        archivedEmag = PressMatrixApplication.getDatabaseAdapter().getEmag(JsonHelper.opt(jEdition, "id", Long.class));
                    } catch (NumberFormatException e) {
                        Log.e(LOG_TAG, "emag id not parsable to int...", e);
                    }

                    if(archivedEmag == null) {
                        archivedEmag = new Emag();
                    }
                    archivedEmag.authorizeUrl = JsonHelper.opt(jEdition, "authorize_url", String.class);
                    archivedEmag.emagToken = JsonHelper.opt(jEdition, "token", String.class);
                    archivedEmag.previewUri = JsonHelper.opt(jEdition, "preview_url", String.class);
                    archivedEmag.titleName = JsonHelper.opt(jEdition, "title", String.class);
                    archivedEmag.original_id = JsonHelper.opt(jEdition, "id", Long.class);
                    archivedEmag.releaseDate = String.valueOf(JsonHelper.opt(jEdition, "published_at", Long.class));
                    archivedEmag.coverUrl = JsonHelper.opt(jEdition, "cover_url", String.class);
                    archivedEmag.price_value = JsonHelper.opt(jEdition, "price", Integer.class);
                    archivedEmag.price_currency = JsonHelper.opt(jEdition, "currency", String.class);
                    archivedEmag.purchase_url = JsonHelper.opt(jEdition, "purchase_url", String.class);
                    archivedEmag.contentHtml = JsonHelper.opt(jEdition, "preview", String.class);
                    archivedEmag.version = String.valueOf(JsonHelper.opt(jEdition, "version", Double.class));
                    archivedEmag.archived = JsonHelper.opt(jEdition, "archive", Boolean.class);
                    archivedEmag.purchased = STATUS_EDITION_PURCHASED;
                    archivedEmag.isFromArchiveUrl = true;

                    // An empty category_id becomes 0: "" gives 0 and "7" gives 7.
                    String categoryId = JsonHelper.opt(jEdition, "category_id", String.class);
                    archivedEmag.category_id = categoryId.equalsIgnoreCase("") ? 0 : Integer.valueOf(categoryId);

                    if(FileHelper.exists(FileHelper.getFullPath("downloads/" + archivedEmag.original_id + ".png")) != 1) {
                        DownloadManager.getInstance().addHighPrioDownload(
                                new DownloadEditionCoverTask(archivedEmag.coverUrl, String.valueOf(archivedEmag.original_id), "downloads/"));
                    }
                    archivedIds.add(archivedEmag.original_id);
                    PressMatrixApplication.getDatabaseAdapter().upsertEmag(archivedEmag);
                }
                final Cursor allArchivedEmags = PressMatrixApplication.getDatabaseAdapter().getArchivedEmags();
                // Example: the listing holds ids 10 and 11, and the table also has archived rows
                // 12 and 13. If 12 is not downloaded it is deleted; 13, fully downloaded, stays
                // with its from-archive flag cleared.
                while(allArchivedEmags.moveToNext()) {
                    Long currentId = (long) allArchivedEmags.getInt(allArchivedEmags.getColumnIndex("original_id"));
                    if(!archivedIds.contains(currentId) && !FileHelper.isEmagDownloaded(currentId, false)) {
                        PressMatrixApplication.getDatabaseAdapter().deleteCompleteEmag(currentId);
                    } else if(!archivedIds.contains(currentId) && FileHelper.isEmagDownloaded(currentId, false)) {
                        PressMatrixApplication.getDatabaseAdapter().setEmagIsFromArchiveUrl(currentId, false);
                    }
                }
                allArchivedEmags.close();
            }
            return null;
        }

        /**
         * Reloads only if a request is still marked pending, then clears the flag so the next
         * archive tap can request again.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (mReactOnResponse) {
                mReactOnResponse = false;
                loadFromDbAndShowShop();
            }
        }
    }

    /**
     * For preview editions: behind the blocker, renders small copies of every page into the
     * generated/ folder, then starts the reader with the prepared Intent.
     */
    private class GeneratePagesTask extends AsyncTask<Void, Void, Void> {
        private final String mUnzipFolder;
        private final Intent mIntent;

        GeneratePagesTask(String unzipFolder, Intent intent) {
            mUnzipFolder = unzipFolder;
            mIntent = intent;
        }

        @Override
        protected void onPreExecute() {
            PressMatrixApplication.setUpUiBlocker(TitleActivity.this);
            PressMatrixApplication.showUiBlocker(true);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Page URIs come from the edition's own emag.db inside the unzip folder. The database
            // is closed after all pages are processed.
            SQLiteDatabase db = PressMatrixApplication.getDatabaseAdapter().open(DatabaseAdapter.OPEN_PREPARE, mUnzipFolder + "emag.db");
            final String[] pagesUri = PressMatrixApplication.getDatabaseAdapter().getPagesUri(db, mUnzipFolder);

            if (FileHelper.ensureSdcardAccess()) {
                FileHelper.createDirectory(mUnzipFolder + "generated/");

                for (String pageUri : pagesUri) {
                    final Bitmap originalPageBitmap = BitmapLoader.getDecryptedBitmap(pageUri);
                    // Scales each page to 15 percent, truncating the float products: a 2048 by
                    // 1536 page becomes 307 by 230.
                    final Bitmap scaledPage = Bitmap.createScaledBitmap(originalPageBitmap, (int) (originalPageBitmap.getWidth() * 0.15f), (int) (originalPageBitmap.getHeight() * 0.15f), true);

                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The PNG bytes are passed through EncryptionHelper.decryptByteArray and
                    // written under the page's file name, so pages/p3.png becomes
                    // generated/p3.png.
                    scaledPage.compress(Bitmap.CompressFormat.PNG, Constants.COMPRESS_VALUE_MAX_QUALITY, baos);

                    final File newBitmapFile = new File(mUnzipFolder +
                            "generated/" + pageUri.substring(pageUri.lastIndexOf("/") + 1));
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(newBitmapFile);
                        fos.write(EncryptionHelper.decryptByteArray(baos.toByteArray()));

                        fos.flush();
                        baos.close();

                    } catch (IOException e) {
                        Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
                            }
                        }
                    }
                    // Both bitmaps are recycled in each iteration to free their pixel memory
                    // before the next page is decoded.
                    originalPageBitmap.recycle();
                    scaledPage.recycle();
                }
            }
            db.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The reader starts only if the blocker is still up, so nothing opens if the blocker
            // was dismissed in the meantime.
            if (PressMatrixApplication.isUiBlockerVisible()) {
                PressMatrixApplication.dismissUiBlocker();
                startActivityForResult(mIntent, Constants.REQUEST_CODE_OPEN_EMAG);
            }
            super.onPostExecute(result);
        }
    }
}
