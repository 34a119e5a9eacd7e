/*
 * Drives MagazinReaderActivity under Robolectric on the five-page edition that ReaderEdition
 * writes, opened from the Intent ReaderEdition builds. It covers paging in portrait and landscape,
 * zoom, showing and clicking hotzones, the toolbar buttons and the result codes the reader sets
 * for the shop. Input is played as real MotionEvents or, for hotzones, by calling onHotzoneClicked
 * as the overlay does. Page bitmaps load off the main thread, and Robolectric neither draws nor
 * runs frames by itself. So settle sleeps and idles the main looper, idle moves the clock on, and
 * swipe replays scroll frames. Every controller open creates is recorded, and closeReaders
 * destroys it after the test.
 */
package com.welderel.pressmatrix.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewSwitcher;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.entity.ViewHotzone;
import com.welderel.pressmatrix.android.reader.activity.ArticleActivity;
import com.welderel.pressmatrix.android.reader.activity.ImageActivity;
import com.welderel.pressmatrix.android.reader.activity.ImageActivitySlidable;
import com.welderel.pressmatrix.android.reader.activity.MagazinReaderActivity;
import com.welderel.pressmatrix.android.reader.activity.PoiDetailActivity;
import com.welderel.pressmatrix.android.reader.activity.WidgetActivity;
import com.welderel.pressmatrix.android.reader.adapter.HorizontalBaseAdapter;
import com.welderel.pressmatrix.android.reader.adapter.ReaderPageViewAdapter;
import com.welderel.pressmatrix.android.reader.view.HorizontalListView;
import com.welderel.pressmatrix.android.reader.view.ImageZoomView;
import com.welderel.pressmatrix.android.reader.view.PageFragment;
import com.welderel.pressmatrix.android.shop.activity.SpecialSharingActivity;
import com.welderel.pressmatrix.android.shop.activity.WebViewActivity;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.android.util.search.SearchResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The reader on an edition of five pages (see ReaderEdition), opened as the shop opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MagazinReaderActivityTest {

    /**
     * The edition most tests use; tests on edition 43 open it as a preview.
     */
    private static final long ID = ReaderEdition.ID;

    /**
     * The controller and activity of the reader opened last; each call to open replaces both.
     */
    private ActivityController<MagazinReaderActivity> mController;
    private MagazinReaderActivity mReader;
    /** Every reader a test opened, closed after it so that no delayed page load runs into the next test */
    private final ArrayList<ActivityController<MagazinReaderActivity>> mOpened = new ArrayList<ActivityController<MagazinReaderActivity>>();

    @After
    public void closeReaders() {
        for (ActivityController<MagazinReaderActivity> reader : mOpened) {
            // Skips readers a test has already destroyed itself, as opensAtTheLastPageRead does.
            if (!reader.get().isDestroyed()) {
                reader.destroy();
            }
        }
    }

    @Test
    public void opensAtTheLastPageRead() throws Exception {
        ReaderEdition.make(ID, false);
        open(ReaderEdition.intent(ID, false));
        // No last page is stored, so the reader starts on the first item.
        assertEquals(0, pager().getCurrentItem());

        swipe(-1);
        assertEquals(1, pager().getCurrentItem());
        // Closing stores the page read, and the next open starts from it.
        mController.pause().stop().destroy();

        open(ReaderEdition.intent(ID, false));
        assertEquals(1, pager().getCurrentItem());
        // Item 1 in portrait shows the second page, p2.jpg.
        assertTrue(current().mPrimeImagePath.endsWith("pages/p2.jpg"));
    }

    @Test
    public void turnsPagesBySwipeAndStripInPortrait() throws Exception {
        ReaderEdition.make(ID, false);
        open(ReaderEdition.intent(ID, false));
        // Portrait has one pager item per page.
        assertEquals(5, pager().getAdapter().getCount());

        swipe(-1);
        swipe(-1);
        assertEquals(2, pager().getCurrentItem());
        swipe(1);
        assertEquals(1, pager().getCurrentItem());

        // Strip position 4 is the fifth page; in portrait each item holds one page, so no second
        // path is set.
        tapStrip(4);
        assertEquals(4, pager().getCurrentItem());
        assertTrue(current().mPrimeImagePath.endsWith("pages/p5.jpg"));
        assertNull(current().mSecondImagePath);
    }

    @Test
    @Config(qualifiers = "land")
    public void turnsPagesBySwipeAndStripInLandscape() throws Exception {
        ReaderEdition.make(ID, false);
        open(ReaderEdition.intent(ID, false));
        // the cover alone, then [2,3] and [4,5]
        assertEquals(3, pager().getAdapter().getCount());
        // The cover item has no prime path and carries p1 in the second slot.
        assertNull(current().mPrimeImagePath);
        assertTrue(current().mSecondImagePath.endsWith("pages/p1.jpg"));

        swipe(-1);
        assertEquals(1, pager().getCurrentItem());
        assertTrue(current().mPrimeImagePath.endsWith("pages/p2.jpg"));
        assertTrue(current().mSecondImagePath.endsWith("pages/p3.jpg"));

        // Strip positions count pages and pager items count spreads, in line with (index + 1) / 2:
        // page 4 (p5) gives (4 + 1) / 2 = 2, page 3 gives (3 + 1) / 2 = 2, and page 0 gives 0.
        tapStrip(4);
        assertEquals(2, pager().getCurrentItem());
        assertTrue(current().mPrimeImagePath.endsWith("pages/p4.jpg"));
        tapStrip(0);
        assertEquals(0, pager().getCurrentItem());
        tapStrip(3);
        assertEquals(2, pager().getCurrentItem());

        // the left page of the spread is the page read
        mController.pause();
        assertEquals(3, PressMatrixApplication.getDatabaseAdapter().getLastOpenedPage(ID));
    }

    @Test
    public void aPageThatFailsToLoadIsReportedToItsListener() throws Exception {
        final String root = ReaderEdition.make(ID, false);
        open(ReaderEdition.intent(ID, false));
        // An array, so the lambda can keep the failure flag the listener receives.
        final Boolean[] failed = new Boolean[1];
        // Loads page index 2 from a path with no file, and the listener's second argument must
        // come back true.
        mReader.loadBitmap(current().mImageView, 2, false, (page, pageFailed) -> failed[0] = pageFailed, root + "pages/missing.jpg");
        // The load runs off the main thread; settle gives it time and runs the callback it posts
        // back.
        settle();
        assertEquals(Boolean.TRUE, failed[0]);
    }

    @Test
    public void theStripJumpsBackToTheFirstPage() throws Exception {
        ReaderEdition.make(ID, false);
        // Opening on the last page makes the jump button visible.
        PressMatrixApplication.getDatabaseAdapter().setLastOpenedPage(ID, 4);
        open(ReaderEdition.intent(ID, false));
        final View jump = mReader.findViewById(R.id.jump_to_first_site);
        assertEquals(View.VISIBLE, jump.getVisibility());

        jump.performClick();
        // 1000 ms lets the jump finish before the button is checked as hidden.
        idle(1000);
        assertEquals(0, pager().getCurrentItem());
        assertEquals(View.GONE, jump.getVisibility());
    }

    @Test
    public void zoomTurnsPagingOff() throws Exception {
        ReaderEdition.make(ID, false);
        open(ReaderEdition.intent(ID, false));
        final ImageZoomView page = current().mImageView;

        // A double tap zooms in; while zoomed, the hotzone button hides and a swipe no longer
        // turns the page.
        doubleTap(page, 100, 100);
        assertTrue(page.isZoomed());
        // The button changes only as the clock moves on, so 1000 ms pass before it is checked.
        idle(1000);
        assertEquals(View.GONE, mReader.findViewById(R.id.show_hotzone_button).getVisibility());
        swipe(-1);
        assertEquals(0, pager().getCurrentItem());

        doubleTap(page, 100, 100);
        assertFalse(page.isZoomed());
        idle(1000);
        assertEquals(View.VISIBLE, mReader.findViewById(R.id.show_hotzone_button).getVisibility());
        swipe(-1);
        assertEquals(1, pager().getCurrentItem());
    }

    @Test
    public void showsAndHidesTheHotzones() throws Exception {
        ReaderEdition.make(ID, false);
        open(ReaderEdition.intent(ID, false));
        final View overlay = current().getView().findViewById(R.id.overlay);
        // The overlay shown on opening is hidden again within 2500 ms.
        idle(2500);
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        mReader.findViewById(R.id.show_hotzone_button).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idle(2500);
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        // after a page change the new page shows its hotzones for the branding's time
        PressMatrixApplication.setBrandingValue("hotzone_show_duration", "5000");
        // frames only as the clock goes on, else Robolectric plays the animation out at once
        ShadowChoreographer.setPaused(true);
        swipe(-1);
        final View nextOverlay = current().getView().findViewById(R.id.overlay);
        assertEquals(View.VISIBLE, nextOverlay.getVisibility());
        // no search: each hotzone is drawn as an outline only, without the search fill
        final Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        nextOverlay.draw(canvas);
        final ShadowCanvas drawn = shadowOf(canvas);
        // At least one hotzone must be drawn, and every round rect must use a STROKE paint.
        assertTrue(drawn.getRoundRectPaintHistoryCount() > 0);
        for (int i = 0; i < drawn.getRoundRectPaintHistoryCount(); i++) {
            assertEquals(Paint.Style.STROKE, drawn.getDrawnRoundRect(i).paint.getStyle());
        }
        ShadowChoreographer.setPaused(false);
        // With frames resumed, 5000 ms reach the branded duration and the overlay hides.
        idle(5000);
        assertEquals(View.INVISIBLE, nextOverlay.getVisibility());
    }

    @Test
    public void aTappedHotzoneStartsItsScreen() throws Exception {
        final String root = ReaderEdition.make(ID, false);
        // Page index 1 shows page id 102, which holds the hotzones click looks up.
        PressMatrixApplication.getDatabaseAdapter().setLastOpenedPage(ID, 1);
        open(ReaderEdition.intent(ID, false));

        // a real tap on the inline article's hotzone
        tapHotzone(4);
        Intent started = next();
        assertEquals(ArticleActivity.class.getName(), screen(started));
        assertTrue(started.getStringExtra("extra_parsed_html_data").contains("<p>Article</p>"));
        assertEquals(102L, started.getLongExtra("extra_key_page_id", 0));
        // The article screen's result is delivered back before the other zones are clicked.
        shadowOf(mReader).receiveResult(started, Activity.RESULT_OK, null);

        started = click(1);
        assertEquals(ImageActivity.class.getName(), screen(started));
        assertEquals(root + "pages/p2.jpg", started.getStringExtra("extra_page_bitmap_uri"));
        // The zone extra carries the hotzone's numbers, and the fourth is expected to be 80.
        assertEquals(80, started.getIntArrayExtra("extra_page_zone")[3]);
        started = click(2);
        assertEquals(ImageActivitySlidable.class.getName(), screen(started));
        assertEquals(2L, started.getLongExtra("extra_resource_id", 0));
        started = click(3);
        assertEquals("http://example.org/photo.jpg", started.getStringExtra("extra_resource_path"));

        // Media inside the edition become a file URI under its root, here with type video/mp4 for
        // clip.mp4.
        started = click(5);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("file://" + root + "media/clip.mp4", started.getDataString());
        assertEquals("video/mp4", started.getType());
        started = click(6);
        assertEquals("http://example.org/talk.mp3", started.getDataString());
        assertEquals("audio/mp3", started.getType());

        started = click(7);
        assertEquals(WidgetActivity.class.getName(), screen(started));
        // Widgets get their path relative to the edition root, plus the root itself as a separate
        // extra.
        assertEquals("widgets/quiz/index.html", started.getStringExtra("extra_resource_path"));
        assertEquals(root, started.getStringExtra("extra_root_folder"));

        started = click(9);
        assertEquals(WebViewActivity.class.getName(), screen(started));
        assertEquals("http://example.org/", started.getStringExtra("extra_webview_url"));
        assertEquals(ID, started.getLongExtra("extra_emag_id", 0));
        started = click(10);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.org/out", started.getDataString());
        started = click(11);
        assertEquals("mailto:desk@example.org", started.getDataString());
        started = click(12);
        // POI hotzones start PoiDetailActivity with the POI id, 7 here, under POI_DETAIL_ID.
        assertEquals(PoiDetailActivity.class.getName(), screen(started));
        assertEquals(7, started.getIntExtra("POI_DETAIL_ID", 0));
    }

    @Test
    public void aPageLinkTurnsToItsPageAlsoToTheFirst() throws Exception {
        ReaderEdition.make(ID, false);
        PressMatrixApplication.getDatabaseAdapter().setLastOpenedPage(ID, 1);
        open(ReaderEdition.intent(ID, false));

        // A page link starts no activity, so next() gives null; resource 13 turns to item 3.
        assertNull(click(13));
        assertEquals(3, pager().getCurrentItem());
        swipe(1);
        swipe(1);
        assertEquals(1, pager().getCurrentItem());
        // Resource 8 links to the first page, and item 0 is reached too.
        assertNull(click(8));
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void toolbarButtonsOpenTheirListsAndScreens() throws Exception {
        ReaderEdition.make(ID, false);
        PressMatrixApplication.getPreferences().putBoolean("bookmarks_migration_done", true);
        open(ReaderEdition.intent(ID, false));
        final HorizontalListView strip = mReader.findViewById(R.id.list_view);
        // The strip starts on page thumbnails, and each toolbar button swaps its adapter type.
        assertEquals(HorizontalListView.AdapterType.PAGE, adapterType(strip));

        mReader.findViewById(R.id.activity_reader_toolbar_bookmark_button).performClick();
        assertEquals(HorizontalListView.AdapterType.BOOKMARK, adapterType(strip));
        // No bookmarks are stored, so the empty view shows; back on the page strip it is gone.
        assertEquals(View.VISIBLE, mReader.findViewById(R.id.empty_view).getVisibility());
        mReader.findViewById(R.id.activity_reader_toolbar_gallery_button).performClick();
        assertEquals(HorizontalListView.AdapterType.IMAGEBOARD, adapterType(strip));
        mReader.findViewById(R.id.activity_reader_toolbar_slider_button).performClick();
        assertEquals(HorizontalListView.AdapterType.PAGE, adapterType(strip));
        assertEquals(View.GONE, mReader.findViewById(R.id.empty_view).getVisibility());

        mReader.findViewById(R.id.activity_reader_toolbar_interests_button).performClick();
        final Intent sharing = next();
        assertEquals(SpecialSharingActivity.class.getName(), screen(sharing));
        assertEquals(ID, sharing.getLongExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID, 0));

        mReader.findViewById(R.id.activity_reader_toolbar_help_button).performClick();
        // The help button sets result code 901 for the shop.
        assertEquals(901, shadowOf(mReader).getResultCode());
    }

    @Test
    public void toolbarButtonsHideByTheirBrandingFlags() throws Exception {
        ReaderEdition.make(ID, false);
        for (String flag : new String[] { "disable_bookmarks", "hide_image_gallery", "hide_reader_help_button",
                "disable_search", "disable_sharing" }) {
            // Each flag is set to the string true before the reader opens.
            PressMatrixApplication.setBrandingValue(flag, "true");
        }
        // Hotzones are turned off through a preference, not a branding value.
        PressMatrixApplication.getPreferences().putBoolean("disable_hotzones_button", true);
        open(ReaderEdition.intent(ID, false));

        for (int id : new int[] { R.id.activity_reader_toolbar_bookmark_button, R.id.activity_reader_toolbar_gallery_button,
                R.id.activity_reader_toolbar_help_button, R.id.activity_reader_toolbar_search_button,
                R.id.activity_reader_toolbar_interests_button }) {
            assertEquals(View.GONE, mReader.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, mReader.findViewById(R.id.activity_reader_toolbar_slider_button).getVisibility());
        // With hotzones off, the hotzone and page bookmark buttons are missing from the layout
        // altogether, not just hidden.
        assertNull(mReader.findViewById(R.id.show_hotzone_button));
        assertNull(mReader.findViewById(R.id.take_page_bookmark_button));
    }

    @Test
    @Config(qualifiers = "w240dp-h400dp")
    public void aNarrowScreenSplitsTheToolbarOnTwoPages() throws Exception {
        ReaderEdition.make(ID, false);
        open(ReaderEdition.intent(ID, false));
        final ViewSwitcher switcher = mReader.findViewById(R.id.activity_reader_toolbar_switcher_buttons);
        assertEquals(View.VISIBLE, switcher.getVisibility());
        // On a narrow screen the left buttons are hidden and the switcher shows its first page of
        // buttons; the switch button flips it to the second.
        assertEquals(View.GONE, mReader.findViewById(R.id.activity_reader_toolbar_buttons_left).getVisibility());
        assertEquals(0, switcher.getDisplayedChild());

        mReader.findViewById(R.id.activity_reader_toolbar_button_switch_left).performClick();
        assertEquals(1, switcher.getDisplayedChild());
    }

    @Test
    public void aPreviewEndsInTheBuyDialogWhichDownloadsTheEdition() throws Exception {
        ReaderEdition.make(43, true);
        // Opening on the last of the five pages lets one more swipe run past the end of the
        // preview.
        PressMatrixApplication.getDatabaseAdapter().setLastOpenedPage(43, 4);
        final Intent intent = ReaderEdition.intent(43, true);
        intent.putExtra(MagazinReaderActivity.INTENT_KEY_DIALOG_BUTTON_STATE, 100);
        open(intent);
        assertEquals(4, pager().getCurrentItem());

        // swiping on past the last page of the preview
        swipe(-1);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(mReader.getString(R.string.alert_dialog_preview_buy_message),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);

        // Buying sets 906 with the edition id for the shop and finishes the reader.
        assertEquals(906, shadowOf(mReader).getResultCode());
        assertEquals(43L, shadowOf(mReader).getResultIntent().getLongExtra("com.welderel.android.pressmatrix.DOCUMENT_ID", 0));
        assertTrue(mReader.isFinishing());
    }

    @Test
    public void leavingTheReaderTellsTheShopWhy() throws Exception {
        ReaderEdition.make(ID, false);
        ReaderEdition.make(43, true);
        open(ReaderEdition.intent(ID, false));
        mReader.findViewById(R.id.activity_reader_toolbar_kiosk_button).performClick();
        // A plain kiosk exit returns RESULT_OK, while the cases below each set their own code for
        // the shop.
        assertEquals(Activity.RESULT_OK, shadowOf(mReader).getResultCode());

        final Intent reopen = ReaderEdition.intent(ID, false).putExtra(MagazinReaderActivity.INTENT_KEY_REOPEN, true);
        open(reopen);
        mReader.findViewById(R.id.activity_reader_toolbar_kiosk_button).performClick();
        assertEquals(902, shadowOf(mReader).getResultCode());

        // Page id 101 is the first page; back on a reader opened from a bookmark sets 905.
        open(fromBookmark(ID, false, 101L));
        mReader.onBackPressed();
        assertEquals(905, shadowOf(mReader).getResultCode());

        open(ReaderEdition.intent(43, true));
        mReader.findViewById(R.id.activity_reader_toolbar_kiosk_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(904, shadowOf(mReader).getResultCode());

        open(fromBookmark(43, true, 105L));
        swipe(-1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertEquals(907, shadowOf(mReader).getResultCode());
    }

    @Test
    public void anImageScreenSendsTheReaderToItsPage() throws Exception {
        ReaderEdition.make(ID, false);
        PressMatrixApplication.getDatabaseAdapter().setLastOpenedPage(ID, 1);
        open(ReaderEdition.intent(ID, false));
        final Intent result = new Intent().putExtra(
                "com.welderel.pressmatrix.android.reader.activity.ImageBoardActivity.pageNumber", 3);
        // Hands back a result with pageNumber 3, as the image screen would, and the reader turns
        // to item 3.
        shadowOf(mReader).receiveResult(click(2), Activity.RESULT_OK, result);
        idle(0);
        assertEquals(3, pager().getCurrentItem());
    }

    @Test
    public void openedFromASearchHitShowsItsPageAndArticle() throws Exception {
        final String root = ReaderEdition.make(ID, false);
        final ArrayList<SearchResult> results = new ArrayList<SearchResult>();
        results.add(new SearchResult(ID, 4, 4, root + "pages/p4.jpg", 4, root, "an article", "article", "<p>Article</p>", 104));
        // The result list goes into the Intent serialized by FileHelper.
        open(ReaderEdition.intent(ID, false).putExtra(MagazinReaderActivity.INTENT_KEY_OPENED_FROM, 1)
                .putExtra(MagazinReaderActivity.INTENT_KEY_PAGE_NUMBER, 3)
                .putExtra(MagazinReaderActivity.INTENT_KEY_RESOURCE_ID, 4L)
                .putExtra(MagazinReaderActivity.INTENT_KEY_SOURCE_TYPE, 4)
                .putExtra(MagazinReaderActivity.INTENT_KEY_HTML_CONTENT, "<p>Article</p>")
                .putExtra(MagazinReaderActivity.INTENT_KEY_SEARCH_PHRASE, "article")
                .putExtra(MagazinReaderActivity.INTENT_KEY_SEARCH_RESULT_LIST, FileHelper.serializeObject(results)));

        // The article opens at once, and the pager sits on INTENT_KEY_PAGE_NUMBER 3.
        assertEquals(ArticleActivity.class.getName(), screen(next()));
        assertEquals(3, pager().getCurrentItem());
    }

    @Test
    public void openedFromABookmarkShowsItsPage() throws Exception {
        ReaderEdition.make(ID, false);
        // Page id 104 is the fourth page, item 3 in portrait.
        open(fromBookmark(ID, false, 104L));
        assertEquals(3, pager().getCurrentItem());
        assertTrue(current().mPrimeImagePath.endsWith("pages/p4.jpg"));
    }

    @Test
    @Config(qualifiers = "land")
    public void anImageBookmarkOnTheFirstPageWithoutItsHotzoneStaysOnThatPage() throws Exception {
        ReaderEdition.make(ID, false);
        // the image's hotzone lies on page 102, not on the first page the bookmark names
        open(fromBookmark(ID, false, 101L).putExtra(MagazinReaderActivity.INTENT_KEY_RESOURCE_TYPE, 1)
                .putExtra(MagazinReaderActivity.INTENT_KEY_RESOURCE_ID, 2L).putExtra(MagazinReaderActivity.INTENT_KEY_SOURCE_TYPE, 1));
        final Intent started = next();
        assertEquals(ImageActivitySlidable.class.getName(), screen(started));
        assertEquals(2L, started.getLongExtra("extra_resource_id", 0));
        // Page id 101 is the cover, so the reader stays on item 0 and stores page 0 on pause.
        assertEquals(0, pager().getCurrentItem());
        mController.pause();
        assertEquals(0, PressMatrixApplication.getDatabaseAdapter().getLastOpenedPage(ID));
    }

    /** As BookmarksActivity opens the reader for a page bookmark */
    private static Intent fromBookmark(long id, boolean preview, long pageId) {
        // Page ids run from 101 for the first page to 105 for the fifth.
        return ReaderEdition.intent(id, preview).putExtra(MagazinReaderActivity.INTENT_KEY_OPENED_FROM, 2)
                .putExtra(MagazinReaderActivity.INTENT_KEY_PAGE_ID, pageId).putExtra(MagazinReaderActivity.INTENT_KEY_RESOURCE_TYPE, 6);
    }

    private void open(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume and makes it visible.
        mController = Robolectric.buildActivity(MagazinReaderActivity.class, intent).setup();
        mReader = mController.get();
        mOpened.add(mController);
        settle();
    }

    /** Lets the page bitmaps, thumbnails and widgets load off the main thread */
    private static void settle() throws InterruptedException {
        // Eight rounds of a 40 ms sleep followed by a looper idle, about 320 ms, so work done off
        // the main thread can post its results back.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock on by millis and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ViewPager pager() {
        return mReader.findViewById(R.id.pager);
    }

    private PageFragment current() {
        return ((ReaderPageViewAdapter) pager().getAdapter()).getCurrentFragment();
    }

    private Intent next() {
        return shadowOf(mReader).getNextStartedActivity();
    }

    private static String screen(Intent started) {
        return started.getComponent().getClassName();
    }

    private static HorizontalListView.AdapterType adapterType(HorizontalListView strip) {
        return ((HorizontalBaseAdapter) strip.getAdapter()).mAdapterType;
    }

    /** A horizontal swipe over the page; direction -1 turns to the next page */
    private void swipe(int direction) throws InterruptedException {
        final View view = pager();
        // The swipe runs along the vertical middle between 90% and 10% of the width; -1 goes from
        // right to left.
        final float y = view.getHeight() / 2f;
        final float from = direction < 0 ? view.getWidth() * 0.9f : view.getWidth() * 0.1f;
        final float to = direction < 0 ? view.getWidth() * 0.1f : view.getWidth() * 0.9f;
        final long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from, y, 0));
        // Five moves 10 ms apart, each one fifth of the distance, then the finger lifts at 60 ms.
        // On a width of 1000 the x values are 900, 740, 580, 420, 260, 100.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 60, MotionEvent.ACTION_UP, to, y, 0));
        // Robolectric lays out but does not draw, so the frames that settle the pager are played here
        for (int i = 0; i < 40; i++) {
            idle(16);
            view.computeScroll();
        }
        // Then 1000 ms more and a settle, so the new page's bitmaps load.
        idle(1000);
        settle();
    }

    private static void doubleTap(View view, float x, float y) {
        final long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start + 150, start + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start + 150, start + 200, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the middle of a hotzone of the page shown, where the page is drawn */
    private void tapHotzone(int resourceId) {
        final ImageZoomView page = current().mImageView;
        // HOTZONES is indexed by resource id minus 1; elements 4 and 6 give x and width, 5 and 7
        // give y and height.
        final Object[] hotzone = ReaderEdition.HOTZONES[resourceId - 1];
        final float[] m = new float[9];
        page.getImageMatrix().getValues(m);
        // The matrix scale times the original image scale turns image pixels into view pixels, and
        // m[2] and m[5] add the translation. For example, with scale 0.5, x 100, width 200 and
        // m[2] 10, the tap lands at 10 + (100 + 100) * 0.5 = 110.
        final float scale = m[0] * page.getOriginalImageScale();
        final float x = m[2] + ((Integer) hotzone[4] + (Integer) hotzone[6] / 2f) * scale;
        final float y = m[5] + ((Integer) hotzone[5] + (Integer) hotzone[7] / 2f) * scale;
        final long start = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The clock moves 500 ms so that a tap handled after a delay is delivered before the test
        // reads the started activity.
        idle(500);
    }

    /** The reader's hotzone listener, as the overlay calls it, for the hotzone of a resource */
    private Intent click(int resourceId) {
        // Only page 102's hotzones are searched, so the returned Intent is null when the resource
        // has no zone there or its zone starts nothing.
        for (ViewHotzone hotzone : PressMatrixApplication.getDatabaseAdapter().getAllPageHotzones(102)) {
            if (hotzone.mResourceId == resourceId) {
                mReader.onHotzoneClicked(hotzone);
            }
        }
        idle(0);
        return next();
    }

    private void tapStrip(int position) throws InterruptedException {
        final HorizontalListView strip = mReader.findViewById(R.id.list_view);
        // The strip index serves as both the position and the id.
        strip.performItemClick(null, position, position);
        idle(1000);
        settle();
    }
}
