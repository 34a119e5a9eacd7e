package com.welderel.pressmatrix.android.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.jsonentity.Edition;
import com.welderel.pressmatrix.android.reader.activity.MagazinReaderActivity;
import com.welderel.pressmatrix.android.shop.activity.DebugSettingsActivity;
import com.welderel.pressmatrix.android.shop.activity.SettingsActivity;
import com.welderel.pressmatrix.android.shop.activity.SpecialSharingActivity;
import com.welderel.pressmatrix.android.shop.activity.TitleActivity;
import com.welderel.pressmatrix.android.shop.view.EditionDetailsDialog;
import com.welderel.pressmatrix.android.util.BitmapLoader;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.stub.server.BackendServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start and the shop (issue 4), each job from the launcher intent against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShopTest {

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

	@Test
	public void splashRunsItsChecksThenTheShopShowsTheProfile() {
		TitleActivity shop = ShopRun.startShop().get();

		// the help editions are unpacked, the temporary user is registered and logged in
		assertEquals(-1, FileHelper.exists(FileHelper.getFullPath("content/1")));
		assertEquals(-1, FileHelper.exists(FileHelper.getFullPath("content/2")));
		assertFalse(sServer.getRegisteredUsers().isEmpty());
		assertEquals("temp", PressMatrixApplication.getPreferences().getString("login_type", "none"));

		// the grid: titles and dates, newest first, covers stored scrambled and decodable
		assertEquals(2, ShopRun.gridCount(shop));
		ShopRun.idleUntil("the covers", 10000, () -> ShopRun.coversShown(shop));
		View cell = grid(shop).getChildAt(0);
		assertEquals("Sample Weekly 2", text(cell, R.id.grid_item_edition_title_text_view));
		assertEquals("08. January 2024", text(cell, R.id.grid_item_publication_date_text_view));
		assertNotNull(BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath("downloads/102.png")));

		// categories with the synthetic "all" one, and the advert flags of the editions
		assertEquals(3, ((ListView) shop.findViewById(R.id.category_content)).getAdapter().getCount());
		ShopRun.idleUntil("the advert data", 10000, () -> PressMatrixApplication.getDatabaseAdapter().isAdvertEnabled(101));
		assertTrue(PressMatrixApplication.getDatabaseAdapter().getAdvertTemplate(101).contains("Sample advert"));
		assertFalse(PressMatrixApplication.getDatabaseAdapter().isAdvertEnabled(102));

		// the logo's long press tells the version
		shop.findViewById(R.id.title_grid_logo).performLongClick();
		assertEquals("1.0", ShadowToast.getTextOfLatestToast());

		// the next start posts the push id the first one registered
		String regId = GCMRegistrar.getRegistrationId(shop);
		assertFalse(regId.isEmpty());
		ShopRun.startSplash();
		ShopRun.idleUntil("the push token post", 10000, () -> GCMRegistrar.isRegisteredOnServer(shop));
		assertTrue(sServer.getPushTokens().contains(regId));
	}

	@Test
	public void choosingACategoryFiltersTheGrid() {
		TitleActivity shop = ShopRun.startShop().get();
		ListView categories = shop.findViewById(R.id.category_content);

		chooseCategory(categories, 1);
		assertEquals("News", ((TextView) shop.findViewById(R.id.category_choosen_text)).getText().toString());
		assertEquals(List.of(101L), editionIds(shop));

		chooseCategory(categories, 2);
		assertEquals(List.of(102L), editionIds(shop));

		chooseCategory(categories, 0);
		assertEquals(List.of(102L, 101L), editionIds(shop));
	}

	@Test
	public void filtersShowAllArchivedAndDownloadedEditions() {
		TitleActivity shop = ShopRun.startShop().get();

		shop.findViewById(R.id.title_grid_archived_editions).performClick();
		ShopRun.idleUntil("the archive", 10000, () -> editionIds(shop).equals(List.of(103L)));
		assertTrue(shop.findViewById(R.id.title_grid_archived_editions).isSelected());

		shop.findViewById(R.id.title_grid_downloaded_editions).performClick();
		assertEquals(0, ShopRun.gridCount(shop));

		shop.findViewById(R.id.title_grid_all_editions).performClick();
		assertEquals(List.of(102L, 101L), editionIds(shop));
	}

	@Test
	public void aRefusedProfileShowsItsStatusToast() {
		// a stored session the server does not know
		PressMatrixApplication.getPreferences().putString("login_type", "temp");
		PressMatrixApplication.getPreferences().putString("hash", "unknown");
		PressMatrixApplication.getPreferences().putBoolean("authentication_required", true);

		ShopRun.startSplash();
		ShopRun.follow(TitleActivity.class);
		Context context = RuntimeEnvironment.getApplication();
		ShopRun.idleUntil("the status toast", 10000, () -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(context.getString(R.string.http_error_401_title)));
	}

	@Test
	public void offlineShowsThePanelAndItsRetryLoadsTheShop() {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);

		ShopRun.startSplash();
		TitleActivity shop = ShopRun.follow(TitleActivity.class).get();
		View panel = shop.findViewById(R.id.connection_not_available_container);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.GONE, grid(shop).getVisibility());

		// retry while still offline only tells so
		shop.findViewById(R.id.connection_not_available_button_retry).performClick();
		assertEquals(shop.getString(R.string.no_internet_connection_shop), ShadowToast.getTextOfLatestToast());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		shop.findViewById(R.id.connection_not_available_button_retry).performClick();
		ShopRun.idleUntil("the shop", 20000, () -> ShopRun.gridCount(shop) == 2);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.VISIBLE, grid(shop).getVisibility());
	}

	@Test
	public void anUnreachableServerShowsTheNoConnectionPanel() throws Exception {
		BackendServer gone = ShopRun.startServer();
		gone.stop();
		PressMatrixApplication.setBrandingValue("server_address", gone.getHttpUrl());

		ShopRun.startSplash();
		TitleActivity shop = ShopRun.follow(TitleActivity.class).get();
		View panel = shop.findViewById(R.id.connection_not_available_container);
		ShopRun.idleUntil("the no-connection panel", 20000, () -> panel.getVisibility() == View.VISIBLE);
		assertFalse(PressMatrixApplication.isUiBlockerVisible());
	}

	@Test
	public void detailsDialogOffersDownloadPriceAndPreview() {
		PressMatrixApplication.setBrandingValue("show_edition_details_price_label", "true");
		TitleActivity shop = ShopRun.startShop().get();

		// a free edition: download, no preview
		EditionDetailsDialog free = openDetails(shop, 1);
		assertEquals("Sample Weekly 1", text(free, R.id.edition_details_edition_title_text_view));
		assertTrue(text(free, R.id.edition_details_general_info_text_view).contains("01. January 2024"));
		assertTrue(text(free, R.id.edition_details_edition_text_view).contains("The first edition: free"));
		assertEquals(shop.getString(R.string.details_dialog_costs_for_free), text(free, R.id.edition_details_edition_costs));
		assertEquals(View.GONE, free.findViewById(R.id.edition_details_preview_button).getVisibility());
		free.findViewById(R.id.edition_details_close_button).performClick();
		assertFalse(free.isShowing());

		// a priced one: its price, and the preview
		EditionDetailsDialog priced = openDetails(shop, 0);
		assertEquals(View.GONE, priced.findViewById(R.id.edition_details_download_button).getVisibility());
		assertEquals("2.99 EUR", text(priced, R.id.edition_details_price_button));
		assertEquals(shop.getString(R.string.details_dialog_costs_charged), text(priced, R.id.edition_details_edition_costs));
		assertEquals(View.VISIBLE, priced.findViewById(R.id.edition_details_preview_button).getVisibility());
		assertEquals(shop.getString(R.string.preview), text(priced, R.id.edition_details_preview_button));

		// the price opens the server's purchase page in the dialog
		priced.findViewById(R.id.edition_details_price_button).performClick();
		ShopRun.idleUntil("the purchase page", 10000, () -> priced.getWebView().getVisibility() == View.VISIBLE);
		assertEquals(sServer.getHttpUrl() + "editions/102/purchase.html", shadowOf(priced.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void helpUnpacksTheHelpEditionAndOpensItInTheReader() {
		TitleActivity shop = ShopRun.startShop().get();
		ShopRun.idleUntil("the migrations", 10000,
				() -> PressMatrixApplication.getPreferences().getBoolean("page_thumbnails_migration_done", false));
		FileHelper.deleteDirectory(new File(FileHelper.getFullPath("content/1")), true);

		shop.findViewById(R.id.menu_help_button).performClick();
		Intent[] reader = new Intent[1];
		ShopRun.idleUntil("the reader", 20000, () -> (reader[0] = shadowOf(shop).getNextStartedActivity()) != null);
		assertEquals(MagazinReaderActivity.class.getName(), reader[0].getComponent().getClassName());
		assertEquals(2L, reader[0].getLongExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_ID, 0));
		assertEquals(FileHelper.getFullPath("content/2"), reader[0].getStringExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_URI));
		assertEquals(-1, FileHelper.exists(FileHelper.getFullPath("content/1")));
		assertEquals(-1, FileHelper.exists(FileHelper.getFullPath("content/1/generated/")));
	}

	@Test
	public void debugSettingsOverrideTheBrandingFlags() {
		PressMatrixApplication.setBrandingValue("test_profile", "true");
		ActivityController<TitleActivity> controller = ShopRun.startShop();
		TitleActivity shop = controller.get();
		assertEquals(View.VISIBLE, shop.findViewById(R.id.menu_debug_button).getVisibility());
		assertEquals(View.VISIBLE, shop.findViewById(R.id.menu_search_button).getVisibility());

		shop.findViewById(R.id.menu_debug_button).performClick();
		Intent intent = shadowOf(shop).getNextStartedActivity();
		DebugSettingsActivity debug = Robolectric.buildActivity(DebugSettingsActivity.class, intent).setup().get();
		CompoundButton search = debug.findViewById(R.id.debug_search);
		assertEquals(debug.getString(R.string.debug_search), search.getText().toString());
		assertFalse(search.isChecked());
		search.performClick();
		((CompoundButton) debug.findViewById(R.id.debug_reader_background_color)).performClick();
		assertTrue(PressMatrixApplication.getBooleanValue("disable_search"));
		assertEquals("#FF000000", PressMatrixApplication.getStringValue("color_reader_background"));

		// back in the shop the search entry is gone
		controller.pause().resume();
		assertEquals(View.GONE, shop.findViewById(R.id.menu_search_button).getVisibility());

		// switched off again, the branded value is back
		((CompoundButton) debug.findViewById(R.id.debug_reader_background_color)).performClick();
		assertEquals("#333333", PressMatrixApplication.getStringValue("color_reader_background"));
	}

	@Test
	public void menuButtonsStartTheirScreens() {
		TitleActivity shop = ShopRun.startShop().get();
		ShopRun.idleUntil("the migrations", 10000,
				() -> PressMatrixApplication.getPreferences().getBoolean("bookmarks_migration_done", false));

		shop.findViewById(R.id.menu_bookmarks_button).performClick();
		assertEquals("com.welderel.pressmatrix.android.reader.activity.BookmarksActivity",
				shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
		shop.findViewById(R.id.menu_settings_button).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
		shop.findViewById(R.id.menu_spi_button).performClick();
		assertEquals(SpecialSharingActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
	}

	static GridView grid(TitleActivity shop) {
		return shop.findViewById(R.id.title_grid_view);
	}

	static List<Long> editionIds(TitleActivity shop) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < ShopRun.gridCount(shop); i++) {
			ids.add(((Edition) grid(shop).getAdapter().getItem(i)).mId);
		}
		return ids;
	}

	static void chooseCategory(ListView categories, int position) {
		categories.performItemClick(null, position, position);
		ShopRun.idleUntil("the panel closed", 5000, () -> true);
	}

	/**
	 * Taps the grid cell and waits for the details dialog's buttons to leave the pending state.
	 */
	static EditionDetailsDialog openDetails(TitleActivity shop, int position) {
		grid(shop).performItemClick(null, position, position);
		EditionDetailsDialog[] dialog = new EditionDetailsDialog[1];
		ShopRun.idleUntil("the details", 10000, () -> {
			for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
				if (shown instanceof EditionDetailsDialog && shown.isShowing()) {
					dialog[0] = (EditionDetailsDialog) shown;
				}
			}
			return dialog[0] != null && dialog[0].getButtonState() != EditionDetailsDialog.STATE_PENDING_BUTTON;
		});
		return dialog[0];
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(android.app.Dialog parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static AlertDialog latestAlert() {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
	}

	static void clickAlert(int which) {
		Button button = latestAlert().getButton(which);
		button.performClick();
	}
}
