/*
 * Shows one downloaded edition as swipeable pages and routes taps on page hotzones to image,
 * article, media, web, point-of-interest and widget screens. onCreate reads the launch extras,
 * opens the edition's database at mDocumentUri + "emag.db", builds a Document from it, then wires
 * the pager, the top buttons, the sliding toolbar drawer and its horizontal list, which switches
 * between pages, images, bookmarks and search results. Every page move goes through setCurrentPage
 * or the pager's onPageSelected callback; both keep the Document's current page number in step
 * with the pager item, where in landscape one item shows two pages. Screens started for a result
 * report back through onActivityResult. The reading position is written to the database in onPause
 * and restored from there in onResume.
 */
package com.welderel.pressmatrix.android.reader.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.welderel.pressmatrix.android.BaseFragmentActivity;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.DatabaseAdapter;
import com.welderel.pressmatrix.android.database.entity.ViewHotzone;
import com.welderel.pressmatrix.android.database.entity.ViewImage;
import com.welderel.pressmatrix.android.database.entity.internal.Bookmark;
import com.welderel.pressmatrix.android.dom.Document;
import com.welderel.pressmatrix.android.dom.DocumentFactory;
import com.welderel.pressmatrix.android.reader.adapter.HorizontalBaseAdapter;
import com.welderel.pressmatrix.android.reader.adapter.HorizontalBookmarkAdapter;
import com.welderel.pressmatrix.android.reader.adapter.HorizontalImageAdapter;
import com.welderel.pressmatrix.android.reader.adapter.HorizontalPageAdapter;
import com.welderel.pressmatrix.android.reader.adapter.HorizontalSearchAdapter;
import com.welderel.pressmatrix.android.reader.adapter.ReaderPageViewAdapter;
import com.welderel.pressmatrix.android.reader.listener.OnInteractionChangedListener;
import com.welderel.pressmatrix.android.reader.listener.OnInteractionChangedListener.ZoomMode;
import com.welderel.pressmatrix.android.reader.listener.PmxAnimationListener;
import com.welderel.pressmatrix.android.reader.listener.PmxGestureListener;
import com.welderel.pressmatrix.android.reader.view.HorizontalListView;
import com.welderel.pressmatrix.android.reader.view.HorizontalListView.AdapterType;
import com.welderel.pressmatrix.android.reader.view.HotzoneOverlayView;
import com.welderel.pressmatrix.android.reader.view.ImageZoomView;
import com.welderel.pressmatrix.android.reader.view.PageFragment;
import com.welderel.pressmatrix.android.reader.view.PmxViewPager;
import com.welderel.pressmatrix.android.reader.view.WrappingSlidingDrawer;
import com.welderel.pressmatrix.android.shop.activity.SearchActivity;
import com.welderel.pressmatrix.android.shop.activity.SpecialSharingActivity;
import com.welderel.pressmatrix.android.shop.activity.WebViewActivity;
import com.welderel.pressmatrix.android.task.AddBookmarkTask;
import com.welderel.pressmatrix.android.task.PageBitmapWorkerTask;
import com.welderel.pressmatrix.android.task.SearchResultDatabaseHelper;
import com.welderel.pressmatrix.android.util.BitmapLoader;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.DialogHelper;
import com.welderel.pressmatrix.android.util.FlurryHelper;
import com.welderel.pressmatrix.android.util.SharedPreferencesHelper;
import com.welderel.pressmatrix.android.util.Utils;
import com.welderel.pressmatrix.android.util.io.EncryptionHelper;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.android.util.search.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the pager's page listener, the hotzone listener of every page fragment, the
 * pager's global layout listener and the callback for finished page bitmaps, so most reader events
 * arrive at methods of this one object.
 */
public class MagazinReaderActivity 
    extends 
      BaseFragmentActivity 
    implements
      ViewPager.OnPageChangeListener, HotzoneOverlayView.OnHotzoneClickListener,
      ViewTreeObserver.OnGlobalLayoutListener, PageBitmapWorkerTask.Callback {

    private static final String LOG_TAG = MagazinReaderActivity.class.getSimpleName();


    // intent keys
    public static final String INTENT_KEY_REOPEN = LOG_TAG + "_reopen";
    /**
     * Each key is the class's simple name plus a suffix, so INTENT_KEY_PAGE_ID becomes
     * "MagazinReaderActivity_page_id"; callers must use these constants rather than typing the
     * strings.
     */
    public static final String INTENT_KEY_DOCUMENT_URI = LOG_TAG + "_document_uri";
    public static final String INTENT_KEY_DOCUMENT_ID = LOG_TAG + "_document_id";
    public static final String INTENT_KEY_PAGE_NUMBER = LOG_TAG + "_page_number";
    public static final String INTENT_KEY_HTML_CONTENT = LOG_TAG + "_html_content";
    public static final String INTENT_KEY_RESOURCE_ID = LOG_TAG + "_resource_id";
    public static final String INTENT_KEY_SOURCE_TYPE = LOG_TAG + "_source_type";
    public static final String INTENT_KEY_DIALOG_BUTTON_STATE = LOG_TAG + "_dialog_button_state";
    public static final String INTENT_KEY_SEARCH_RESULT_LIST = LOG_TAG + "_search_result_list";
    public static final String INTENT_KEY_SEARCH_RESULT_POSITION = LOG_TAG + "_search_result_position";
    public static final String INTENT_KEY_SEARCH_PHRASE = LOG_TAG + "_search_phrase";
    public static final String INTENT_KEY_PAGE_ID = LOG_TAG + "_page_id";
    public static final String INTENT_KEY_RESOURCE_TYPE = LOG_TAG + "_resource_type";
    public static final String INTENT_KEY_CONTENT_PATH = LOG_TAG + "_content_path";
    public static final String INTENT_KEY_OPENED_FROM = LOG_TAG + "_opened_from";

    // static vars
    public static final int OPENED_NORMAL = 0;
    /**
     * Values of INTENT_KEY_OPENED_FROM that initListViewAdapter switches on; a launch without that
     * extra reads 0 and so behaves as OPENED_NORMAL.
     */
    public static final int OPENED_FROM_SEARCH = 1;
    public static final int OPENED_FROM_BOOKMARK = 2;

    /**
     * Holds the current page number that bookmarking, analytics, the launchers and onPause all
     * read. In landscape it is the left page of the pair on screen, so pager item 2 stores page 3.
     */
    private Document mCurrentDocument;
    private String mDocumentUri;
    private String mHtmlContent;
    private String mSearchQuery;
    /**
     * Taken from the launch intent and kept for the whole session; onPageSelected also sends it
     * with every page-view analytics event.
     */
    private long mResourceId;
    private long mEmagId;
    private long mPageId;
    private int mPageNumber;
    private int mResourceType;
    private int mOpenedFrom;
    private int mSearchResultPosition;
    /**
     * Re-read in onCreate, onResume and loadBitmap, because setCurrentPage, onPageSelected and the
     * button layout all map pager items differently in portrait and landscape.
     */
    private boolean mIsPortrait;
    private boolean mReopen;
    
    /**
     * Set by showSearchResult. It makes the search list use the results packed into the intent
     * instead of searching again, and makes goBack reopen the search screen.
     */
    private boolean mOpenedBySearch = false;
	private boolean mOpenedByBookmarks = false;
    /**
     * Set when a text bookmark should be highlighted but no page fragment exists yet;
     * onGlobalLayout runs the highlight once layout has produced the fragment.
     */
    private boolean mAnimateArticle = false;

    private ReaderPageViewAdapter mViewPagerAdapter;
    private PmxViewPager mPageReader;
    /**
     * Replaced each time the list switches type; code that must only touch one kind of list checks
     * mAdapter.mAdapterType first.
     */
    private HorizontalBaseAdapter mAdapter;
    private HorizontalListView mListView;
    private WrappingSlidingDrawer mSlidingDrawer;
    private RelativeLayout mMenuLayout;
    private int mMenuLayoutHeight;
    private ImageView mBookmarkButton;
    
    ViewTreeObserver mViewTreeObserver;

    private DisplayMetrics mDisplayMetrics;

    /**
     * Blocks launchArticleActivity while an image or article screen started from here is open. It
     * is cleared only in onActivityResult, and there only for RESULT_OK or RESULT_NOTIFY_DATA.
     */
    private boolean mIsActionPerformed = false;
    /**
     * Records that the pager passed through the settling state since it was last idle;
     * onPageScrollStateChanged uses it to decide on the sample dialog.
     */
    private boolean mStateSettling = false;

    /**
     * Four on-screen coordinates of the displayed page image, used to place the hotzone and
     * bookmark buttons. -1 means not yet measured; isPagePositionsCalculated needs all four set,
     * which first happens in onPageBitmapLoaded.
     */
    private int mPagePositionTop = -1;
    private int mPagePositionLeft = -1;
    private int mPagePositionRight = -1;
    private int mPagePositionMiddle = -1;
    private View mHotzonesButton;
    /**
     * Remembers whether the previous pager item was the first or the last, so
     * isChangeTopButtonPositions repositions the buttons only when the page layout really changes.
     */
    private boolean mIsFirstOrLastPage = true;
    /**
     * The pending one-second task that upgrades the current page to full quality;
     * startDelayedActions replaces it on every call.
     */
    private TimerTask mDelayedActionsTask;
    private Timer mDelayedActionsTimer;

    private Intent mIntent;

    private SQLiteDatabase mEmagDb;
    
	private Animation mAnimSlideInLeft;
	private Animation mAnimSlideInTop;
	private Animation mAnimSlideOutLeft;
	private Animation mAnimSlideOutTop;

    private TextView mEmptyView;
    private View mLastSelectedToolbarView;
    private ImageView mJumpToStartImage;

    /**
     * Snapshot of what an image view shows right before a new bitmap task starts, used as the
     * placeholder drawable while that task runs.
     */
    private Bitmap mPlaceHolderBitmap;
    private ViewSwitcher mToolbarViewSwitcher;
    /**
     * The two listeners hand over to each other at the end of each toolbar slide, so the switcher
     * always holds the animations for the next direction.
     */
    private Animation.AnimationListener mToolbarAnimationListenerRight;
    private Animation.AnimationListener mToolbarAnimationListenerLeft;

    private GestureDetector mGestureDetector;

    private SharedPreferencesHelper mPreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SDK_INT above GINGERBREAD_MR1 means API 11 or later, the first level where the window
        // can be hardware accelerated; older devices keep software drawing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            );
        }

        setContentView(R.layout.activity_magazin_reader);

        // Must come first: the database path, the edition id and how the reader was opened all
        // come from these extras.
        initIntentExtras();

        // The edition's own database sits inside the edition folder; the Document built next reads
        // its pages and ids from it.
        mEmagDb = PressMatrixApplication.getDatabaseAdapter().open(
            DatabaseAdapter.OPEN_READER, mDocumentUri + "emag.db"
        );

        // create class containing all the important pages / images for this document
        // for improved access
        mCurrentDocument = DocumentFactory.getInstance().createDocument(
            mEmagDb,
            mEmagId,
            mDocumentUri
        );
        mDisplayMetrics = PressMatrixApplication.getDisplayMetrics();
        mPreferences = PressMatrixApplication.getPreferences();

        mJumpToStartImage = (ImageView) findViewById(R.id.jump_to_first_site);
        mListView = (HorizontalListView) findViewById(R.id.list_view);
        mSlidingDrawer = (WrappingSlidingDrawer) findViewById(R.id.sliding_drawer);
        mMenuLayout = (RelativeLayout) findViewById(R.id.reader_activity_menu_layout);
        mMenuLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume touches, else the touches on the gui will go through to the PageFragments
                return true;
            }
        });
        // Either button may be removed from the layout and set to null here, which is why every
        // later use of mHotzonesButton and mBookmarkButton checks for null.
        initHotzoneButton();
        initBookmarkButton();
        mEmptyView = (TextView) findViewById(R.id.empty_view);
        mListView.setEmptyView(mEmptyView);
        
        // Vertical swipes on a page open or close the toolbar drawer. The detector must exist
        // before initViewPager, which hands it to the page adapter.
        mGestureDetector = new GestureDetector(this, new PmxGestureListener() {
            @Override
            public void onTopToBottom() {
                if(mSlidingDrawer.isOpened()) {
                    mSlidingDrawer.animateClose();
                }
            }

            @Override
            public void onBottomToTop() {
                if(!mSlidingDrawer.isOpened()) {
                    mSlidingDrawer.animateOpen();
                }
            }
        });

        // setupToolbarButtons must run before initToolbarButtons, because checkPoiButtonVisibility
        // reads mToolbarViewSwitcher, which is only assigned in setupToolbarButtons.
        initAnimations();
        initViewPager();
        setupToolbarButtons();
        initToolbarButtons();
        mIsPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        // Runs after mIsPortrait is set, because opening a bookmark from here calls
        // setCurrentPage, which maps pages by orientation.
        initListViewAdapter();
        setOnSearchCancelListener();
        
        // The listener stays registered until onGlobalLayout has run a deferred search highlight;
        // until then it does nothing on each layout pass.
        mPageReader.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // A sample edition starts with the drawer open.
        if(isPreviewEdition() && !mSlidingDrawer.isOpened()) {
            mSlidingDrawer.animateOpen();
        }
    }

    /**
     * When the "disable_hotzones_button" preference is true, the button is taken out of the top
     * layout and the field becomes null.
     */
    private void initHotzoneButton() {
        mHotzonesButton = findViewById(R.id.show_hotzone_button);
        if (mPreferences.getBoolean("disable_hotzones_button", false)) {
            RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.magazin_reader);
            topLayout.removeView(mHotzonesButton);
            mHotzonesButton = null;
        }
    }
    
    /**
     * The same removal as for the hotzone button, driven by the application flag
     * "disable_bookmarks" rather than a preference.
     */
    private void initBookmarkButton() {
        mBookmarkButton = (ImageView)findViewById(R.id.take_page_bookmark_button);
        if (PressMatrixApplication.getBooleanValue("disable_bookmarks")) {
            RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.magazin_reader);
            topLayout.removeView(mBookmarkButton);
            mBookmarkButton = null;
        }
    }

    /**
     * Finds where the page image appears inside its view, assuming it is fitted to the width in
     * portrait and to the height in landscape. Portrait example: view 800x1280, image bounds
     * 1000x1300 give scale 0.8, height 1040, so top is (1280-1040)/2 = 120, left 0 and right 800.
     * Landscape example: view 1280x800, image 1200x1000 give scale 0.8, width 960, so left is 160,
     * right 1120 and top 0.
     */
    private void calculatePagePositions(ImageZoomView pageImage) {
        Rect imageBounds = pageImage.getDrawable().getBounds();
        int vpWidth = pageImage.getWidth();
        int vpHeight = pageImage.getHeight();

        if (mIsPortrait) {
            float scaleTo = (float) vpWidth / (float) imageBounds.right;
            float orgHeight = (float) imageBounds.bottom * scaleTo;
            mPagePositionTop = (int) (vpHeight - orgHeight) / 2;
            mPagePositionLeft = 0;
            mPagePositionRight = vpWidth;
        } else {
            float scaleTo = (float) vpHeight / (float) imageBounds.bottom;
            float orgWidth = (float) imageBounds.right * scaleTo;
            mPagePositionTop = 0;
            mPagePositionLeft = (int) (((float)vpWidth - orgWidth) / 2f);
            mPagePositionRight = vpWidth -  (int) (((float)vpWidth - orgWidth) / 2f);
        }

        // The middle is half the display width, not half the view width, and marks the seam
        // between the two pages of a landscape spread.
        mPagePositionMiddle = mDisplayMetrics.widthPixels / 2;
    }

    private void initAnimations() {
        mAnimSlideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left);
        mAnimSlideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_left);
        mAnimSlideInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);
        mAnimSlideOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top);

        setAnimationListeners();
    }

    /**
     * One listener serves both top-button animations. The buttons' visibility changes only when an
     * animation ends, so a button that slides out stays visible during the slide and then becomes
     * GONE.
     */
    private void setAnimationListeners() {
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the top slide animations carry this listener; the left slides used for the
                // jump-to-start image never reach it.
                if (animation == mAnimSlideInTop) {
                    setVisibility(View.VISIBLE);
                } else if (animation == mAnimSlideOutTop) {
                    setVisibility(View.GONE);
                }
            }

            private void setVisibility(int visibilty) {
            	if (mBookmarkButton != null) {
            		mBookmarkButton.setVisibility(visibilty);
            	}
            	if (mHotzonesButton != null) {
            		mHotzonesButton.setVisibility(visibilty);
            	}
            }

        };
        mAnimSlideInTop.setAnimationListener(listener);
        mAnimSlideOutTop.setAnimationListener(listener);
    }

    /**
     * The adapter receives the page URIs and ids from the Document together with the orientation,
     * and it hands the hotzone listener, gesture detector and zoom listener on to its page
     * fragments.
     */
    private void initViewPager() {
        mPageReader = (PmxViewPager) findViewById(R.id.pager);
        mViewPagerAdapter = new ReaderPageViewAdapter(getSupportFragmentManager(),
            getBaseContext(),
            mCurrentDocument.mPageUris,
            mCurrentDocument.mPageIds,
            mDocumentUri,
            getResources().getConfiguration().orientation
        );
        mViewPagerAdapter.setOnHotzoneClickListener(this);
        mViewPagerAdapter.setGestureDetector(mGestureDetector);
        mViewPagerAdapter.setOnInteractionChangedListener(new OnInteractionChangedListener() {
            
            @Override
            public void onZoomChanged(ZoomMode mode) {
                animateTopButtons(mode);
                // Paging is on only while the page is fully zoomed out, so swipes on a zoomed page
                // pan the image instead of turning the page.
                mPageReader.setPagingEnabled(mode.equals(ZoomMode.ZOOMED_OUT));
            }
            
        });
        mPageReader.setAdapter(mViewPagerAdapter);
        mPageReader.setOnPageChangeListener(this);
    }
    
    /**
     * Called on every layout pass of the pager, but only acts once after openBookmarkResource set
     * mAnimateArticle, when the current fragment now exists.
     */
    @Override
    public void onGlobalLayout() {
        if (mAnimateArticle) {
            mViewPagerAdapter.getCurrentFragment().animateSearchResult(mResourceId);
            mAnimateArticle = false;
            mPageReader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    /**
     * Callback-Method for clicking the "Show Hotzones"-Button.
     * @param v
     */
    public void onClickShowHotzones(View v) {
        PageFragment fragment = mViewPagerAdapter.getCurrentFragment();
        fragment.animateHotzones();
        fragment.animateWidgets();
    }
    
    
    /**
     * ZOOMED_OUT slides both buttons in from the top; any other mode slides them out.
     * clearAnimation stops a slide still running so quick zoom changes do not overlap.
     */
    private void animateTopButtons(ZoomMode mode) {
    	if (mHotzonesButton != null) { 
	    	mHotzonesButton.clearAnimation();
	        mHotzonesButton.startAnimation(mode == ZoomMode.ZOOMED_OUT ?
	                                            mAnimSlideInTop : mAnimSlideOutTop);
    	}
    	if (mBookmarkButton != null) {
	        mBookmarkButton.clearAnimation();
	        mBookmarkButton.startAnimation(mode == ZoomMode.ZOOMED_OUT ?
	                                            mAnimSlideInTop : mAnimSlideOutTop);
    	}
    }

    public void onClickTakePageBookmark(View v) {
        takePageBookmark();
    }

    /**
     * Toggles a bookmark for the current page. A new one is stored by a background task, using the
     * page id as the resource id, so the else branch can delete it again by page id.
     */
    private void takePageBookmark() {
        long page_id = mCurrentDocument.getPageId(mCurrentDocument.getCurrentPageNumber());
        DatabaseAdapter dbAdapter = PressMatrixApplication.getDatabaseAdapter();

        if(!dbAdapter.isPageBookmarked(mEmagId, page_id)) {
            String imagePath = mCurrentDocument.getSmallPageImagePath();

            // resource_id corresponds to page_id
            final Bookmark bookmark = new Bookmark(
                mEmagId,
                page_id,
                imagePath,
                Constants.RESOURCE_TYPE_PAGE,
                6,
                page_id
            );

            // The button is selected before the task finishes; the callback then sets it to the
            // task's outcome, so a failed insert shows as unselected.
            setBookmarkButtonSelected(true);
            // add bookmark to db
            final AddBookmarkTask.Callback callback = new AddBookmarkTask.Callback() {
                @Override
                public void bookmarkAddingFinished(boolean success) {
                    if (success) {
                        Toast.makeText(getBaseContext(), R.string.toast_bookmarks_added, Toast.LENGTH_SHORT).show();
                    }
                    setBookmarkButtonSelected(success);
                    // The bookmark list is refreshed only when it is the list on screen; other
                    // lists do not show bookmarks.
                    if(mAdapter.mAdapterType.equals(AdapterType.BOOKMARK)) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };
            new AddBookmarkTask(bookmark, BitmapLoader.getDecryptedBitmap(imagePath), callback).execute();
        } else {
            // An existing bookmark is removed at once on this thread, and the list is refreshed
            // only when it shows bookmarks.
            setBookmarkButtonSelected(false);
            PressMatrixApplication.getDatabaseAdapter().deleteResourceBookmark(
                mEmagId,
                mCurrentDocument.getPageId(mCurrentDocument.getCurrentPageNumber())
            );
            if(mAdapter.mAdapterType.equals(AdapterType.BOOKMARK)) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    
    private void setBookmarkButtonSelected(boolean selected) {
    	if (mBookmarkButton != null) {
    		mBookmarkButton.setSelected(selected);
    	}
    }

    /**
     * When the user cancels the system search dialog, the toolbar list is rebuilt as the search
     * list for the last query.
     */
    private void setOnSearchCancelListener() {
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
            @Override
            public void onCancel() {
                setListViewAdapter(HorizontalListView.AdapterType.SEARCH);
            }
        });
    }

    /**
     * Dismisses the blocking overlay that launchImageActivity raises for clipped images, then
     * moves the pager to the page stored in the database, which onPause, showSearchResult,
     * openBookmarkResource or onActivityResult may have written.
     */
    @Override
    protected void onResume() {
        if(PressMatrixApplication.isUiBlockerVisible()) {
            PressMatrixApplication.dismissUiBlocker();
        }
        mAdapter.notifyDataSetChanged();

        mIsPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        setCurrentPage(PressMatrixApplication.getDatabaseAdapter().getLastOpenedPage(mEmagId));
        super.onResume();
    }

    /**
     * Left empty, so nothing is written to the bundle; the reading position comes back from the
     * database instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {}

    @Override
    protected void onPause() {

        // store current page number in database
        PressMatrixApplication.getDatabaseAdapter().
            setLastOpenedPage(mEmagId, mCurrentDocument.getCurrentPageNumber());

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // flurry
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("editionId", String.valueOf(mEmagId));

        FlurryHelper.logEvent("edition_close_reader", FlurryHelper.collectParams(params));
        // Cancelling the timer drops any high-quality reload that is still waiting, so it cannot
        // run against a destroyed activity.
        if (mDelayedActionsTimer != null) {
            mDelayedActionsTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * The first Back only closes an open drawer; the reader is left only when the drawer is
     * already closed.
     */
    @Override
    public void onBackPressed() {
        if(mSlidingDrawer.isOpened()) {
            mSlidingDrawer.animateClose();
        } else {
            goBack();
        }
    }

    private void initIntentExtras() {
        mIntent = getIntent();
        final Bundle data = mIntent.getExtras();
        // Without extras every field keeps its default: null strings, zero ids and OPENED_NORMAL.
        if(data != null){
            mReopen = data.getBoolean(INTENT_KEY_REOPEN);
            mDocumentUri = data.getString(INTENT_KEY_DOCUMENT_URI);
            mEmagId = data.getLong(INTENT_KEY_DOCUMENT_ID);
            mPageNumber = data.getInt(INTENT_KEY_PAGE_NUMBER);
            mHtmlContent = data.getString(INTENT_KEY_HTML_CONTENT);
            mResourceId = data.getLong(INTENT_KEY_RESOURCE_ID);
            mResourceType = data.getInt(INTENT_KEY_SOURCE_TYPE);
            mPageId = data.getLong(INTENT_KEY_PAGE_ID);
            mSearchResultPosition = data.getInt(INTENT_KEY_SEARCH_RESULT_POSITION);
            mSearchQuery = data.getString(INTENT_KEY_SEARCH_PHRASE);
            mOpenedFrom = data.getInt(INTENT_KEY_OPENED_FROM);
        }
    }

    /**
     * Picks the starting list and the highlighted toolbar button from how the reader was opened.
     */
    private void initListViewAdapter() {
        switch(mOpenedFrom) {
            case OPENED_NORMAL:
                setListViewAdapter(AdapterType.PAGE);
                toggleToolbarButton(findViewById(R.id.activity_reader_toolbar_slider_button));
                break;
            case OPENED_FROM_SEARCH:
                // showSearchResult sets mOpenedBySearch before the search adapter is built, so
                // initSearchResultList takes the results from the intent rather than searching
                // again.
                showSearchResult(mPageNumber, String.valueOf(mEmagId));
                setListViewAdapter(AdapterType.SEARCH);
                toggleToolbarButton(findViewById(R.id.activity_reader_toolbar_search_button));
                break;
            case OPENED_FROM_BOOKMARK:
                // The bookmark list is in place before openBookmarkResource runs, because that
                // method may launch a screen whose result refreshes mAdapter.
                setListViewAdapter(AdapterType.BOOKMARK);
                toggleToolbarButton(findViewById(R.id.activity_reader_toolbar_bookmark_button));
                openBookmarkResource(mIntent);
                break;
        }
        
        // reset after processing
        mIntent.putExtra(INTENT_KEY_OPENED_FROM, OPENED_NORMAL);
    }

    /**
     * Each type swaps in a new adapter and installs click listeners bound to the same type, so a
     * click is always handled for the list on screen. Only bookmarks get a long-click handler,
     * which asks before deleting.
     */
    private void setListViewAdapter(AdapterType type) {
        switch (type) {
            case PAGE:
                mAdapter = new HorizontalPageAdapter(this, mCurrentDocument.mRootFolder);
                mListView.setAdapter(mAdapter);
                mListView.setOnItemClickListener(new OnHorizontalListItemClickListener(AdapterType.PAGE));
                mListView.setOnItemLongClickListener(null);
                // The page list scrolls to and highlights the current page; the list position
                // equals the page number.
                mListView.mScrollToPosition = mCurrentDocument.getCurrentPageNumber();
                    mListView.setItemHighlighted(mListView.mScrollToPosition, false);
                    mListView.setJumpToStartActive(true);
                break;
            case IMAGEBOARD:
                mAdapter = new HorizontalImageAdapter(mEmagId);
                mListView.setAdapter(mAdapter);
                mEmptyView.setText(R.string.images_empty_title);
                mListView.setOnItemClickListener(new OnHorizontalListItemClickListener(AdapterType.IMAGEBOARD));
                mListView.setOnItemLongClickListener(null);
                mListView.setJumpToStartActive(false);
                break;
            case BOOKMARK:
                mAdapter = new HorizontalBookmarkAdapter(this, mEmagId);
                mListView.setAdapter(mAdapter);
                mEmptyView.setText(R.string.bookmarks_empty_title);
                mListView.setOnItemClickListener(new OnHorizontalListItemClickListener(AdapterType.BOOKMARK));
                mListView.setOnItemLongClickListener(new OnHorizontalListItemLongClickListener(AdapterType.BOOKMARK));
                mListView.setJumpToStartActive(false);
                break;
            case SEARCH:
                // The adapter takes the query at construction, so mSearchQuery must be set before
                // this branch runs, as onNewIntent does.
                mAdapter = new HorizontalSearchAdapter(mSearchQuery); 
                mListView.setAdapter(mAdapter);
                mEmptyView.setText(R.string.no_results_found);
                mListView.setOnItemClickListener(new OnHorizontalListItemClickListener(AdapterType.SEARCH));
                mListView.setOnItemLongClickListener(null);
                mListView.mScrollToPosition = mSearchResultPosition;
                mListView.setJumpToStartActive(false);
                initSearchResultList();
                break;
        }
    }

    /**
     * With results from the search screen, the list shows them and scrolls to the chosen entry;
     * otherwise the edition is searched again.
     */
    private void initSearchResultList() {
        if(mOpenedBySearch) {
            mAdapter.setResultList(getSearchResultListFromIntent());
            mListView.mScrollToPosition = mSearchResultPosition;
        } else {
            executeSearchTask();
        }
    }
    
    /**
     * Searches the edition on a background thread while the empty view says a search is running. A
     * null or empty query gives no results and the "no results found" text. The adapter is
     * invalidated in both cases.
     */
    private void executeSearchTask() {
        mEmptyView.setText(R.string.search_progress);
        new AsyncTask<Void, Void, Boolean>() {
            final ArrayList<SearchResult> resultList = new ArrayList<SearchResult>();
            @Override
            protected Boolean doInBackground(Void... params) {
                if(mSearchQuery != null && !mSearchQuery.isEmpty()) {
                    resultList.addAll(new SearchResultDatabaseHelper(MagazinReaderActivity.this)
                            .searchInEmag(mSearchQuery, mCurrentDocument.mId));
                }
                // True only when at least one hit was found; only then does the adapter get a new
                // result list.
                return !resultList.isEmpty();
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if(result) {
                    mAdapter.setResultList(resultList);
                } else {
                    mEmptyView.setText(R.string.no_results_found);
                }
                mAdapter.notifyDataSetInvalidated();
            }
        }.execute();
    }

    /**
     * The results arrive as a serialized byte array in INTENT_KEY_SEARCH_RESULT_LIST and are
     * rebuilt with FileHelper.deserializeData.
     */
    private ArrayList<SearchResult> getSearchResultListFromIntent() {
        final byte[] bytes = mIntent.getByteArrayExtra(MagazinReaderActivity.INTENT_KEY_SEARCH_RESULT_LIST);
        @SuppressWarnings("unchecked")
        final ArrayList<SearchResult> searchResultList = (ArrayList<SearchResult>) FileHelper.deserializeData(bytes);
        return searchResultList;
    }

    /**
     * Acts only on a visibility change, so repeated calls while the image is already shown do not
     * restart the slide.
     */
    public void slideInJumpToStartImage() {
        if(mJumpToStartImage.getVisibility() == View.GONE) {
            mJumpToStartImage.setVisibility(View.VISIBLE);
            mJumpToStartImage.startAnimation(mAnimSlideInLeft);
        }
    }

    /**
     * The image is set GONE right after its slide-out starts.
     */
    public void slideOutJumpToStartImage() {
        if(mJumpToStartImage.getVisibility() == View.VISIBLE) {
            mJumpToStartImage.startAnimation(mAnimSlideOutLeft);
            mJumpToStartImage.setVisibility(View.GONE);
        }
    }

    public ImageView getJumpToStartImage() {
        return mJumpToStartImage;
    }

    /**
     * Hides toolbar buttons switched off by application flags. Help and sharing are also hidden
     * while one of the help editions is shown.
     */
    private void initToolbarButtons() {
        if (PressMatrixApplication.getBooleanValue("disable_bookmarks")) {
        	findViewById(R.id.activity_reader_toolbar_bookmark_button).setVisibility(View.GONE);
        }
        if (PressMatrixApplication.getBooleanValue("hide_image_gallery")) {
            findViewById(R.id.activity_reader_toolbar_gallery_button).setVisibility(View.GONE);
        }
        if (mEmagId == Constants.HELP_EMAG_DE_ID || mEmagId == Constants.HELP_EMAG_EN_ID || PressMatrixApplication.getBooleanValue("hide_reader_help_button")) {
            findViewById(R.id.activity_reader_toolbar_help_button).setVisibility(View.GONE);
        }
        if (PressMatrixApplication.getBooleanValue("disable_search")) {
            findViewById(R.id.activity_reader_toolbar_search_button).setVisibility(View.GONE);
        }
        if(mEmagId == Constants.HELP_EMAG_DE_ID || mEmagId == Constants.HELP_EMAG_EN_ID || PressMatrixApplication.getBooleanValue("disable_sharing")) {
        	findViewById(R.id.activity_reader_toolbar_interests_button).setVisibility(View.GONE);
        }
        checkPoiButtonVisibility();
    }

    /**
     * The POI button is looked up in whichever container is on screen, the switcher or the plain
     * button area, so the visibility applies to the copy the user sees.
     */
    private void checkPoiButtonVisibility() {
        View gui = mToolbarViewSwitcher.getVisibility() == View.VISIBLE ?
                                mToolbarViewSwitcher : findViewById(R.id.activity_reader_toolbar_buttons_area);
        Button poiButton = (Button) gui.findViewById(R.id.activity_reader_toolbar_poi_button);
        if(Utils.isPoiActivated(this, false)) {
            poiButton.setVisibility(View.VISIBLE);
        } else {
            poiButton.setVisibility(View.GONE);
        }
    }

    /**
     * The search dialog opens only when the search index is ready, otherwise a toast explains why
     * not. The analytics event is logged in both cases.
     */
    public void onClickToolbarSearch(View v) {
        if(Utils.isSearchReady()) {
            toggleToolbarButton(v);
            onSearchRequested();
        } else {
            Toast.makeText(this, R.string.toast_search_not_initialized, Toast.LENGTH_LONG).show();
        }
        HashMap<String, String> searchParams = new HashMap<String, String>();
        searchParams.put("editionId", String.valueOf(mEmagId));
        FlurryHelper.logEvent("reader_show_search", FlurryHelper.collectParams(searchParams));
    }

    /**
     * Preferences are fetched again so a migration finished while the reader was open is seen.
     * Until "bookmarks_migration_done" is true, the bookmark list cannot be opened.
     */
    public void onClickToolbarBookmark(View v) {
        mPreferences = PressMatrixApplication.getPreferences();
        if(mPreferences.getBoolean("bookmarks_migration_done", false)) {
            toggleToolbarButton(v);
            setListViewAdapter(AdapterType.BOOKMARK);
        } else {
            Toast.makeText(this, R.string.toast_bookmarks_not_migrated, Toast.LENGTH_LONG).show();
        }
    }

    public void onClickToolbarGallery(View v) {
        toggleToolbarButton(v);
        setListViewAdapter(AdapterType.IMAGEBOARD);
    }

    public void onClickToolbarPage(View v) {
        toggleToolbarButton(v);
        setListViewAdapter(AdapterType.PAGE);
    }

    public void onClickToolbarHelp(View v) {
        // just finish our activity and inform the caller about what happened
        setResult(Constants.RESULT_HELP_EMAG);
        finish();
    }

    public void onClickToolbarPoi(View v) {
        Intent poiIntent = new Intent(getBaseContext(), PoiActivity.class);
        startActivity(poiIntent);
    }

    /**
     * Passes the edition id and the path of its image under "downloads/<id>.png" to the sharing
     * screen.
     */
    public void onClickToolbarSpecialInterests(View v){
        mSlidingDrawer.animateClose();
        Intent sharingIntent = new Intent(this, SpecialSharingActivity.class);
        sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID, mEmagId);
        sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_IMAGE_PATH,
                FileHelper.getFullPath("downloads/" + mEmagId + ".png"));
        startActivity(sharingIntent);
        FlurryHelper.logEvent("kiosk_show_social_media", FlurryHelper.collectParams());
    }

    /**
     * Callback-Method for clicking the "Close"-Button.
     * @param v
     */
    public void onClickToolbarClose(View v) {
        mSlidingDrawer.animateClose();
    }

    /**
     * Callback-Method for clicking the "Kiosk"-Button.
     * @param v
     */
    public void onClickToolbarHome(View v) {
        goBack();
    }

    public void onClickToolbarOpen(View v) {
        mSlidingDrawer.animateClose();
    }

    /**
     * Moves both the pager and the thumbnail list to page 0 and hides the jump button again.
     */
    public void onClickJumpToFirstPage(View v) {
        setCurrentPage(0);
        mListView.scrollToPosition(0, true);
        slideOutJumpToStartImage();
    }

    /**
     * Back to kiosk with result codes for handling
     * the different cases there.
     */
    private void goBack() {
    	// A sample edition never closes directly; the dialog decides, with goBack true so its
    	// negative button also leaves.
    	if (isPreviewEdition()) {
    	    showBuyFullEditionDialog(true);
    	} else {
            // When opened from search, the search screen is started again with the last query.
            // After that, the result code is set as below.
            if(mOpenedBySearch) {
                reOpenSearch();
            }
	    	if (mOpenedByBookmarks) {
	            // A reader opened from a bookmark reports RESULT_NOTIFY_DATA, otherwise
	            // RESULT_REOPEN or RESULT_OK depending on the reopen flag from the intent.
	            setResult(Constants.RESULT_NOTIFY_DATA);
	            finish();
	    	} else {
	            // if mReopen = true -> edition is reopened!
	            setResult(mReopen ? Constants.RESULT_REOPEN : RESULT_OK);
	            finish();
	    	}
    	}
    
    }
    
	/**
	 * Check if the user has downloaded the full issue or just a sample.
	 * 
	 * @return true, if user has downloaded a sample
	 */
    private boolean isPreviewEdition() {
        // Checked anew on every call by back navigation, page flips and article launches, never
        // cached.
        return FileHelper.isEmagDownloaded(mCurrentDocument.mId, true);
    }

	/**
	 * Reopen Searchview and load last searchquery by intent.
	 */
    private void reOpenSearch() {
        Intent searchIntent = new Intent(this, SearchActivity.class);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.putExtra(SearchManager.QUERY, mSearchQuery);
        startActivity(searchIntent);
        finish();
    }

	/**
	 * Create an alert dialog if the user hasn't bought the full issue yet and
	 * handle button clicks.
	 * 
	 * @param goBack
	 */
    public void showBuyFullEditionDialog(final boolean goBack) {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // The positive button returns RESULT_DOWNLOAD_EDITION with the document id, so the
	            // caller can start the download.
	            if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent flowIntent = new Intent();
                    flowIntent.putExtra("com.welderel.android.pressmatrix.DOCUMENT_ID", mCurrentDocument.mId);
                    setResult(Constants.RESULT_DOWNLOAD_EDITION, flowIntent);
                    finish();
	            

	            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
	            	
	                // The neutral button, present only when goBack is false, closes the reader
	                // with a result code that depends on whether it was opened from bookmarks.
	                setResult(mOpenedByBookmarks ? Constants.RESULT_CLOSE_BOOKMARKS : Constants.RESULT_CLOSE_DETAILS);
	                finish();

                } else if (which == DialogInterface.BUTTON_NEGATIVE && goBack) {
                    if(mOpenedBySearch) {
    	                reOpenSearch();
                    } else {
    	                setResult(mOpenedByBookmarks ? Constants.RESULT_NOTIFY_DATA : Constants.RESULT_CLOSE_DETAILS);
    	                finish();
                    }
                }
			}
        };
		
		/*
		 *  State: 100 -> Single emag for sale.
		 */
        final Bundle data = getIntent().getExtras();
        // A button state of exactly 100 selects the "buy" message; any other value, including a
        // missing one that reads 0, selects the "download" message.
        final Boolean isForSale = data.getInt(INTENT_KEY_DIALOG_BUTTON_STATE) == 100;
        
		// Alert-Content
		int dialogTitle = R.string.alert_dialog_preview_title;
		int dialogMessage = isForSale ?
		                        R.string.alert_dialog_preview_buy_message : R.string.alert_dialog_preview_download_message;

		// Button-Content
		int btn_1 = R.string.ok;
		int btn_2 = R.string.go_to_shop;


        // Show alert dialog
        if (goBack) {
			// On the way back the dialog has two buttons; after flipping pages it adds a third,
			// neutral close button.
			DialogHelper.showAlertDialog(MagazinReaderActivity.this, dialogTitle, dialogMessage, btn_1, R.string.no_thanks, listener);
		} else {
			DialogHelper.showAlertDialog(MagazinReaderActivity.this, dialogTitle, dialogMessage, btn_1, btn_2, R.string.close_hint, listener);
		}
	}
	
    /**
     * Keeps exactly one toolbar button selected: the previous one is cleared unless it is the same
     * view, and the new one is remembered.
     */
    private void toggleToolbarButton(View v) {
        if(mLastSelectedToolbarView == null) {
            // dont set last selected if its the first caller
        } else if(v.getId() != mLastSelectedToolbarView.getId()) {
            mLastSelectedToolbarView.setSelected(false);
        }

        v.setSelected(true);
        mLastSelectedToolbarView = v;
    }

    /**
     * When the buttons' summed minimum widths exceed the screen width, the toolbar shows them in a
     * two-page ViewSwitcher with arrow buttons instead of the two plain groups.
     */
    private void setupToolbarButtons() {
        mToolbarViewSwitcher = (ViewSwitcher) findViewById(R.id.activity_reader_toolbar_switcher_buttons);

        final boolean isSwitchable = calculateButtonsWidth() >
                                                getResources().getDisplayMetrics().widthPixels;

        setToolbarButtonSwitcherVisibility(isSwitchable);
        checkToolbarHomeButton();

        if(isSwitchable) {
        	final Button toolbarButtonSwitchLeft = (Button)
        	    findViewById(R.id.activity_reader_toolbar_button_switch_left);
        	final Button toolbarButtonSwitchRight = (Button)
        	    findViewById(R.id.activity_reader_toolbar_button_switch_right);
        	
        	// Ends a slide back to the first page: installs the animations for sliding forward
        	// again, hands the next out-animation to the other listener and shows the left arrow
        	// in place of the right one.
        	mToolbarAnimationListenerRight = new PmxAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    setSwitcherAnimations(R.anim.view_reader_toolbar_left_in,
                                            R.anim.view_reader_toolbar_right_out);
                    mToolbarViewSwitcher.getOutAnimation().
                            setAnimationListener(mToolbarAnimationListenerLeft);
                    toolbarButtonSwitchRight.setSelected(false);
                    toolbarButtonSwitchRight.setVisibility(View.GONE);
                    toolbarButtonSwitchLeft.setVisibility(View.VISIBLE);
                }
            };

            // Ends a slide to the second page. setOutAnimation loads a new Animation, so the
            // listener for the way back has to be attached to it each time.
            mToolbarAnimationListenerLeft = new PmxAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    setSwitcherAnimations(R.anim.view_reader_toolbar_right_in,
                                            R.anim.view_reader_toolbar_left_out);
                    mToolbarViewSwitcher.getOutAnimation().setAnimationListener(mToolbarAnimationListenerRight);
                    toolbarButtonSwitchLeft.setSelected(false);
                    toolbarButtonSwitchLeft.setVisibility(View.GONE);
                    toolbarButtonSwitchRight.setVisibility(View.VISIBLE);
                }
            };

            // Starts on the first page, with the animations and listener for sliding to the second
            // one.
            mToolbarViewSwitcher.setDisplayedChild(0);
            mToolbarViewSwitcher.setOutAnimation(this, R.anim.view_reader_toolbar_right_out);
            mToolbarViewSwitcher.setInAnimation(this, R.anim.view_reader_toolbar_left_in);
            mToolbarViewSwitcher.getOutAnimation().setAnimationListener(mToolbarAnimationListenerLeft);
        }
    }

    /**
     * A reopened edition shows a back image on the kiosk button, in a wide version on extra-large
     * screens.
     */
    private void checkToolbarHomeButton() {

        if(mReopen) {
        	int res = Utils.isScreenXLarge() ? 
        			R.drawable.reader_toolbar_button_back_wide_selector :
        				R.drawable.reader_toolbar_button_back_selector;
            findViewById(R.id.activity_reader_toolbar_kiosk_button).setBackgroundResource(res);
        }
    }

    /**
     * Sums the minimum widths of the kiosk and close buttons and of every visible child in both
     * button groups. Example: two fixed buttons of 100 px plus four visible 120 px buttons give
     * 680, which fits a 720 px wide screen, so no switcher.
     */
    @SuppressWarnings("deprecation")
    private int calculateButtonsWidth() {
        final ViewGroup toolbarButtonsLeft = (ViewGroup) findViewById(R.id.activity_reader_toolbar_buttons_left);
        final ViewGroup toolbarButtonsRight = (ViewGroup) findViewById(R.id.activity_reader_toolbar_buttons_right);
        int result = 0;

        // minimum buttons home / close are always there
        result += findViewById(R.id.activity_reader_toolbar_kiosk_button).
                            getBackground().getMinimumWidth();
        result += findViewById(R.id.activity_reader_toolbar_close_button).
                            getBackground().getMinimumWidth();

        for(int i = 0; i < toolbarButtonsLeft.getChildCount(); i++) {
            if(toolbarButtonsLeft.getChildAt(i).getVisibility() == View.VISIBLE) {
                result += toolbarButtonsLeft.getChildAt(i).getBackground().getMinimumWidth();
            }
        }

        for(int i = 0; i < toolbarButtonsRight.getChildCount(); i++) {
            if(toolbarButtonsRight.getChildAt(i).getVisibility() == View.VISIBLE) {
                result += toolbarButtonsRight.getChildAt(i).getBackground().getMinimumWidth();
            }
        }

        return result;
    }

    private void setSwitcherAnimations(int in, int out) {
        mToolbarViewSwitcher.setOutAnimation(this, out);
        mToolbarViewSwitcher.setInAnimation(this, in);
    }

    /**
     * The right arrow always starts hidden; the left arrow and the switcher show only when
     * switchable, and the plain groups only when not.
     */
    private void setToolbarButtonSwitcherVisibility(boolean isSwitchable) {
        mToolbarViewSwitcher.setVisibility(isSwitchable ? View.VISIBLE : View.GONE);
        findViewById(R.id.activity_reader_toolbar_button_switch_left).setVisibility(isSwitchable ? View.VISIBLE : View.GONE);
        findViewById(R.id.activity_reader_toolbar_button_switch_right).setVisibility(View.GONE);
        findViewById(R.id.activity_reader_toolbar_buttons_left).setVisibility(isSwitchable ? View.GONE : View.VISIBLE);
        findViewById(R.id.activity_reader_toolbar_buttons_right).setVisibility(isSwitchable ? View.GONE : View.VISIBLE);
    }

    /**
     * The arrow stays selected until the end-of-slide listener clears it.
     */
    public void onClickSwitchLeft(View v) {
        v.setSelected(true);
        mToolbarViewSwitcher.setDisplayedChild(1);
    }

    public void onClickSwitchRight(View v) {
        v.setSelected(true);
        mToolbarViewSwitcher.setDisplayedChild(0);
    }

    /**
     * A new search started from the dialog while reading brings its query here. executeSearchTask
     * then fills the list with hits for it, even when the adapter first took the results from the
     * original search intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            mSearchQuery = intent.getStringExtra(SearchManager.QUERY);
            setListViewAdapter(AdapterType.SEARCH);
            executeSearchTask();
        }
        super.onNewIntent(intent);
    }

    /**
     * Stores the hit's page as the last opened page and sets it as current just long enough for
     * launchArticleActivity to pass it on as the article's page.
     */
    private void showSearchResult(int pageNumber, String emagID) {
        mOpenedBySearch = true;
        PressMatrixApplication.getDatabaseAdapter().setLastOpenedPage(Long.valueOf(emagID), pageNumber);
        mCurrentDocument.setCurrentPageNumber(pageNumber);
        final long pageID = mCurrentDocument.getPageId(pageNumber);
        launchArticleActivity(mHtmlContent, mResourceId, mResourceType, pageID);
        // The pager still shows the first page, so onResume turns it to the stored one.
        mCurrentDocument.setCurrentPageNumber(0);
    }

    @Override
    public void onHotzoneClicked(final ViewHotzone hotzone) {
        switch(hotzone.mTypeId) {
            case Constants.RESOURCE_TYPE_PAGE: // page link
                // For a page link the hotzone content holds a page id, which the database turns
                // into a page index.
                int page = PressMatrixApplication.getDatabaseAdapter().
                        getPageIndex(Long.valueOf(hotzone.mContent));

                // flurry
                logFlurryEvent("reader_open_pagelink", hotzone.mResourceId);

                if (mCurrentDocument.pageExists(page)) {
                    // The index is checked with pageExists as returned and then lowered by one for
                    // the pager, so index 5 opens position 4.
                    setCurrentPage(page - 1);
                }
                break;
            case Constants.RESOURCE_TYPE_JPEG: // image
                launchImageActivity(hotzone);
                break;
            case Constants.RESOURCE_TYPE_HTML:
            case Constants.RESOURCE_TYPE_TEXT: // text
                launchArticleActivity(hotzone.mContent, hotzone.mResourceId, hotzone.mSourceId, hotzone.mPageId);
                break;
            case Constants.RESOURCE_TYPE_VIDEO: // video
                launchMediaPlayer(hotzone.mResourceId, hotzone.mContent, hotzone.mSourceId, "video/mp4");
                break;
            case Constants.RESOURCE_TYPE_AUDIO: // audio
                launchMediaPlayer(hotzone.mResourceId, hotzone.mContent, hotzone.mSourceId, "audio/mp3");
                break;
            case Constants.RESOURCE_TYPE_URL: // web link
                // flurry
                logFlurryEvent("reader_open_weblink", hotzone.mResourceId);

                // Remote links go to the system browser; local ones open either a POI detail
                // screen or the in-app web view.
                if(hotzone.mSourceId == Constants.SOURCE_TYPE_REMOTE) {
                    // open external links in the browser
                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse(hotzone.mContent));
                    startActivity(webIntent);
                } else {
                    if(hotzone.mContent.startsWith("poi://")) {
                        // extract poi id from url
                        final String prefix = "poi://";
                        final int poiId = Integer.parseInt(hotzone.mContent.substring(prefix.length(), hotzone.mContent.length()));
                        launchPoiDetailActivity(poiId);
                    } else {
                        launchWebViewActivity(hotzone, mCurrentDocument.getCurrentPageNumber(),
                                mCurrentDocument.getSmallPageImagePath());
                    }
                }
                break;
            case Constants.RESOURCE_TYPE_WIDGET: // widget
                launchWidgetActivity(hotzone.mContent, hotzone.mResourceId);
                break;
        }
    }

    /**
     * Local media are addressed as a file URI under the edition's root folder, remote ones by
     * their own URI; any other source type starts the intent with no data set.
     */
    private void launchMediaPlayer(long resourceId, String resourcePath, int sourceType, String mediaType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        switch (sourceType) {
            case Constants.SOURCE_TYPE_LOCAL: // bundled
                intent.setDataAndType(Uri.parse("file://" + mCurrentDocument.mRootFolder + resourcePath), mediaType);
                break;
            case Constants.SOURCE_TYPE_REMOTE: // web
                intent.setDataAndType(Uri.parse(resourcePath), mediaType);
                break;
        }
        startActivity(intent);
        if (PressMatrixApplication.isUiBlockerVisible()) {
            PressMatrixApplication.dismissUiBlocker();
        }

        // flurry
        logFlurryEvent(mediaType.equals("audio/mp3") ? "reader_open_audio" : "reader_open_video", resourceId);
    }

    private void launchWebViewActivity(ViewHotzone hotzone, int pageNumber, String smallPageImagePath) {
        Intent webPageIntent = new Intent(MagazinReaderActivity.this, WebViewActivity.class);
        webPageIntent.putExtra("extra_webview_url", hotzone.mContent);
        webPageIntent.putExtra("extra_emag_id", mCurrentDocument.mId);
        webPageIntent.putExtra("extra_page_number", pageNumber);
        webPageIntent.putExtra("extra_small_page_image_path", smallPageImagePath);
        startActivity(webPageIntent);
    }

    private void launchPoiDetailActivity(int poiId) {
        Intent poiDetailIntent = new Intent(this, PoiDetailActivity.class);
        poiDetailIntent.putExtra("POI_DETAIL_ID", poiId);
        startActivity(poiDetailIntent);
    }

	/**
	 * Passes the current page number, page id, small page image and root folder along with the
	 * widget path and resource id.
	 */
	private void launchWidgetActivity(String content, long resourceId) {
		Intent intent = new Intent(getBaseContext(), WidgetActivity.class);
		intent.putExtra("extra_emag_id", mCurrentDocument.mId);
		intent.putExtra("extra_resource_path", content);
		intent.putExtra("extra_resource_id", resourceId);
		intent.putExtra("extra_current_page_number", mCurrentDocument.getCurrentPageNumber());
		intent.putExtra("extra_root_folder", mCurrentDocument.mRootFolder);
		intent.putExtra("extra_small_page_image_path", mCurrentDocument.getSmallPageImagePath());
                intent.putExtra("extra_page_id", mCurrentDocument.getPageId(mCurrentDocument.getCurrentPageNumber()));
        startActivity(intent);
	}


    /**
     * Launches the image activity for a resource that has no hotzone data.
     *
     * @param imageResourceId
     * @param imageSourceType
     */
    private void launchImageActivity(long imageResourceId, int imageSourceType) {
        // Only the resource id and source type are set; every other hotzone field keeps its
        // default.
        final ViewHotzone hotzone = new ViewHotzone();
        hotzone.mResourceId = imageResourceId;
        hotzone.mSourceId = imageSourceType;

        launchImageActivity(hotzone);
    }


	/**
	 * Launches the image activity matching the hotzone's source type.
	 *
	 */
    public void launchImageActivity(final ViewHotzone hotzone) {
        // Set before any branch, so article launches are blocked until onActivityResult clears the
        // flag.
        mIsActionPerformed = true;

        Intent intent = null;
        // For clipping hotzones, a blocking overlay is shown until onResume dismisses it, and the
        // new screen gets the page's bitmap URI plus the zone as {x, y, width, height}.
        if (hotzone.mSourceId == Constants.SOURCE_TYPE_CLIPPING) {
            PressMatrixApplication.setUpUiBlocker(this);
            PressMatrixApplication.showUiBlocker(true);
            int[] data = new int[]{hotzone.mX, hotzone.mY, hotzone.mWidth, hotzone.mHeight};

            intent = new Intent(getBaseContext(), ImageActivity.class);
            intent.putExtra("extra_emag_id", mCurrentDocument.mId);
            intent.putExtra("extra_resource_id", hotzone.mResourceId);
            intent.putExtra("extra_source_type", hotzone.mSourceId);

            long pageId = hotzone.mPageId;
            intent.putExtra("extra_page_id", pageId);
            intent.putExtra("extra_page_bitmap_uri", mCurrentDocument.getPage(mCurrentDocument.getPagePosition(pageId)).getBitmapUri());

            intent.putExtra("extra_page_zone", data);
        } else if (hotzone.mSourceId != Constants.SOURCE_TYPE_LOCAL) {
            // Any source that is neither clipping nor local opens ImageActivity with the resource
            // path and the current page's number and small image.
            intent = new Intent(getBaseContext(), ImageActivity.class);
            intent.putExtra("extra_emag_id", mEmagId);
            intent.putExtra("extra_resource_id", hotzone.mResourceId);
            intent.putExtra("extra_source_type", hotzone.mSourceId);
            intent.putExtra("extra_page_id", hotzone.mPageId);
            intent.putExtra("extra_resource_path", hotzone.mContent);
            intent.putExtra("extra_current_page_number", mCurrentDocument.getCurrentPageNumber());
            intent.putExtra("extra_small_page_image_path", mCurrentDocument.getSmallPageImagePath());
    	} else {
    		// Local images, including those opened from the image list, open the slidable image
    		// screen with only edition, resource and source.
    		intent = new Intent(getBaseContext(), ImageActivitySlidable.class);
    		intent.putExtra("extra_emag_id", mEmagId);
    		intent.putExtra("extra_resource_id", hotzone.mResourceId);
    		intent.putExtra("extra_source_type", hotzone.mSourceId);
    	}

        startActivityForResult(intent, Constants.REQUEST_CODE_IMAGE_ACTIVITY);
    }

    public void launchArticleActivity(String content, long resourceId, int sourceId, long pageId) {
        // Nothing happens when text mode is disabled or another launched screen has not yet
        // reported back.
        if (!PressMatrixApplication.getBooleanValue("disable_reader_text_mode") && !mIsActionPerformed) {
            mIsActionPerformed = true;

            String htmlContent = "";
            // Local content names an encrypted file under the root folder; inline content is the
            // HTML itself; any other source type passes an empty string on.
            switch (sourceId) {
                case Constants.SOURCE_TYPE_LOCAL: // bundled file
                    htmlContent = EncryptionHelper.getDecryptedFileContent(mCurrentDocument.mRootFolder + content);
                    break;
                case Constants.SOURCE_TYPE_INLINE: // inline content
                    htmlContent = content;
                    break;
            }

            htmlContent = Utils.prepareHtmlContent(htmlContent, mCurrentDocument.mRootFolder);

            Intent intent = new Intent(getBaseContext(), ArticleActivity.class);
            intent.putExtra("extra_parsed_html_data", htmlContent);
            intent.putExtra("extra_resource_id", resourceId);
            intent.putExtra("extra_source_type", sourceId);
            intent.putExtra("extra_resource_path", content);
            intent.putExtra("extra_current_page_number", mCurrentDocument.getCurrentPageNumber());
            intent.putExtra("extra_key_page_id", pageId);
            intent.putExtra("extra_emag_id", mEmagId);

            // For samples, the image of the page whose id matches pageId is sent; with several
            // matches the last wins, and with none index 0 is used. Full editions send the current
            // page's small image.
            if (this.isPreviewEdition()) {
                int pageIndex = 0;
                // determine index of page id
                for (int i=0; i<mCurrentDocument.mPageIds.length; i++) {
                    if (mCurrentDocument.mPageIds[i] == pageId) {
                        pageIndex = i;
                    }
                }
                intent.putExtra("extra_small_page_image_path", mCurrentDocument.getPageImagePath(pageIndex));
            } else {
                intent.putExtra("extra_small_page_image_path", mCurrentDocument.getSmallPageImagePath());
            }

            startActivityForResult(intent, Constants.REQUEST_CODE_ARTICLE_ACTIVITY);
        }
    }

    /**
     * Edition and page are reported as values joined from the app name, edition title and id, the
     * page one ending in "Seite " plus the current page number.
     */
    private void logFlurryEvent(String event, long resourceId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("editionId", FlurryHelper.concatenateValueParams(getString(R.string.app_name),
                mCurrentDocument.getTitleName(), mCurrentDocument.mId));
        params.put("pageNumber", FlurryHelper.concatenateValueParams(getString(R.string.app_name),
                mCurrentDocument.getTitleName(), mCurrentDocument.mId, "Seite " + String.valueOf(mCurrentDocument.getCurrentPageNumber())));
        params.put("resourceId", String.valueOf(resourceId));

        FlurryHelper.logEvent(event, FlurryHelper.collectParams(params));
    }

	/**
	 * Opens a bookmark packed as extras. It marks the reader as opened from bookmarks, which
	 * changes the result codes in goBack and the sample dialog, then stores and shows the
	 * bookmark's page.
	 */
	private void openBookmarkResource(Intent data) {
		mOpenedByBookmarks = true;
		DatabaseAdapter dbAdapter = PressMatrixApplication.getDatabaseAdapter();
		// Missing extras read as 0, so a bookmark without a page id asks getPagePosition for id 0.
		final int resourceType = data.getIntExtra(INTENT_KEY_RESOURCE_TYPE, 0);
		final String contentPath = data.getStringExtra(INTENT_KEY_CONTENT_PATH);
		final long resourceId = data.getLongExtra(INTENT_KEY_RESOURCE_ID, 0);
		final int sourceType = data.getIntExtra(INTENT_KEY_SOURCE_TYPE, 0);
        final long pageId = data.getLongExtra(INTENT_KEY_PAGE_ID, 0);
		int position = mCurrentDocument.getPagePosition(pageId);
		dbAdapter.setLastOpenedPage(mEmagId, position);

        setCurrentPage(position);

		// RESOURCE_TYPE_PAGE is a case label of its own in onHotzoneClicked, so it differs from
		// every constant here; a page bookmark therefore only moves the reader to its page.
		switch (resourceType) {
            case Constants.RESOURCE_TYPE_JPEG: // image
                ArrayList<ViewHotzone> hzs = dbAdapter.getHotzones(resourceId, mCurrentDocument.getPageId(position));
                // No hotzone on the stored page means the bookmark points one page too far. The
                // reader steps back one page (none before the first), opens the image without
                // hotzone data and rewrites the bookmark's page id.
                if (hzs.isEmpty()) {
                    // if page-url changed
                    // re-set previous page
                    position = position > 0 ? position - 1 : 0;
                    dbAdapter.setLastOpenedPage(mEmagId, position);
                    setCurrentPage(position);

                    // open image activity with the correct information
                    launchImageActivity(resourceId, sourceType);

                    // reparing bookmark-link with correct page_id
                    repareBookmark(dbAdapter, position, resourceId);
                } else {
                    launchImageActivity(hzs.get(0));
                }
                break;
			// With text mode on, the article screen opens; with it disabled, the text is
			// highlighted on the page instead.
			case Constants.RESOURCE_TYPE_HTML:
            case Constants.RESOURCE_TYPE_TEXT: // text
                if (!PressMatrixApplication.getBooleanValue("disable_reader_text_mode")) {
                    launchArticleActivity(contentPath, resourceId, sourceType, pageId);
                } else {
                    // Called from onCreate the pager may not have a fragment yet, so the highlight
                    // waits for onGlobalLayout.
                    if (mViewPagerAdapter.getCurrentFragment() == null) {
                        mAnimateArticle = true;
                    } else {
                        mViewPagerAdapter.getCurrentFragment().animateSearchResult(resourceId);
                    }
                }
			    break;
			case Constants.RESOURCE_TYPE_VIDEO: // video
				launchMediaPlayer(resourceId, contentPath, sourceType, "video/mp4");
                break;
			case Constants.RESOURCE_TYPE_AUDIO: // audio
				launchMediaPlayer(resourceId, contentPath, sourceType, "audio/mp3");
                break;
			case Constants.RESOURCE_TYPE_WIDGET: // widget
				launchWidgetActivity(contentPath, resourceId);
                break;
		}
	}
	
	/**
	 * Deletes the bookmark at this list position by its resource id and clears the bookmark button
	 * if that bookmark belongs to the page on screen.
	 */
	private void deleteBookmark(int position) {
 		Bookmark bookmark = (Bookmark)mAdapter.getItem(position);
 		PressMatrixApplication.getDatabaseAdapter()
 			.deleteResourceBookmark(mEmagId, bookmark.resource_id);
 		if (bookmark.page_id ==
 		        mCurrentDocument.getPageId(mCurrentDocument.getCurrentPageNumber())) {
             setBookmarkButtonSelected(false);
         }
 		mAdapter.notifyDataSetChanged();
 	}

	private void repareBookmark(DatabaseAdapter dbAdapter, int position, long resourceId) {
        // update the bookmark's page id if it differs
        Bookmark bm = dbAdapter.getBookmark(mEmagId, resourceId);
        // A negative position is clamped to 0 before its page id is looked up.
        position = position <= 0 ? 0 : position;
        long newPageId = mCurrentDocument.getPageId(position);
        if (bm != null && bm.page_id != newPageId) {
            bm.page_id = newPageId;
            dbAdapter.updateBookmark(bm);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other result codes, such as a cancelled screen, change nothing here, not even
        // mIsActionPerformed.
        if(resultCode == Constants.RESULT_NOTIFY_DATA || resultCode == RESULT_OK) {
            mAdapter.notifyDataSetChanged();
            switch (requestCode) {
                case Constants.REQUEST_CODE_IMAGE_ACTIVITY: // image
                    if(data != null) {
                        // The image screen may report a page to jump to; without that extra the
                        // current page is used, so the reader stays put.
                        final int page = data.getIntExtra(
                                "com.welderel.pressmatrix.android.reader.activity.ImageBoardActivity.pageNumber",
                                mCurrentDocument.getCurrentPageNumber()
                        );
                        PressMatrixApplication.getDatabaseAdapter().setLastOpenedPage(mEmagId, page);
                        setCurrentPage(page);
                    }
                    // falls through
                case Constants.REQUEST_CODE_ARTICLE_ACTIVITY: // article
                    mIsActionPerformed = false;
                    break;
            }
        }
    }

    /**
     * Moves the reader to a page. Position 0 always schedules the delayed quality reload, even
     * when 0 is already current. For any other position, a call for the current page does nothing.
     */
    private void setCurrentPage(int position){
        if(position == 0) {
            startDelayedActions(position);
        }
        if(position != mCurrentDocument.getCurrentPageNumber()) {
            // Any zoom is reset first, which also turns paging back on.
            resetImageZoomViewZooming();
            
            // In portrait, pager item and page number are the same.
            if (mIsPortrait) {
                mPageReader.setCurrentItem(position);
                mCurrentDocument.setCurrentPageNumber(position);
                
            } else {
                // the pager item of the page, as mapped below
                if (isChangeTopButtonPositions((position + 1) / 2)) {
                    changeTopButtonPositions((position + 1) / 2);
                }
                // In landscape, item 0 shows page 0 alone and item k shows pages 2k-1 and 2k.
                // Position 4 stores page 3 and shows item 2; position 3 also shows item 2, as
                // 3/2+1 = 2, and (3+1)/2 = 2 agrees with the button check above.
                if (position == 0) {
                    mPageReader.setCurrentItem(position);
                    mCurrentDocument.setCurrentPageNumber(position);
                    
                } else if (position % 2 == 0) {
                    mCurrentDocument.setCurrentPageNumber(position - 1);
                    mPageReader.setCurrentItem(position / 2);
                } else {
                    mCurrentDocument.setCurrentPageNumber(position);
                    mPageReader.setCurrentItem(position / 2 + 1);
                }
            }
        }
    }

    /**
     * Loads one or more page images into a view, replacing a task already running for that view
     * when PageBitmapWorkerTask.cancelPotentialWork allows it. The view's current look is kept as
     * placeholder while the new bitmap loads.
     */
    @SuppressWarnings("deprecation")
    public void loadBitmap(ImageZoomView imageView, int sampleSize, boolean animate,
                           PageBitmapWorkerTask.Callback callback, String... imgPath) {
        if (PageBitmapWorkerTask.cancelPotentialWork(imgPath[0], imageView)) {
            mIsPortrait = 
            getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            
            final PageBitmapWorkerTask task = 
                                new PageBitmapWorkerTask(imageView, sampleSize, animate, mIsPortrait);
            task.setCallback(callback);
            // Cleared so a snapshot from an earlier call is never reused; with no drawable, the
            // placeholder stays null.
            mPlaceHolderBitmap = null;
            if (imageView.getDrawable() != null) {
                imageView.setDrawingCacheEnabled(true);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    mPlaceHolderBitmap = imageView.getDrawingCache(true);
                } else {
                    imageView.buildDrawingCache(true);
                    mPlaceHolderBitmap = imageView.getDrawingCache();
                }
    
                // the drawing cache may be null, draw the view manually
                if(mPlaceHolderBitmap == null) {
                    try {
                        // The fallback draws the view into a view-sized RGB_565 bitmap. On
                        // OutOfMemoryError it is only logged, and loading goes on with whatever
                        // placeholder exists.
                        mPlaceHolderBitmap = Bitmap.createBitmap(
                                                            imageView.getWidth(),
                                                            imageView.getHeight(),
                                                            Bitmap.Config.RGB_565
                                                         );
                        Canvas canvas = new Canvas(mPlaceHolderBitmap);
                        imageView.draw(canvas);
    
                    } catch (OutOfMemoryError oom) {
                        Log.e(LOG_TAG, "::loadBitmap:: " + oom.getMessage(), oom);
                        // nothing really to do here
                    }
                }
            }
    
            // The AsyncDrawable ties the task to the view, which lets a later cancelPotentialWork
            // call for the same view find and replace it.
            final PageBitmapWorkerTask.AsyncDrawable asyncDrawable =
                    new PageBitmapWorkerTask.AsyncDrawable(
                                        PressMatrixApplication.getApplicationInstance().getResources(),
                                        mPlaceHolderBitmap,
                                        task
                                     );
            imageView.setImageDrawable(asyncDrawable);
            // measure(0, 0) lets the view size itself to the new drawable before the task starts.
            imageView.measure(0, 0);
            task.execute(imgPath);
        }
    }

    /**
     * Only samples are watched. The buy dialog appears when the pager comes to rest without a
     * settling phase since it was last idle and the current page is past the first.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        // show dialog for preview edition in case user flips more than one page
        if (isPreviewEdition()) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (!mStateSettling && mCurrentDocument.getCurrentPageNumber() > 0) {
                    showBuyFullEditionDialog(false);
                }
                mStateSettling = false;
            } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                mStateSettling = true;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Portrait highlights the list item of the same number, but only while the page list is
        // shown.
        if(mIsPortrait) {
            if(mAdapter.mAdapterType.equals(AdapterType.PAGE)) {
                mListView.setItemHighlighted(position, true);
            }
            mCurrentDocument.setCurrentPageNumber(position);
        } else {
            // landscape mode
            if (position == 0) {
                if(mAdapter.mAdapterType.equals(AdapterType.PAGE)) {
                    mListView.setItemHighlighted(position, true);
                    mListView.setItemHighlighted(position * 2, true);
                }
            } else {
                if(mAdapter.mAdapterType.equals(AdapterType.PAGE)) {
                    mListView.setItemHighlighted(position * 2, true);
                }
            }
            // Checked before the current page number changes, because isChangeTopButtonPositions
            // compares against the page that was shown before.
            if (isChangeTopButtonPositions(position)) {
                changeTopButtonPositions(position);
            }
            // Item k stores its left page 2k-1, so item 3 stores page 5; item 0 stores 0.
            mCurrentDocument.setCurrentPageNumber(position == 0 ? 0 : (position * 2) - 1);
        }
        // find out if page is bookmarked or not
        setBookmarkButtonSelected(PressMatrixApplication.getDatabaseAdapter().
                isPageBookmarked(mEmagId, mCurrentDocument.getPageId(mCurrentDocument.getCurrentPageNumber())));

        // Every page change restarts the one-second wait before the full-quality reload.
        startDelayedActions(position);
        logFlurryEvent("reader_show_page", mResourceId);
    }
    
    /**
     * Only the first loaded bitmap acts here: it fixes the button positions, sets the bookmark
     * state and slides the buttons in. The failed flag is not read.
     */
    @Override
    public void onPageBitmapLoaded(ImageZoomView image, boolean failed) {
        if(!isPagePositionsCalculated()) {
            calculatePagePositions(image);
            applyTopButtonsPositions();
            setBookmarkButtonSelected(
                PressMatrixApplication.getDatabaseAdapter().isPageBookmarked(
                            mEmagId,
                            mCurrentDocument.getPageId(
                                    mCurrentDocument.getCurrentPageNumber()
                            )
                )
            );
            animateTopButtons(ZoomMode.ZOOMED_OUT);
        }
    }
    
    /**
     * Tells whether the top buttons need new positions for pager item `position`, updating
     * mIsFirstOrLastPage as it goes. It returns false as long as positions are unmeasured. Item 0
     * always needs a change; the last item needs one unless the single page count is odd; a middle
     * item needs one only when coming from the first or last.
     */
    private boolean isChangeTopButtonPositions(int position) {
        boolean res = false;
        final int currPos = mCurrentDocument.getCurrentPageNumber();
        
        final int last = mViewPagerAdapter.getCount() - 1;
        boolean lastPageFixed = false;
        // Example: 9 single pages leave the last spread with a placeholder, so the buttons keep
        // their normal left and right places there.
        if (mViewPagerAdapter.getSinglePagesCount() % 2 != 0) {
            // an odd page count means the last double page contains a placeholder page
            lastPageFixed = true;
        }
        
        if (isPagePositionsCalculated()) {
            if (position == 0) {
                mIsFirstOrLastPage = true;
                res = true;
                
            } else if (position == last) {
                mIsFirstOrLastPage = true;
                // with a placeholder page the buttons keep their positions
                res = !lastPageFixed;
                
            } else if (position != 0 && position != last) {
                /*
                 * neither first nor last page: no change if the last page is fixed
                 * and we arrived on the last but one page
                 */
                if (lastPageFixed && currPos == 
                                            mViewPagerAdapter.getSinglePagesCount()-2) {
                    res = false;
                } else {
                    res = mIsFirstOrLastPage;
                }
                mIsFirstOrLastPage = false;
            }
        }
        return res;
    }
    
    /**
     * True only when all four values are measured; each starts at -1.
     */
    private boolean isPagePositionsCalculated() {
        return (mPagePositionLeft != -1 && mPagePositionRight != -1
                && mPagePositionTop != -1 && mPagePositionMiddle != -1);
    }
    
    /**
     * Hides both buttons, moves them and slides them back in; they become visible again when the
     * slide ends. The first spread shows only its right page and the last only its left page, so
     * one button moves to the middle there.
     */
    private void changeTopButtonPositions(int position) {
        if (mHotzonesButton != null) {
        	mHotzonesButton.setVisibility(View.INVISIBLE);
        }
        int bookmarkWidth = 0;
        if (mBookmarkButton != null) {
        	mBookmarkButton.setVisibility(View.INVISIBLE);
        	bookmarkWidth = mBookmarkButton.getWidth();
        }
        
        if (position == 0) {
            // Both buttons sit 2 px above the top of the page image; the bookmark button is placed
            // by its left edge, so its width is subtracted to keep it inside the right edge.
            Utils.setViewMargin(mHotzonesButton, mPagePositionMiddle, mPagePositionTop - 2, 0, 0);
            Utils.setViewMargin(mBookmarkButton, mPagePositionRight - (bookmarkWidth), 
                                                     mPagePositionTop - 2, 0, 0);
        } else if (position == mViewPagerAdapter.getCount()-1) {
            Utils.setViewMargin(mHotzonesButton, mPagePositionLeft, mPagePositionTop - 2, 0, 0);
            Utils.setViewMargin(mBookmarkButton, mPagePositionMiddle - (bookmarkWidth), 
                                                     mPagePositionTop - 2, 0, 0);
        } else {
            Utils.setViewMargin(mHotzonesButton, mPagePositionLeft, mPagePositionTop - 2, 0, 0);
            Utils.setViewMargin(mBookmarkButton, mPagePositionRight - (bookmarkWidth), 
                                                     mPagePositionTop - 2, 0, 0);
        }
        
        animateTopButtons(ZoomMode.ZOOMED_OUT);
    }
    
    /**
     * Schedules, one second later, the current fragment's widget animation and, when its image is
     * still low quality, a full-size reload of its one or two page images.
     */
    private void startDelayedActions(int position) {
        
        // A previous task still waiting is cancelled. Each call then schedules a new task on the
        // one Timer, which onDestroy cancels.
        if (mDelayedActionsTask != null) {
            mDelayedActionsTask.cancel();
        }
        mDelayedActionsTask = new TimerTask() {
            
            @Override
            public void run() {
                // The timer runs on its own thread, so the work is posted to the UI thread, where
                // views may be touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PageFragment current = mViewPagerAdapter.getCurrentFragment();
                        if (current != null) {
                            current.animateWidgets();
                            // The quality flag is set before loading, so a later run of this task
                            // does not start the same reload again.
                            if (!current.mImageView.mIsHighQuality) {                            
                                current.mImageView.setToHighQuality();
                                loadBitmap(current.mImageView, PageBitmapWorkerTask.IN_SIZE_FULL, false, null, 
                                        current.mPrimeImagePath, current.mSecondImagePath);
                            }
                        }
                    }
                });
            }
        };
        
        // One timer is created lazily and reused for all later tasks.
        if (mDelayedActionsTimer == null) {
            mDelayedActionsTimer = new Timer();
        }
        mDelayedActionsTimer.schedule(mDelayedActionsTask, 1000); 
        
    }
    
    /**
     * Places the buttons once after the first measurement. Portrait puts the hotzone button at the
     * left and keeps the bookmark button's current left edge. Landscape uses the middle for the
     * hotzone button on page 0, and for the bookmark button on the last page when the single page
     * count is even.
     */
    private void applyTopButtonsPositions() {
        if(mIsPortrait) {
            Utils.setViewMargin(mHotzonesButton, 0, mPagePositionTop - 2, 0, 0);
            Utils.setViewMargin(mBookmarkButton, mBookmarkButton != null ? mBookmarkButton.getLeft() : 0,
                    mPagePositionTop - 2, 0, 0);
        } else {
            final int vpCount = mViewPagerAdapter.getSinglePagesCount();
            boolean lastPageIsLeft = false;
            if (vpCount % 2 != 0) {
                lastPageIsLeft = true;
            }
            
            int posLeft = 
                mCurrentDocument.getCurrentPageNumber() == 0 ? 
                                       mPagePositionMiddle : mPagePositionLeft;
            
            int posRight;
            if (!lastPageIsLeft && mCurrentDocument.getCurrentPageNumber() == vpCount - 1) {
                posRight = mPagePositionMiddle;
            } else {
                posRight = mPagePositionRight;
            }
            
            // Landscape margins use top 0, matching mPagePositionTop, which calculatePagePositions
            // sets to 0 in landscape.
            Utils.setViewMargin(mHotzonesButton, posLeft, 0, 0, 0);
            Utils.setViewMargin(mBookmarkButton, posRight - (mBookmarkButton != null ? mBookmarkButton.getWidth() : 0),
                    0, 0, 0);
        }
    }
    
    /**
     * Zooms the current page out, if it is zoomed, and turns paging back on.
     */
    private void resetImageZoomViewZooming() {
        final PageFragment current = mViewPagerAdapter.getCurrentFragment();
        if (current != null && current.mImageView.isZoomed()) {
            current.mImageView.zoomOut();
            mPageReader.setPagingEnabled(true);
        }
    }

    /**
     * Sends list clicks to the handler for the type fixed when the listener was made, which always
     * matches the adapter it was installed with.
     */
    private class OnHorizontalListItemClickListener implements AdapterView.OnItemClickListener {

        private final AdapterType mType;

        public OnHorizontalListItemClickListener(AdapterType type) {
            mType = type;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            switch (mType) {
                case PAGE:
                    onClickPageItem(parent, v, position, id);
                    break;
                case IMAGEBOARD:
                    onClickImageItem(parent, v, position, id);
                    break;
                case BOOKMARK:
                    onClickBookmarkItem(parent, v, position, id);
                    break;
                case SEARCH:
                    onClickSearchItem(parent, v, position, id);
                    break;
            }
        }

        /**
         * A page list position is a page number, so it is passed straight to setCurrentPage.
         */
        private void onClickPageItem(AdapterView<?> parent, View v, int position, long id) {
            mListView.setItemHighlighted(position, true);
            setCurrentPage(position);
        }

        /**
         * The hit's article values are read by index: 0 the resource id, 1 the source id, 8 the
         * content and 9 the page id. The reader moves to the hit's page first, then the text is
         * highlighted on the page or the article opens.
         */
        private void onClickSearchItem(AdapterView<?> parent, View v, int position, long id) {
            final SearchResult element = (SearchResult) mAdapter.getItem(position);
            final int pageNumber = (Integer) element.getArticles().get(3) - 1;
            final long resourceId = (Long) element.getArticles().get(0);
            final long pageId = (Long) element.getArticles().get(9);
            setCurrentPage(mCurrentDocument.getPagePosition(pageId));

            if (PressMatrixApplication.getBooleanValue("disable_reader_text_mode")) {
                mViewPagerAdapter.getCurrentFragment().animateSearchResult(resourceId);
            } else {
                launchArticleActivity((String) element.getArticles().get(8),
                                            (Long) element.getArticles().get(0),
                                            (Integer) element.getArticles().get(1),
                                            pageId
                );
            }
        }

        /**
         * A hotzone with local source is built from the image, so launchImageActivity opens the
         * slidable screen; the reader then moves to the image's page.
         */
        private void onClickImageItem(AdapterView<?> parent, View v, int position, long id) {
            final ViewImage image = (ViewImage) mAdapter.getItem(position);
            final ViewHotzone dummyHotzone = new ViewHotzone();
            dummyHotzone.mContent = image.mImagePath;
            dummyHotzone.mResourceId = image.mResourceId;
            dummyHotzone.mSourceId = Constants.SOURCE_TYPE_LOCAL;

            launchImageActivity(dummyHotzone);
            setCurrentPage(mCurrentDocument.getPagePosition(image.mPageId));
        }

        /**
         * Packs the bookmark into the same extras a bookmark launch uses, so openBookmarkResource
         * handles both paths.
         */
        private void onClickBookmarkItem(AdapterView<?> parent, View v, int position, long id) {
            final Intent data = new Intent();
            final Bookmark bookmark = ((HorizontalBookmarkAdapter) mAdapter).getItem(position);

            data.putExtra(INTENT_KEY_PAGE_ID, bookmark.page_id);
            data.putExtra(INTENT_KEY_RESOURCE_TYPE, bookmark.resource_type);
            data.putExtra(INTENT_KEY_CONTENT_PATH, bookmark.content_path);
            data.putExtra(INTENT_KEY_RESOURCE_ID, bookmark.resource_id);
            data.putExtra(INTENT_KEY_SOURCE_TYPE, bookmark.source_type);

            openBookmarkResource(data);
        }
    }

    /**
     * Only the bookmark list installs this listener; the other handlers do nothing.
     */
    private class OnHorizontalListItemLongClickListener implements AdapterView.OnItemLongClickListener {

        private final AdapterType mType;

        public OnHorizontalListItemLongClickListener(AdapterType type) {
            mType = type;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            switch (mType) {
                case PAGE:
                    onLongClickPageItem(parent, v, position, id);
                    break;
                case IMAGEBOARD:
                    onLongClickImageItem(parent, v, position, id);
                    break;
                case BOOKMARK:
                    onLongClickBookmarkItem(parent, v, position, id);
                    break;
                case SEARCH:
                    onLongClickSearchItem(parent, v, position, id);
                    break;
            }
            // Returns false, so the long press is reported to the list as not consumed.
            return false;
        }

        private void onLongClickPageItem(AdapterView<?> parent, View v, int position, long id) {}
        private void onLongClickSearchItem(AdapterView<?> parent, View v, int position, long id){}
        private void onLongClickImageItem(AdapterView<?> parent, View v, int position, long id) {}

        /**
         * Asks before deleting; only the positive button removes the bookmark at the pressed
         * position.
         */
        private void onLongClickBookmarkItem(AdapterView<?> parent, View v, final int position, long id) {
            DialogHelper.showAlertDialog(
                MagazinReaderActivity.this,
                R.string.alert_dialog_delete_bookmark_title,
                R.string.alert_dialog_delete_bookmark_message,
                R.string.ok,
                R.string.no,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            deleteBookmark(position);
                        }
                    }
                }
            );
        }
    }
}
