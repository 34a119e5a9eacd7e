/*
 * Drives bookmarking through the real screens under Robolectric with a paused main looper. Before
 * each test DetailRun installs sample edition 101 and opens the reader on it. The test then taps
 * buttons, strips and grid cells, and checks both the views and the rows DatabaseAdapter keeps.
 * Work that finishes after the click is waited for with idleUntil, and dialogs are answered
 * through confirm, which also runs the main looper. Screens the reader or the bookmarks screen
 * start are built from the intent they started, and the readers are destroyed after each test so
 * that none of their delayed work reaches the next.
 */
package com.welderel.pressmatrix.android.detail;

import static com.welderel.pressmatrix.android.detail.DetailRun.EDITION;
import static com.welderel.pressmatrix.android.detail.DetailRun.follow;
import static com.welderel.pressmatrix.android.detail.DetailRun.hotzone;
import static com.welderel.pressmatrix.android.detail.DetailRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.DatabaseAdapter;
import com.welderel.pressmatrix.android.database.entity.internal.Bookmark;
import com.welderel.pressmatrix.android.reader.activity.ArticleActivity;
import com.welderel.pressmatrix.android.reader.activity.BookmarksActivity;
import com.welderel.pressmatrix.android.reader.activity.ImageActivity;
import com.welderel.pressmatrix.android.reader.activity.ImageActivitySlidable;
import com.welderel.pressmatrix.android.reader.activity.MagazinReaderActivity;
import com.welderel.pressmatrix.android.reader.activity.WidgetActivity;
import com.welderel.pressmatrix.android.reader.view.HorizontalListView;
import com.welderel.pressmatrix.android.shop.ShopRun;
import com.welderel.pressmatrix.android.shop.activity.SplashScreen;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.stub.server.BackendServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Bookmarks taken in the reader and the detail screens, the reader's strip, the bookmarks screen and the migration. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BookmarksTest {

	/**
	 * Taken from the application. The tests write bookmark rows through it directly and read back
	 * what the screens wrote.
	 */
	private final DatabaseAdapter mDb = PressMatrixApplication.getDatabaseAdapter();
	private MagazinReaderActivity mReader;

	@Before
	public void openEdition() throws Exception {
		// installEdition also marks both migrations done, so the reader opens without running
		// them.
		DetailRun.installEdition(EDITION);
		mReader = DetailRun.openReader(EDITION);
	}

	@After
	public void closeReaders() {
		DetailRun.closeReaders();
	}

	/** The reader's page bookmark button bookmarks the page with its thumbnail, and removes it again. */
	@Test
	public void pageBookmarkInReader() {
		toggleBookmark(mReader.findViewById(R.id.take_page_bookmark_button), 1);
	}

	/** An article, an image, a gallery image and a widget are bookmarked from their screens and removed again. */
	@Test
	public void detailScreensBookmarkAndRemove() {
		// Each row holds the activity class, the page id and resource id of its hotzone, its
		// bookmark button, and the web view whose size must be set first, or 0 for the image
		// screens.
		Object[][] screens = { { ArticleActivity.class, 2L, 4L, R.id.activity_article_bookmark_button, R.id.activity_article_screen_taker_view },
				{ ImageActivity.class, 1L, 2L, R.id.activity_image_bookmark_button, 0 },
				{ ImageActivitySlidable.class, 1L, 1L, R.id.activity_image_bookmark_button, 0 },
				{ WidgetActivity.class, 3L, 7L, R.id.activity_widget_bookmark_button, R.id.activity_widget_screen_taker_view } };
		for (Object[] screen : screens) {
			// follow builds the activity from the intent the reader started and throws if it is
			// another class, so each row must name the screen its hotzone really opens.
			mReader.onHotzoneClicked(hotzone((Long) screen[1], (Long) screen[2]));
			@SuppressWarnings("unchecked")
			Activity activity = follow(mReader, (Class<? extends Activity>) screen[0]);
			if ((Integer) screen[4] != 0) {
				// The web view stays 0x0 under Robolectric, and the thumbnail taken from it needs
				// a size.
				DetailRun.sizeWebView(activity.findViewById((Integer) screen[4]));
			}
			toggleBookmark(activity.findViewById((Integer) screen[3]), (Long) screen[2]);
		}
	}

	/** A tap bookmarks the resource with its thumbnail, with the toast and the button selected; a second tap removes both. */
	private void toggleBookmark(View button, long resource) {
		// Reset so that a toast from an earlier step cannot end the wait below.
		ShadowToast.reset();
		button.performClick();
		// Adding a bookmark finishes after the click, so the test waits for its toast before
		// checking the row and the button.
		idleUntil("the bookmark of " + resource, () -> "Bookmark added".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(mDb.isResourceBookmarked(EDITION, resource) && button.isSelected());
		// The thumbnail is named after the bookmark's row id, so it can only be found once the row
		// exists.
		String thumbnail = thumbnail(mDb.getBookmark(EDITION, resource).id);
		assertEquals(1, FileHelper.exists(thumbnail));

		button.performClick();
		// Removal is checked right after the second click, without waiting, so it must complete
		// within the click.
		assertFalse(mDb.isResourceBookmarked(EDITION, resource) || button.isSelected());
		// The thumbnail file goes together with the row.
		assertEquals(0, FileHelper.exists(thumbnail));
	}

	/** The reader's strip lists the edition's bookmarks; a tap opens one, a long press deletes one. */
	@Test
	public void readerStripOpensAndDeletes() {
		// The arguments are edition, resource, path, resource type, source type, page id and time.
		// The article is on page 2 at time 2000, the page bookmark on page 3 at time 1000.
		bookmark(EDITION, 4, "articles/article1.html", 2, 1, 2, 2000);
		bookmark(EDITION, 3, "pages/page3.png", 6, 6, 3, 1000);
		mReader.onClickToolbarBookmark(mReader.findViewById(R.id.activity_reader_toolbar_bookmark_button));
		HorizontalListView strip = mReader.findViewById(R.id.list_view);
		assertEquals(2, strip.getAdapter().getCount());
		// Position 0 is the page bookmark although it was inserted second and sits on the later
		// page, so the strip follows neither insertion order nor ascending page.
		assertEquals("Page 3", ((TextView) strip.getAdapter().getView(0, null, strip).findViewById(R.id.page_ref_text)).getText().toString());

		// Position 1 is then the article. A tap makes the reader start the article screen, which
		// loads the article's HTML.
		strip.performItemClick(null, 1, 0);
		ArticleActivity article = follow(mReader, ArticleActivity.class);
		assertTrue(shadowOf((WebView) article.findViewById(R.id.activity_article_screen_taker_view))
				.getLastLoadDataWithBaseURL().data.contains("The lighthouse report"));

		// A long press asks before deleting. confirm answers yes and runs the looper, so the strip
		// already holds one row.
		strip.getOnItemLongClickListener().onItemLongClick(strip, null, 0, 0);
		confirm();
		assertEquals(1, strip.getAdapter().getCount());
		// The page bookmark of page 3 is the one removed.
		assertFalse(mDb.isPageBookmarked(EDITION, 3));
	}

	/**
	 * The bookmarks screen: empty at first, then grouped by edition; a tap opens the reader at the
	 * bookmark, a long press deletes after a confirmation, a bookmark of an edition no longer on the
	 * device leads to its details, and the reader's results are handled.
	 */
	@Test
	public void bookmarksScreen() {
		// Built before any bookmark exists, so the empty container shows.
		BookmarksActivity screen = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.bookmarks_empty_container).getVisibility());

		bookmark(EDITION, 4, "articles/article1.html", 2, 1, 2, 2000);
		bookmark(EDITION, 3, "pages/page3.png", 6, 6, 3, 1000);
		DetailRun.addEmag(103);
		bookmark(103, 1, "pages/page1.png", 6, 6, 1, 3000);
		// A fresh screen is built so that it sees the rows just inserted.
		screen = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
		assertEquals(View.GONE, screen.findViewById(R.id.bookmarks_empty_container).getVisibility());
		ViewGroup editions = screen.findViewById(R.id.activity_bookmarks_editions);
		// Three bookmarks in two editions give two groups. Edition 101 with its two rows comes
		// first, although edition 103's bookmark has the latest time.
		assertEquals(2, editions.getChildCount());
		assertEquals("Sample Weekly 1", title(editions, 0));
		assertEquals(2, grid(editions, 0).getChildCount());
		assertEquals("Sample Weekly 3", title(editions, 1));

		grid(editions, 0).getChildAt(0).performClick();
		Intent readerIntent = shadowOf(screen).getNextStartedActivity();
		assertEquals(MagazinReaderActivity.OPENED_FROM_BOOKMARK, readerIntent.getIntExtra(MagazinReaderActivity.INTENT_KEY_OPENED_FROM, 0));
		// The reader is built from the very intent the screen started, so it runs as started from
		// a bookmark.
		MagazinReaderActivity reader = Robolectric.buildActivity(MagazinReaderActivity.class, readerIntent).setup().get();
		// Started at the article bookmark, the reader goes on to open the article screen itself.
		follow(reader, ArticleActivity.class);
		reader.onBackPressed();
		assertEquals(Constants.RESULT_NOTIFY_DATA, shadowOf(reader).getResultCode());

		// Cell 1 is the page bookmark of page 3, and it is deleted only after the confirmation.
		grid(editions, 0).getChildAt(1).performLongClick();
		confirm();
		assertEquals(1, grid(editions, 0).getChildCount());
		assertFalse(mDb.isPageBookmarked(EDITION, 3));

		// Edition 103 has a row but no content on the device, so no activity starts. A dialog asks
		// first, and confirming it finishes the screen with that edition's id.
		grid(editions, 1).getChildAt(0).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
		confirm();
		assertTrue(screen.isFinishing());
		assertEquals(Constants.RESULT_OPEN_DETAILS, shadowOf(screen).getResultCode());
		assertEquals(103, shadowOf(screen).getResultIntent().getLongExtra(Constants.INTENT_DOCUMENT_ID, 0));

		// from the reader: 907 closes the screen, 906 (download the full edition) goes on to the shop
		for (int result : new int[] { Constants.RESULT_CLOSE_BOOKMARKS, Constants.RESULT_DOWNLOAD_EDITION }) {
			// A new screen is built for each result, since the previous one finished.
			screen = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
			grid((ViewGroup) screen.findViewById(R.id.activity_bookmarks_editions), 0).getChildAt(0).performClick();
			// Robolectric does not deliver results by itself, so the result is handed to the
			// screen against the intent it started for a result.
			shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, result,
					new Intent().putExtra(Constants.INTENT_DOCUMENT_ID, EDITION));
			assertTrue(screen.isFinishing());
		}
		// After the loop, screen is the second one, so its result code and id come from the
		// download case.
		assertEquals(Constants.RESULT_DOWNLOAD_EDITION, shadowOf(screen).getResultCode());
		assertEquals(EDITION, shadowOf(screen).getResultIntent().getLongExtra(Constants.INTENT_DOCUMENT_ID, 0));
	}

	/** disable_bookmarks hides the bookmark buttons of the reader and the detail screens (and disable_sharing the sharing button). */
	@Test
	public void disableBookmarksHidesButtons() {
		// Both overrides are set before a second reader is opened, so they cannot reach the reader
		// opened in setup.
		PressMatrixApplication.setBrandingValue("disable_bookmarks", "true");
		PressMatrixApplication.setBrandingValue("disable_sharing", "true");
		MagazinReaderActivity reader = DetailRun.openReader(EDITION);
		View pageButton = reader.findViewById(R.id.take_page_bookmark_button);
		// The page button may be missing from the layout or present but hidden; either passes.
		assertTrue(pageButton == null || pageButton.getVisibility() != View.VISIBLE);
		reader.onHotzoneClicked(hotzone(2, 4));
		ArticleActivity article = follow(reader, ArticleActivity.class);
		assertEquals(View.GONE, article.findViewById(R.id.activity_article_bookmark_button).getVisibility());
		assertEquals(View.GONE, article.findViewById(R.id.sharing_button).getVisibility());
		reader.onHotzoneClicked(hotzone(1, 2));
		assertEquals(View.GONE, follow(reader, ImageActivity.class).findViewById(R.id.activity_image_bookmark_button).getVisibility());
		reader.onHotzoneClicked(hotzone(3, 7));
		assertEquals(View.GONE, follow(reader, WidgetActivity.class).findViewById(R.id.activity_widget_bookmark_button).getVisibility());
	}

	/** Bookmarks of an earlier version get their page, path, time and thumbnail at the start, and show in the strip. */
	@Test
	public void oldBookmarksMigratedAtStart() throws Exception {
		// the clipping bookmarked in edition 102 lost its page image: it gets no thumbnail, and the migration goes on
		new File(DetailRun.installEdition(102) + "pages/page2.png").delete();
		// Clearing the flag that installEdition set makes the start run the bookmark migration
		// again.
		PressMatrixApplication.getPreferences().remove("bookmarks_migration_done");
		// The rows are written straight into the internal database file, past DatabaseAdapter, so
		// they keep the zero page ids, times and paths the migration must fill.
		SQLiteDatabase internal = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("pressmatrix_internal.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// a page bookmark by page number and an article bookmark, with neither page id nor time
		internal.execSQL("INSERT INTO bookmark (emag_id, page_id, resource_id, resource_type, source_type, content_path, timestamp, page_number, article_id, ref_html, thumbnail)"
				+ " VALUES (101, 0, 0, 0, 0, '', 0, 3, -1, '', ''), (101, 2, 4, 2, 1, '', 0, -1, -1, '', ''), (102, 2, 2, 1, 3, '', 0, -1, -1, '', '')");
		// Closed before the app opens the same file.
		internal.close();

		BackendServer server = ShopRun.startServer();
		try {
			ShopRun.newProcess(server);
			ActivityController<SplashScreen> splash = ShopRun.startSplash();
			WebView taker = splash.get().findViewById(R.id.activity_splashscreen_screen_taker_view);
			// The splash screen's web view gets the article's HTML, and the test waits until that
			// load is queued.
			idleUntil("the article's page queued", () -> shadowOf(taker).getLastLoadDataWithBaseURL() != null);
			assertTrue(shadowOf(taker).getLastLoadDataWithBaseURL().data.contains("The lighthouse report"));
			// Robolectric has no engine to finish the page. So the test sets the view's size and
			// reports the page as finished itself, which lets the migration go on.
			DetailRun.sizeWebView(taker);
			shadowOf(taker).getWebViewClient().onPageFinished(taker, "about:blank");
			// The migration has finished when it sets its flag again.
			idleUntil("the migration", () -> PressMatrixApplication.getPreferences().getBoolean("bookmarks_migration_done", false));
		} finally {
			server.stop();
		}

		// The page bookmark, stored with resource 0 and page number 3, now has page id 3, resource
		// type 6 and its page image's path.
		Bookmark page = mDb.getBookmark(EDITION, 0);
		assertEquals(3, page.page_id);
		assertEquals(6, page.resource_type);
		assertEquals("pages/page3.png", page.content_path);
		// The article bookmark, resource 4, now carries its article's path.
		Bookmark article = mDb.getBookmark(EDITION, 4);
		assertEquals("articles/article1.html", article.content_path);
		// Both rows of edition 101 now have a time above zero and a thumbnail named after their
		// row id.
		for (Bookmark bookmark : new Bookmark[] { page, article }) {
			assertTrue(bookmark.timestamp > 0);
			assertEquals(1, FileHelper.exists(thumbnail(bookmark.id)));
		}
		MagazinReaderActivity reader = DetailRun.openReader(EDITION);
		reader.onClickToolbarBookmark(reader.findViewById(R.id.activity_reader_toolbar_bookmark_button));
		// Only edition 101's two migrated bookmarks show in its reader's strip.
		assertEquals(2, ((HorizontalListView) reader.findViewById(R.id.list_view)).getAdapter().getCount());
	}

	/**
	 * Writes a row through the adapter with a chosen time, so that ordering in the screens can be
	 * checked.
	 */
	private void bookmark(long emagId, long resourceId, String path, int resourceType, int sourceType, long pageId, long time) {
		Bookmark bookmark = new Bookmark(emagId, resourceId, path, resourceType, sourceType, pageId);
		bookmark.timestamp = time;
		mDb.insertBookmark(bookmark);
	}

	private static String thumbnail(long bookmarkId) {
		// Thumbnails are stored in the bookmark folder under the row id with a .jpg ending.
		return FileHelper.getFullPath(Constants.BOOKMARK_FOLDER) + bookmarkId + ".jpg";
	}

	private static String title(ViewGroup editions, int index) {
		return ((TextView) editions.getChildAt(index).findViewById(R.id.activity_bookmarks_edition_item_title)).getText().toString();
	}

	private static ViewGroup grid(ViewGroup editions, int index) {
		return editions.getChildAt(index).findViewById(R.id.activity_bookmarks_edition_item_grid);
	}

	private static void confirm() {
		// The latest dialog's positive button is clicked, then the main looper is run, so the work
		// the button posts is done before the next check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
