/*
 * Exercises SettingsActivity against a BackendServer that ShopRun starts before each test,
 * pointing a fresh app process at it, and that tearDown stops. Tests fill fields and click views
 * through small helpers, then wait with ShopRun.idleUntil for a condition within a timeout, since
 * replies from the server arrive asynchronously. awaitToast clears recorded toasts first, so an
 * earlier toast with the same text cannot end the wait. Server state such as registered users and
 * redeemed vouchers is read back from mServer, and register() creates accounts by posting straight
 * to the server, the way another device would. Covered are registration, login, logout with its
 * file cleanup, vouchers, three stored switches and the registration a download asks for.
 */
package com.welderel.pressmatrix.android.settings;

import static com.welderel.pressmatrix.android.shop.ShopRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.shop.ShopRun;
import com.welderel.pressmatrix.android.shop.activity.SettingsActivity;
import com.welderel.pressmatrix.android.shop.activity.TitleActivity;
import com.welderel.pressmatrix.android.shop.view.EditionDetailsDialog;
import com.welderel.pressmatrix.android.task.PrepareMagTask;
import com.welderel.pressmatrix.android.util.LoginHelper;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.stub.server.BackendServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen against the stand-in server: registration, login, logout, vouchers, the three
 * switches and the registration asked for by a download.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private BackendServer mServer;

	@Before
	public void setUp() throws Exception {
		// The server has to be running before newProcess connects the app to it.
		mServer = ShopRun.startServer();
		ShopRun.newProcess(mServer);
	}

	@After
	public void tearDown() {
		// Stops the server so the next test can start its own.
		mServer.stop();
	}

	@Test
	public void registerChecksTheConfirmationAndRefusesATakenAddress() {
		SettingsActivity settings = open(false);
		fill(settings, R.id.activity_settings_register_mailaddress, "ann@example.org");
		fill(settings, R.id.activity_settings_register_password, "secret1");
		fill(settings, R.id.activity_settings_register_password_confirm, "secret2");
		click(settings, R.id.activity_settings_register_button);
		// Mismatched passwords end in the failure toast, and the next check shows no account was
		// created.
		awaitToast(R.string.toast_register_failed);
		assertFalse(mServer.getRegisteredUsers().contains("ann@example.org"));

		fill(settings, R.id.activity_settings_register_password_confirm, "secret1");
		click(settings, R.id.activity_settings_register_button);
		// Waits up to 20000 ms for the logout part, which appears only after the server accepts
		// the registration.
		idleUntil("the logout part", 20000, () -> visible(settings, R.id.activity_settings_logout_container));
		assertEquals(text(R.string.toast_register_success), ShadowToast.getTextOfLatestToast());
		assertEquals("ann@example.org", name(settings));
		assertTrue(mServer.getRegisteredUsers().contains("ann@example.org"));
		// A registered user logs in with the "normal" login type.
		assertEquals("normal", LoginHelper.getInstance().getLoginType());

		SettingsActivity again = open(false);
		fill(again, R.id.activity_settings_register_mailaddress, "ann@example.org");
		fill(again, R.id.activity_settings_register_password, "other");
		fill(again, R.id.activity_settings_register_password_confirm, "other");
		click(again, R.id.activity_settings_register_button);
		// The address is already registered, so a second registration fails even with matching
		// passwords.
		awaitToast(R.string.toast_register_failed);
	}

	@Test
	public void loginShowsTheLogoutPartAlsoWhenReopened() throws IOException {
		// The account exists on the server before the app has seen it.
		register("bob@example.org", "pw-bob");
		SettingsActivity settings = open(false);
		login(settings, "bob@example.org", "wrong");
		awaitToast(R.string.toast_login_failed);
		// A failed login leaves the screen in its logged-out state.
		assertFalse(visible(settings, R.id.activity_settings_logout_container));

		login(settings, "bob@example.org", "pw-bob");
		idleUntil("the logout part", 20000, () -> visible(settings, R.id.activity_settings_logout_container));
		assertEquals(text(R.string.toast_login_success), ShadowToast.getTextOfLatestToast());
		assertFalse(visible(settings, R.id.activity_settings_login_container));
		assertEquals("bob@example.org", name(settings));

		// A new activity still shows the logged-in state, so the login outlives the screen that
		// made it.
		SettingsActivity reopened = open(false);
		assertTrue(visible(reopened, R.id.activity_settings_logout_container));
		assertEquals("bob@example.org", name(reopened));
	}

	@Test
	public void logoutGoesBackToTheTemporaryUserAndKeepsOnlyTheHelpEditions() throws Exception {
		// Started first so its edition list can be checked after logout.
		TitleActivity shop = ShopRun.startShop().get();
		register("cid@example.org", "pw-cid");
		SettingsActivity settings = open(false);
		login(settings, "cid@example.org", "pw-cid");
		idleUntil("the login", 20000, () -> visible(settings, R.id.activity_settings_logout_container));
		// Fake downloads: after logout editions 1 and 2 must still be present and 101 must be
		// gone.
		for (String edition : new String[] { "1", "2", "101" }) {
			new File(FileHelper.getFullPath("content/" + edition)).mkdirs();
			new File(FileHelper.getFullPath("content/" + edition) + "emag.db").createNewFile();
		}

		click(settings, R.id.activity_settings_logout_button);
		// Logout hands the app back to a temporary user, whose login type is "temp".
		idleUntil("the temporary user", 20000, () -> "temp".equals(LoginHelper.getInstance().getLoginType()));
		assertTrue(visible(settings, R.id.activity_settings_login_container));
		assertFalse(visible(settings, R.id.activity_settings_logout_container));
		// The server gains an automatically created default user.
		assertTrue(mServer.getRegisteredUsers().stream().anyMatch(u -> u.endsWith(".android_default@pressmatrix.de")));
		assertFalse(new File(FileHelper.getFullPath("content/101")).exists());
		assertTrue(FileHelper.isEmagDownloaded(1, false));
		assertTrue(FileHelper.isEmagDownloaded(2, false));
		// the profile, unchanged on the server, is loaded in full again: the shop lists its editions
		idleUntil("the shop's editions again", 20000, () -> PressMatrixApplication.getDatabaseAdapter().getEmag(101) != null
				&& ShopRun.editionIds(shop).contains(101L));
	}

	@Test
	public void voucherRedeemsAListedCodeOnce() throws IOException {
		register("dan@example.org", "pw-dan");
		SettingsActivity settings = open(false);
		login(settings, "dan@example.org", "pw-dan");
		idleUntil("the login", 20000, () -> visible(settings, R.id.activity_settings_logout_container));

		String redeemed = settings.getString(R.string.toast_voucher_success_postfix, "Voucher WELCOME");
		String failed = settings.getString(R.string.toast_voucher_error_postfix, "Voucher WELCOME");
		// The same code twice: the first attempt redeems it, the second gets the error toast built
		// from the same "Voucher WELCOME" text.
		for (String expected : new String[] { redeemed, failed }) {
			fill(settings, R.id.activity_settings_voucher_code, "WELCOME");
			click(settings, R.id.activity_settings_voucher_button);
			idleUntil(expected, 20000, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
		}
		fill(settings, R.id.activity_settings_voucher_code, "NO-SUCH-CODE");
		click(settings, R.id.activity_settings_voucher_button);
		String unknown = settings.getString(R.string.toast_voucher_error_postfix, "Voucher NO-SUCH-CODE");
		idleUntil(unknown, 20000, () -> unknown.equals(ShadowToast.getTextOfLatestToast()));
		// Only the first attempt reached a redemption; the unknown code adds none.
		assertEquals(1, mServer.getRedeemedVouchers().size());

		PressMatrixApplication.setBrandingValue("disable_voucher", "true");
		// Branding is read when the screen is built, so a newly opened screen hides the voucher
		// part.
		assertFalse(visible(open(false), R.id.activity_settings_voucher_container));
	}

	@Test
	public void theThreeSwitchesAreStored() {
		SettingsActivity settings = open(false);
		int[] switches = { R.id.toggle_menu_title_button, R.id.toggle_download_only_via_wifi, R.id.toggle_hotzone_highlighting };
		for (int id : switches) {
			// Each click turns its switch on, since all three keys read false by default.
			click(settings, id);
		}
		for (String key : new String[] { "hide_tab_bar_titles", "download_only_via_wifi", "disable_hotzones_button" }) {
			assertTrue(key, PressMatrixApplication.getPreferences().getBoolean(key, false));
		}
		// A new screen reads the stored values back into its checkboxes.
		SettingsActivity reopened = open(false);
		for (int id : switches) {
			assertTrue(((CheckBox) reopened.findViewById(id)).isChecked());
		}
		// the shop's tab bar shows its buttons without titles
		TitleActivity shop = Robolectric.buildActivity(TitleActivity.class).setup().get();
		// With hide_tab_bar_titles stored, the bookmarks button shows no title.
		assertEquals("", ((TextView) shop.findViewById(R.id.menu_bookmarks_button)).getText().toString());
		// The test does not end until the shop's profile task has finished.
		idleUntil("the profile", 20000, () -> PressMatrixApplication.getParseProfileTask().getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void registeringToDownloadReturnsToTheDetailsOfTheShop() throws IOException {
		// Makes downloads ask for a registered user.
		PressMatrixApplication.setBrandingValue("user_registration_required", "true");
		register("eve@example.org", "pw-eve");
		TitleActivity shop = ShopRun.startShop().get();
		((GridView) shop.findViewById(R.id.title_grid_view)).performItemClick(null, 1, 1);
		EditionDetailsDialog details = (EditionDetailsDialog) ShadowDialog.getLatestDialog();
		idleUntil("the details", 10000, () -> details.getButtonState() == EditionDetailsDialog.STATE_DOWNLOAD_BUTTON);
		details.findViewById(R.id.edition_details_download_button).performClick();

		// Instead of downloading, the app asks the user to register.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.register_needed_text_to_download), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request;
		do {
			// Plain startActivity calls are recorded with request code -1; the loop skips them
			// until it finds the one started for a result.
			request = shadowOf(shop).getNextStartedActivityForResult();
		} while (request.requestCode == -1);
		assertEquals(804, request.requestCode);
		// The settings screen is built from the very intent the shop started.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
		login(settings, "eve@example.org", "pw-eve");
		// A successful login closes the settings screen by itself.
		idleUntil("the settings to close", 20000, settings::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

		// Delivering the result to the shop moves the details dialog to its pending state until
		// the profile is reloaded.
		shadowOf(shop).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals(EditionDetailsDialog.STATE_PENDING_BUTTON, details.getButtonState());
		idleUntil("the download button", 20000, () -> details.getButtonState() == EditionDetailsDialog.STATE_DOWNLOAD_BUTTON);
		details.findViewById(R.id.edition_details_download_button).performClick();
		// The download is done when edition 101 is on disk and its progress reads -1.
		idleUntil("the download", 30000, () -> FileHelper.isEmagDownloaded(101, false) && PrepareMagTask.getProgressStatus(101) == -1);
	}

	/**
	 * Adds INTENT_KEY_INSTANT_RESPONSE only when asked; setup() takes the activity through create,
	 * start and resume.
	 */
	private SettingsActivity open(boolean instantResponse) {
		Intent intent = new Intent(PressMatrixApplication.getApplicationInstance(), SettingsActivity.class);
		if (instantResponse) {
			intent.putExtra(SettingsActivity.INTENT_KEY_INSTANT_RESPONSE, true);
		}
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/** Registers a user on the server the way another device would. */
	private void register(String mail, String password) throws IOException {
		// Posts JSON to mobile/auth with profile_id 1; %2$s fills the password and its
		// confirmation from the same argument.
		HttpURLConnection post = (HttpURLConnection) new URL(mServer.getHttpUrl() + "mobile/auth").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(String.format("{\"mobile_user\":{\"profile_id\":\"1\",\"email\":\"%s\","
				+ "\"password\":\"%2$s\",\"password_confirmation\":\"%2$s\"}}", mail, password).getBytes("UTF-8"));
		// Any status other than 200 fails the test here instead of in a later step.
		assertEquals(200, post.getResponseCode());
	}

	private static void login(Activity activity, String mail, String password) {
		fill(activity, R.id.activity_settings_login_mailaddress, mail);
		fill(activity, R.id.activity_settings_login_password, password);
		click(activity, R.id.activity_settings_login_button);
	}

	private static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
	 */
	private static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String name(Activity activity) {
		// The logged-in name shown in the logout part.
		return ((TextView) activity.findViewById(R.id.activity_settings_logout_logged_in_name)).getText().toString();
	}

	private static String text(int id) {
		return PressMatrixApplication.getApplicationInstance().getString(id);
	}

	private static void awaitToast(int id) {
		// Clears recorded toasts so only a toast shown after this call can satisfy the wait.
		ShadowToast.reset();
		idleUntil(text(id), 20000, () -> text(id).equals(ShadowToast.getTextOfLatestToast()));
	}
}
