/*
 * Robolectric tests that drive the launcher's splash and the TitleActivity shop against a
 * BackendServer shared by the whole class. Each test starts through ShopRun.newProcess and ends
 * with ShopRun.finishBackgroundWork. The looper is paused, so async tasks, posted messages and
 * toasts only advance while the test idles. For that reason every check that follows background
 * work goes through idleUntil with a condition. Several tests cut the network through the
 * ConnectivityManager shadow or point server_address at a stopped server to reach the offline and
 * failure paths. HelpHost runs SplashAsyncTask without the shop so that one help edition can be
 * made to fail.
 */
package com.welderel.pressmatrix.android.shop;

import static com.welderel.pressmatrix.android.shop.ShopRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.DatabaseAdapter;
import com.welderel.pressmatrix.android.reader.activity.BookmarksActivity;
import com.welderel.pressmatrix.android.reader.activity.MagazinReaderActivity;
import com.welderel.pressmatrix.android.shop.activity.DebugSettingsActivity;
import com.welderel.pressmatrix.android.shop.activity.SettingsActivity;
import com.welderel.pressmatrix.android.shop.activity.SpecialSharingActivity;
import com.welderel.pressmatrix.android.shop.activity.TitleActivity;
import com.welderel.pressmatrix.android.shop.view.EditionDetailsDialog;
import com.welderel.pressmatrix.android.task.IAsyncTaskCallback;
import com.welderel.pressmatrix.android.task.ParseProfileTask;
import com.welderel.pressmatrix.android.task.SplashAsyncTask;
import com.welderel.pressmatrix.android.util.BitmapLoader;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.stub.server.BackendServer;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/** The start and the shop (issue 4), each job from the launcher intent against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShopTest {

	/**
	 * One server for all tests in the class; tests read its registered users, push tokens and URL.
	 */
	private static BackendServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = ShopRun.startServer();
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Before
	public void newProcess() throws Exception {
		ShopRun.newProcess(sServer);
	}

	@After
	public void finishBackgroundWork() {
		ShopRun.finishBackgroundWork();
	}

	@Test
	public void splashRunsItsChecksThenTheShopShowsTheProfile() {
		// Set before the shop starts, because the logo click further down must open this address.
		PressMatrixApplication.setBrandingValue("shop_logo_url", "https://example.org/title");
		TitleActivity shop = startShop().get();
		// the help editions unpacked, the temporary user registered and logged in
		assertEquals(-1, FileHelper.exists(FileHelper.getFullPath("content/1")));
		assertEquals(-1, FileHelper.exists(FileHelper.getFullPath("content/2")));
		// The splash registered exactly one user with the shared server.
		assertEquals(1, sServer.getRegisteredUsers().size());
		assertEquals("temp", PressMatrixApplication.getPreferences().getString("login_type", "none"));

		// the grid: newest first with title, date and cover (stored scrambled)
		assertEquals(List.of(102L, 101L), editionIds(shop));
		// Covers load in the background, so the first cell is only read once they are shown.
		idleUntil("the covers", 10000, () -> coversShown(shop));
		View cell = grid(shop).getChildAt(0);
		assertEquals("Sample Weekly 2", text(cell, R.id.grid_item_edition_title_text_view));
		assertEquals("08. January 2024", text(cell, R.id.grid_item_publication_date_text_view));
		// The stored cover is only readable through BitmapLoader.getDecryptedBitmap; a non-null
		// bitmap means the downloaded file decodes.
		assertNotNull(BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath("downloads/102.png")));

		// the categories with the synthetic "all" one, and the editions' advert flags
		assertEquals(3, ((ListView) shop.findViewById(R.id.category_content)).getAdapter().getCount());
		DatabaseAdapter database = PressMatrixApplication.getDatabaseAdapter();
		// Advert data arrives after the grid, so the test waits for 101's flag before checking its
		// template and 102's flag.
		idleUntil("the advert data", 10000, () -> database.isAdvertEnabled(101));
		assertTrue(database.getAdvertTemplate(101).contains("Sample advert"));
		assertFalse(database.isAdvertEnabled(102));

		// the logo opens the title's page; its long press tells the version
		shop.findViewById(R.id.title_grid_logo).performClick();
		// getNextStartedActivity pops the intent the click started; its data is the branded logo
		// address.
		assertEquals("https://example.org/title", shadowOf(shop).getNextStartedActivity().getDataString());
		shop.findViewById(R.id.title_grid_logo).performLongClick();
		// The long press toasts the version name, expected as "1.0" in the test build.
		assertEquals("1.0", ShadowToast.getTextOfLatestToast());

		// the next start posts the push id the first one registered, and fetches a missing cover
		String regId = GCMRegistrar.getRegistrationId(shop);
		File cover = new File(FileHelper.getFullPath("downloads/101.png"));
		cover.delete();
		startSplash();
		idleUntil("the push id and cover", 10000, () -> GCMRegistrar.isRegisteredOnServer(shop) && cover.exists());
		// The server holds only the first start's id, so the second start posted the stored id and
		// made no new one.
		assertEquals(List.of(regId), sServer.getPushTokens());
	}

	@Test
	public void choosingACategoryFiltersTheGrid() {
		TitleActivity shop = startShop().get();
		ListView categories = shop.findViewById(R.id.category_content);
		// Position 1 (News) leaves only 101, position 2 only 102, and position 0, the "all" entry,
		// brings both back.
		categories.performItemClick(null, 1, 1);
		assertEquals("News", text(shop.getWindow().getDecorView(), R.id.category_choosen_text));
		assertEquals(List.of(101L), editionIds(shop));
		categories.performItemClick(null, 2, 2);
		assertEquals(List.of(102L), editionIds(shop));
		categories.performItemClick(null, 0, 0);
		assertEquals(List.of(102L, 101L), editionIds(shop));
	}

	@Test
	public void filtersShowAllArchivedAndDownloadedEditions() {
		TitleActivity shop = startShop().get();
		shop.findViewById(R.id.title_grid_archived_editions).performClick();
		// The archive comes from the server, so the test waits until the grid holds only 103,
		// which is not among the current editions.
		idleUntil("the archive", 10000, () -> editionIds(shop).equals(List.of(103L)));
		assertTrue(shop.findViewById(R.id.title_grid_archived_editions).isSelected());
		shop.findViewById(R.id.title_grid_downloaded_editions).performClick();
		// No edition was downloaded in this test, so this filter shows no cells.
		assertEquals(0, gridCount(shop));
		shop.findViewById(R.id.title_grid_all_editions).performClick();
		assertEquals(List.of(102L, 101L), editionIds(shop));
	}

	@Test
	public void aRefreshedProfileKeepsTheReadingPositions() {
		ActivityController<TitleActivity> shop = startShop();
		DatabaseAdapter database = PressMatrixApplication.getDatabaseAdapter();
		// Page 2 is stored for 101 before the refresh and has to survive the full parse.
		database.setLastOpenedPage(101, 2);
		// the profile changed since (no stored hash): the shop's next resume parses it in full
		PressMatrixApplication.getPreferences().remove(ParseProfileTask.SERVER_VERSION_HASH);
		// A pause followed by a resume makes the shop check the profile again.
		shop.pause().resume();
		// Once ParseProfileTask has finished, the hash must be stored again and the page kept.
		idleUntil("the refreshed profile", 20000, () -> PressMatrixApplication.getParseProfileTask().getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(PressMatrixApplication.getPreferences().contains(ParseProfileTask.SERVER_VERSION_HASH));
		assertEquals(2, database.getLastOpenedPage(101));
	}

	@Test
	public void aRefusedProfileShowsItsStatusToast() {
		// a stored session the server does not know
		PressMatrixApplication.getPreferences().putString("login_type", "temp");
		PressMatrixApplication.getPreferences().putString("hash", "unknown");
		PressMatrixApplication.getPreferences().putBoolean("authentication_required", true);
		startSplash();
		TitleActivity shop = follow(TitleActivity.class).get();
		idleUntil("the status toast", 10000, () -> ShadowToast.getLatestToast() != null);
		// The refused session shows up as a toast that contains the HTTP 401 title string.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(shop.getString(R.string.http_error_401_title)));
	}

	@Test
	public void offlineShowsThePanelAndItsRetryLoadsTheShop() {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// The online network info is kept so it can be restored later; a null active network makes
		// the app offline.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		startSplash();
		TitleActivity shop = follow(TitleActivity.class).get();
		View panel = shop.findViewById(R.id.connection_not_available_container);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.GONE, grid(shop).getVisibility());

		shop.findViewById(R.id.connection_not_available_button_retry).performClick();
		// While still offline, retry only toasts and leaves the panel up.
		assertEquals(shop.getString(R.string.no_internet_connection_shop), ShadowToast.getTextOfLatestToast());
		shadowOf(connectivity).setActiveNetworkInfo(online);
		shop.findViewById(R.id.connection_not_available_button_retry).performClick();
		// With the network restored, the second retry loads both editions and swaps the panel for
		// the grid.
		idleUntil("the shop", 20000, () -> gridCount(shop) == 2);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.VISIBLE, grid(shop).getVisibility());
	}

	@Test
	public void offlineWithUnwritableStorageShowsThePanelAndTheStorageAlert() throws Exception {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// a file where the storage folder should be
		File storage = RuntimeEnvironment.getApplication().getFilesDir();
		FileHelper.deleteDirectory(storage, true);
		assertTrue(storage.createNewFile());
		// The shop is built directly, without the splash.
		TitleActivity shop = Robolectric.buildActivity(TitleActivity.class).setup().get();
		assertEquals(View.VISIBLE, shop.findViewById(R.id.connection_not_available_container).getVisibility());
		// The positive button of the storage alert finishes the shop.
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		assertTrue(shop.isFinishing());
	}

	@Test
	public void aPurchasePageTheServerCannotGiveLiftsTheBlocker() throws Exception {
		// This second server serves the shop and is stopped once the dialog is open, so the
		// purchase request fails.
		BackendServer gone = ShopRun.startServer();
		PressMatrixApplication.setBrandingValue("server_address", gone.getHttpUrl());
		TitleActivity shop = startShop().get();
		// Cell 0 is 102, the priced edition.
		EditionDetailsDialog priced = openDetails(shop, 0);
		gone.stop();
		priced.findViewById(R.id.edition_details_price_button).performClick();
		// The blocker appears at once on the click and must go away when the request fails, with
		// the web view left hidden.
		assertTrue(PressMatrixApplication.isUiBlockerVisible());
		idleUntil("the blocker to go", 10000, () -> !PressMatrixApplication.isUiBlockerVisible());
		assertEquals(View.GONE, priced.getWebView().getVisibility());
	}

	@Test
	public void anUnreachableServerShowsTheNoConnectionPanel() throws Exception {
		BackendServer gone = ShopRun.startServer();
		// Stopped before use, so nothing answers at its URL during the splash.
		gone.stop();
		PressMatrixApplication.setBrandingValue("server_address", gone.getHttpUrl());
		startSplash();
		TitleActivity shop = follow(TitleActivity.class).get();
		View panel = shop.findViewById(R.id.connection_not_available_container);
		idleUntil("the no-connection panel", 20000, () -> panel.getVisibility() == View.VISIBLE);
		// The failed start must not leave the blocker up.
		assertFalse(PressMatrixApplication.isUiBlockerVisible());
	}

	@Test
	public void detailsDialogOffersDownloadPriceAndPreview() {
		// Set before the shop starts so the dialog shows the cost label.
		PressMatrixApplication.setBrandingValue("show_edition_details_price_label", "true");
		TitleActivity shop = startShop().get();
		// Cell 1 is 101, the free edition: download shown, preview hidden.
		EditionDetailsDialog free = openDetails(shop, 1);
		assertEquals("Sample Weekly 1", text(free, R.id.edition_details_edition_title_text_view));
		assertTrue(text(free, R.id.edition_details_general_info_text_view).contains("01. January 2024"));
		assertTrue(text(free, R.id.edition_details_edition_text_view).contains("The first edition: free"));
		assertEquals(shop.getString(R.string.details_dialog_costs_for_free), text(free, R.id.edition_details_edition_costs));
		assertEquals(View.VISIBLE, free.findViewById(R.id.edition_details_download_button).getVisibility());
		assertEquals(View.GONE, free.findViewById(R.id.edition_details_preview_button).getVisibility());
		free.findViewById(R.id.edition_details_close_button).performClick();
		assertFalse(free.isShowing());

		EditionDetailsDialog priced = openDetails(shop, 0);
		assertEquals(View.GONE, priced.findViewById(R.id.edition_details_download_button).getVisibility());
		assertEquals("2.99 EUR", text(priced, R.id.edition_details_price_button));
		assertEquals(shop.getString(R.string.details_dialog_costs_charged), text(priced, R.id.edition_details_edition_costs));
		assertEquals(shop.getString(R.string.preview), text(priced, R.id.edition_details_preview_button));
		// the price opens the server's purchase page, which sells nothing
		priced.findViewById(R.id.edition_details_price_button).performClick();
		idleUntil("the purchase page", 10000, () -> priced.getWebView().getVisibility() == View.VISIBLE);
		// The purchase address is the server URL followed by editions/102/purchase.html.
		assertEquals(sServer.getHttpUrl() + "editions/102/purchase.html", shadowOf(priced.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void helpUnpacksTheHelpEditionAndOpensItInTheReader() {
		TitleActivity shop = startShop().get();
		// The test waits for the migration flag before removing content/1, so the help button has
		// to unpack it again.
		idleUntil("the migrations", 10000, () -> PressMatrixApplication.getPreferences().getBoolean("page_thumbnails_migration_done", false));
		FileHelper.deleteDirectory(new File(FileHelper.getFullPath("content/1")), true);
		shop.findViewById(R.id.menu_help_button).performClick();
		// A one-element array lets the lambda keep the intent it pops, since a lambda only
		// captures effectively final locals.
		Intent[] reader = new Intent[1];
		idleUntil("the reader", 20000, () -> (reader[0] = shadowOf(shop).getNextStartedActivity()) != null);
		assertEquals(MagazinReaderActivity.class.getName(), reader[0].getComponent().getClassName());
		// The reader gets document 2 and the content/2 path, even though content/1 was the folder
		// unpacked again.
		assertEquals(2L, reader[0].getLongExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_ID, 0));
		assertEquals(FileHelper.getFullPath("content/2"), reader[0].getStringExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_URI));
		assertEquals(-1, FileHelper.exists(FileHelper.getFullPath("content/1/generated/")));
	}

	@Test
	public void aFailedHelpEditionIsNotReportedAsReady() {
		HelpHost host = Robolectric.buildActivity(HelpHost.class).setup().get();
		host.mBlockGenerated = true;
		// HelpHost serves as both context and callback, so asset reads go through its getAssets.
		new SplashAsyncTask(host).execute(true);
		idleUntil("the help editions", 20000, () -> host.mResult != null);
		// With the first edition blocked, the task reports 0.
		assertEquals(0, (int) host.mResult);
		assertEquals(0, FileHelper.exists(FileHelper.getFullPath("content/1")));
	}

	/** Runs the help task; the first edition finds a file where its scaled pages go, as on a broken storage. */
	public static class HelpHost extends Activity implements IAsyncTaskCallback {
		/**
		 * A one-shot flag: it is cleared on the first getAssets call, so only the first asset read
		 * finds the blocking file.
		 */
		boolean mBlockGenerated;
		/**
		 * Null until postTaskFinished runs, so the test can tell "not finished" from a result of
		 * 0.
		 */
		Integer mResult;

		@Override
		public AssetManager getAssets() {
			if (mBlockGenerated) {
				mBlockGenerated = false;
				// The parent folder is created first, and then a plain file at
				// content/1/generated, where the edition's scaled pages would go.
				File generated = new File(FileHelper.getFullPath("content/1/generated"));
				generated.getParentFile().mkdirs();
				try {
					generated.createNewFile();
				} catch (IOException e) {
					// A failed setup stops the test instead of letting it run on unblocked.
					throw new AssertionError(e);
				}
			}
			return super.getAssets();
		}

		@Override
		public void preTask() {
		}

		@Override
		public void postTaskFinished(Integer result, boolean goAhead) {
			mResult = result;
		}
	}

	@Test
	public void debugSettingsOverrideTheBrandingFlags() {
		// The test_profile branding flag makes the debug menu button available.
		PressMatrixApplication.setBrandingValue("test_profile", "true");
		ActivityController<TitleActivity> controller = startShop();
		TitleActivity shop = controller.get();
		assertEquals(View.VISIBLE, shop.findViewById(R.id.menu_search_button).getVisibility());
		shop.findViewById(R.id.menu_debug_button).performClick();
		// The debug screen is built from the intent the debug button started.
		DebugSettingsActivity debug = Robolectric.buildActivity(DebugSettingsActivity.class,
				shadowOf(shop).getNextStartedActivity()).setup().get();
		CompoundButton search = debug.findViewById(R.id.debug_search);
		CompoundButton background = debug.findViewById(R.id.debug_reader_background_color);
		assertEquals(debug.getString(R.string.debug_search), search.getText().toString());
		assertFalse(search.isChecked());
		search.performClick();
		background.performClick();
		// Checking debug_search sets disable_search to true, and the background switch sets the
		// reader colour to #FF000000.
		assertTrue(PressMatrixApplication.getBooleanValue("disable_search"));
		assertEquals("#FF000000", PressMatrixApplication.getStringValue("color_reader_background"));
		// The shop reads the flags again on resume, so the search button is hidden only after
		// this.
		controller.pause().resume();
		assertEquals(View.GONE, shop.findViewById(R.id.menu_search_button).getVisibility());
		// switched off, the branded value is back
		background.performClick();
		// Unchecking the background switch gives back the branded #333333.
		assertEquals("#333333", PressMatrixApplication.getStringValue("color_reader_background"));
	}

	@Test
	public void menuButtonsStartTheirScreens() {
		TitleActivity shop = startShop().get();
		// The test waits for the bookmarks migration before opening bookmarks.
		idleUntil("the migrations", 10000, () -> PressMatrixApplication.getPreferences().getBoolean("bookmarks_migration_done", false));
		shop.findViewById(R.id.menu_bookmarks_button).performClick();
		// Each getNextStartedActivity call pops one intent, so the three checks read the three
		// clicks in order.
		assertEquals(BookmarksActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
		shop.findViewById(R.id.menu_settings_button).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
		shop.findViewById(R.id.menu_spi_button).performClick();
		assertEquals(SpecialSharingActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
	}
}
