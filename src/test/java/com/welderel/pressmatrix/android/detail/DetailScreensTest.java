/*
 * Opens each detail screen from the reader of sample edition 101 the way a tap on a hotzone does,
 * then checks what the screen shows and what it hands back. A hotzone is fetched from the
 * edition's database by page id and resource id and passed to onHotzoneClicked. The activity the
 * reader then started is built with follow. With the main looper paused, anything loaded after the
 * click is waited for with idleUntil. Tests may change the edition's emag.db or the branding, so
 * each test reinstalls the edition and opens a new reader, and the readers are destroyed
 * afterwards.
 */
package com.welderel.pressmatrix.android.detail;

import static com.welderel.pressmatrix.android.detail.DetailRun.EDITION;
import static com.welderel.pressmatrix.android.detail.DetailRun.follow;
import static com.welderel.pressmatrix.android.detail.DetailRun.hotzone;
import static com.welderel.pressmatrix.android.detail.DetailRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.reader.activity.ArticleActivity;
import com.welderel.pressmatrix.android.reader.activity.ImageActivity;
import com.welderel.pressmatrix.android.reader.activity.ImageActivitySlidable;
import com.welderel.pressmatrix.android.reader.activity.MagazinReaderActivity;
import com.welderel.pressmatrix.android.reader.activity.WidgetActivity;
import com.welderel.pressmatrix.android.reader.view.HorizontalListView;
import com.welderel.pressmatrix.android.shop.activity.SpecialSharingActivity;
import com.welderel.pressmatrix.android.shop.activity.WebViewActivity;
import com.welderel.pressmatrix.android.util.Constants;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The detail screens a hotzone of the reader opens, and what they hand back to it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DetailScreensTest {

	private MagazinReaderActivity mReader;
	/**
	 * The edition's folder on the device, ending in a slash, as installEdition returns it.
	 */
	private String mRoot;

	@Before
	public void openEdition() throws Exception {
		mRoot = DetailRun.installEdition(EDITION);
		mReader = DetailRun.openReader(EDITION);
	}

	@After
	public void closeReaders() {
		DetailRun.closeReaders();
	}

	/** An article hotzone shows the article; its links open the internal browser, or the external one by branding; the advert shows. */
	@Test
	public void articleShowsHtmlLinksAndAdvert() {
		// The advert's HTML holds a hash and a percent sign, the characters the check below
		// depends on.
		PressMatrixApplication.getDatabaseAdapter().setAdvert(EDITION, true, "<b style=\"color:#c00\">Sample advert, 100% free</b>");
		mReader.onHotzoneClicked(hotzone(2, 4));
		ArticleActivity article = follow(mReader, ArticleActivity.class);

		WebView text = article.findViewById(R.id.activity_article_screen_taker_view);
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("The lighthouse report"));
		WebView advert = article.findViewById(R.id.activity_article_advertisement_web_view);
		// taken as HTML, not as URL-encoded data that a hash or percent sign cuts off
		assertTrue(shadowOf(advert).getLastLoadDataWithBaseURL().data.contains("<b style=\"color:#c00\">Sample advert, 100% free</b>"));

		// Returning true means the article screen takes the link itself, here by starting the
		// internal browser with the URL.
		assertTrue(shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text, "https://example.org/more"));
		Intent browser = shadowOf(article).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("https://example.org/more", browser.getStringExtra(WebViewActivity.INTENT_KEY_WEBVIEW_URL));

		// With disable_internal_browser set, the same link goes out as an ACTION_VIEW intent
		// instead.
		PressMatrixApplication.setBrandingValue("disable_internal_browser", "true");
		shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text, "https://example.org/more");
		assertEquals(Intent.ACTION_VIEW, shadowOf(article).getNextStartedActivity().getAction());
	}

	/** The image screen shows a clipping of the page, and downloads a remote image first. */
	@Test
	public void imageScreenShowsClippingAndRemoteImage() throws Exception {
		mReader.onHotzoneClicked(hotzone(1, 2));
		ImageActivity clipping = follow(mReader, ImageActivity.class);
		// The clipping shown must be 120 pixels wide, with the hotzone's title.
		assertEquals(120, imageWidth(clipping.findViewById(R.id.activity_image_image_view)));
		assertEquals("A part of the page", ((TextView) clipping.findViewById(R.id.activity_image_title)).getText().toString());

		// The remote image is the sample photo1.png, read once and served by a local server on a
		// port the system picks (port 0).
		byte[] png = Files.readAllBytes(new File("stubs/server/sample/editions/101/content/images/photo1.png").toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/remote.png", exchange -> {
			// as Android's URL.getContent() gives a stream for any type
			exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(png);
			}
		});
		server.start();
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(mRoot + "emag.db", null, SQLiteDatabase.OPEN_READWRITE);
			// Resource 3 of the edition now points at the local server, so the image screen must
			// fetch it.
			db.execSQL("UPDATE resource_view SET content = ? WHERE id = 3",
					new Object[] { "http://localhost:" + server.getAddress().getPort() + "/remote.png" });
			db.close();
			mReader.onHotzoneClicked(hotzone(1, 3));
			ImageActivity remote = follow(mReader, ImageActivity.class);
			// The image has loaded once the drawable is 200 wide, the width of the served file,
			// and by then the UI blocker shown while loading must be gone.
			idleUntil("the remote image", () -> imageWidth(remote.findViewById(R.id.activity_image_image_view)) == 200);
			assertFalse(PressMatrixApplication.isUiBlockerVisible());

			// an image that can't be fetched closes the screen
			server.removeContext("/remote.png");
			// Without the context the server answers not found, so the download fails.
			mReader.onHotzoneClicked(hotzone(1, 3));
			ImageActivity missing = follow(mReader, ImageActivity.class);
			// The failed download finishes the screen instead of showing no image.
			idleUntil("the screen closed", missing::isFinishing);
		} finally {
			server.stop(0);
		}
	}

	/** The gallery from an image hotzone shows that image, or, when swipeable, swipes through the edition's images and goes to the page of one; so does the reader's gallery strip. */
	@Test
	public void gallerySwipesAndGoesToPage() {
		// Resource 1 on page 1 opens the gallery with only that image and no button to its page.
		mReader.onHotzoneClicked(hotzone(1, 1));
		ImageActivitySlidable single = follow(mReader, ImageActivitySlidable.class);
		assertEquals(1, ((ViewPager) single.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(View.GONE, single.findViewById(R.id.go_to_article).getVisibility());
		// zooming in and out again leaves paging off, as the branding has it
		ImageView image = single.findViewById(R.id.pager_image);
		// Two double taps zoom in and back out, and paging must stay off afterwards, so the pager
		// does not take a new touch.
		doubleTap(image);
		doubleTap(image);
		// onTouchEvent returning false means the pager did not take the touch.
		assertFalse(((ViewPager) single.findViewById(R.id.pager)).onTouchEvent(touch(0, MotionEvent.ACTION_DOWN)));

		// With swipeable galleries on, the same hotzone opens all the edition's images, which is
		// two here.
		PressMatrixApplication.setBrandingValue("enable_swipeable_image_gallery", "true");
		mReader.onHotzoneClicked(hotzone(1, 1));
		// The intent is peeked, not taken, so follow can still take it and the result can later be
		// delivered against it.
		Intent opened = shadowOf(mReader).peekNextStartedActivityForResult().intent;
		ImageActivitySlidable gallery = follow(mReader, ImageActivitySlidable.class);
		ViewPager pager = gallery.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		idleUntil("the first image", () -> imageWidth(gallery.findViewById(R.id.pager_image)) == 200);

		// Item 1 is the second local image. go_to_article finishes with RESULT_OK and a result
		// that moves the reader's pager to index 3.
		pager.setCurrentItem(1);
		assertEquals("A second local image", ((TextView) gallery.findViewById(R.id.activity_image_title)).getText().toString());
		gallery.findViewById(R.id.go_to_article).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		// Robolectric does not deliver results by itself, so the gallery's result is handed to the
		// reader by hand.
		shadowOf(mReader).receiveResult(opened, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
		ViewPager pages = mReader.findViewById(R.id.pager);
		assertEquals(3, pages.getCurrentItem());

		// The reader's gallery strip lists the same two images.
		mReader.onClickToolbarGallery(mReader.findViewById(R.id.activity_reader_toolbar_gallery_button));
		HorizontalListView strip = mReader.findViewById(R.id.list_view);
		assertEquals(2, strip.getAdapter().getCount());
		// A tap on the first starts the gallery at resource 1 and moves the reader's pager to
		// index 0.
		strip.performItemClick(null, 0, strip.getAdapter().getItemId(0));
		Intent chosen = shadowOf(mReader).getNextStartedActivity();
		assertEquals(1, chosen.getLongExtra(ImageActivitySlidable.INTENT_KEY_RESOURCE_ID, 0));
		assertEquals(0, pages.getCurrentItem());
	}

	/** A widget hotzone shows the widget's HTML from the edition folder, stored plain. */
	@Test
	public void widgetShowsItsHtml() throws Exception {
		mReader.onHotzoneClicked(hotzone(3, 7));
		WidgetActivity widget = follow(mReader, WidgetActivity.class);
		// The widget is loaded as a file URL from the edition folder, not as data.
		String url = shadowOf((WebView) widget.findViewById(R.id.activity_widget_screen_taker_view)).getLastLoadedUrl();
		assertEquals("file://" + mRoot + "widgets/counter/index.html", url);
		assertTrue(new String(Files.readAllBytes(new File(url.substring(7)).toPath()), StandardCharsets.UTF_8).contains("<button"));
	}

	/** The internal browser loads the link, goes back and forward, falls back to the offline page and shares with the edition and page. */
	@Test
	public void internalBrowserNavigatesFallsBackAndShares() throws Exception {
		((ViewPager) mReader.findViewById(R.id.pager)).setCurrentItem(2);
		// Resource 11 on page 3 opens the internal browser. The pager was set to index 2 first so
		// that the sharing extras below can be checked.
		mReader.onHotzoneClicked(hotzone(3, 11));
		WebViewActivity browser = follow(mReader, WebViewActivity.class);
		WebView web = browser.findViewById(R.id.activity_webview_web_view);
		assertEquals("https://example.org/inside.html", shadowOf(web).getLastLoadedUrl());

		// the engine keeps the history of the pages it loads
		shadowOf(web).pushEntryToHistory("https://example.org/inside.html");
		// The next link loads in the same view, and the test pushes it into the history too.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/next.html");
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
		// Back with history left goes back a page and reports the key as handled.
		assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("https://example.org/inside.html", web.getUrl());
		browser.findViewById(R.id.activity_webview_go_forward_button).performClick();
		assertEquals("https://example.org/next.html", web.getUrl());

		// A load error swaps in the offline page from the assets.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "https://example.org/next.html");
		assertEquals("file:///android_asset/backup_en.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(new String(browser.getAssets().open("backup_en.html").readAllBytes(), StandardCharsets.UTF_8).contains("could not be loaded"));

		// The share carries the edition, the page index 2 set at the start, and the link content
		// type.
		browser.findViewById(R.id.sharing_button).performClick();
		Intent sharing = shadowOf(browser).getNextStartedActivity();
		assertEquals(SpecialSharingActivity.class.getName(), sharing.getComponent().getClassName());
		assertEquals(EDITION, sharing.getLongExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID, 0));
		assertEquals(2, sharing.getIntExtra(SpecialSharingActivity.INTENT_KEY_PAGE_INDEX, -1));
		assertEquals("contenttype_link", sharing.getStringExtra(SpecialSharingActivity.INTENT_KEY_CONTENT_TYPE));

		// the back key steps back in the history, and with none left it leaves the screen
		pressBack(browser);
		assertEquals("https://example.org/inside.html", web.getUrl());
		assertFalse(browser.isFinishing());
		pressBack(browser);
		assertTrue(browser.isFinishing());
	}

	/**
	 * Both a down and an up event are sent, as a real key press gives.
	 */
	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** A detail screen answers the reader with RESULT_OK, or 905 once its bookmark changed. */
	@Test
	public void screensReturnOkOr905() {
		// Closing without a change answers RESULT_OK.
		mReader.onHotzoneClicked(hotzone(1, 2));
		ImageActivity image = follow(mReader, ImageActivity.class);
		image.findViewById(R.id.activity_image_close_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(image).getResultCode());

		mReader.onHotzoneClicked(hotzone(1, 2));
		image = follow(mReader, ImageActivity.class);
		View bookmark = image.findViewById(R.id.activity_image_bookmark_button);
		bookmark.performClick();
		idleUntil("the bookmark", bookmark::isSelected);
		// The bookmark is removed again before going back, yet the answer is RESULT_NOTIFY_DATA,
		// so the change itself decides the result, not the final state.
		bookmark.performClick();
		image.onBackPressed();
		assertEquals(Constants.RESULT_NOTIFY_DATA, shadowOf(image).getResultCode());
	}

	private static MotionEvent touch(long time, int action) {
		// One pointer at (50, 50) with no meta state, with the down time equal to the event time.
		return MotionEvent.obtain(time, time, action, 50, 50, 0);
	}

	private static void doubleTap(View view) {
		// Two taps of 50 ms each, the second starting 150 ms after the first, close enough to
		// count as a double tap.
		long start = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(start, MotionEvent.ACTION_DOWN));
		view.dispatchTouchEvent(touch(start + 50, MotionEvent.ACTION_UP));
		view.dispatchTouchEvent(touch(start + 150, MotionEvent.ACTION_DOWN));
		view.dispatchTouchEvent(touch(start + 200, MotionEvent.ACTION_UP));
	}

	private static int imageWidth(ImageView view) {
		// -1 while no image is set, so the waits above keep polling.
		return view.getDrawable() == null ? -1 : view.getDrawable().getIntrinsicWidth();
	}
}
