/*
 * Drives the sharing dialog, SpecialSharingActivity, under Robolectric against one backend server
 * shared by the class, and checks the intent or post each share button produces. Before every
 * test, loadProfile resets the app's statics through ShopRun and waits until the profile download
 * has written the files later assertions read from disk. Most tests build the intent a calling
 * screen would send and pass it to open or share. share taps one button and returns the intent the
 * finishing dialog started. app supplies the app name that many expected texts embed.
 */
package com.welderel.pressmatrix.android.settings;

import static com.welderel.pressmatrix.android.shop.ShopRun.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.shop.ShopRun;
import com.welderel.pressmatrix.android.shop.activity.SpecialSharingActivity;
import com.welderel.pressmatrix.android.shop.activity.TitleActivity;
import com.welderel.pressmatrix.android.shop.activity.WebViewActivity;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.stub.server.BackendServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The sharing dialog against the stand-in server's profile: the share intents from the shop, the
 * reader and the detail screens, the Facebook post, the branding flags and the special interests.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	/**
	 * Started before the first test and stopped after the last; each test gets fresh statics
	 * through newProcess but the same server and sample data.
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

	/** The profile loads as the shop loads it: editions, covers, sharing templates, special interests. */
	@Before
	public void loadProfile() throws Exception {
		// Replaces the ParseProfileTask, DownloadManager and progress maps and points the branding
		// at this server; it must run before startDownload so the new task is the one started.
		ShopRun.newProcess(sServer);
		PressMatrixApplication.getParseProfileTask().startDownload();
		// Waits on the three files rather than on the task status, because the tests read the
		// cover path and the templates file directly; after 20000 ms of wall clock it fails naming
		// "the profile".
		idleUntil("the profile", 20000, () -> new File(FileHelper.getFullPath("special/2.png")).exists()
				&& new File(FileHelper.getFullPath("downloads/101.png")).exists()
				&& new File(FileHelper.getFullPath("sharing/sharing_templates.json")).exists());
	}

	@Test
	public void shareFromTheShopSharesTheApp() {
		TitleActivity shop = Robolectric.buildActivity(TitleActivity.class).setup().get();
		// The shop's menu button starts the sharing dialog; the intent taken from the shop's
		// shadow carries no edition id, so the dialog shares the app itself.
		shop.findViewById(R.id.menu_spi_button).performClick();
		Intent fromShop = shadowOf(shop).getNextStartedActivity();
		Intent all = share(R.id.share_button_all, fromShop);
		assertEquals(Intent.ACTION_CHOOSER, all.getAction());
		Intent send = all.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals("Recommended: " + app(), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Read Sample Weekly on your phone.", send.getStringExtra(Intent.EXTRA_TEXT));
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The image is written under sharing/ with the app name as its file name; the length check
		// shows bytes were written, not only a path named.
		assertEquals(FileHelper.getFullPath("sharing/" + app() + ".jpg"), image.getPath());
		assertTrue(new File(image.getPath()).length() > 0);

		// With a null intent the dialog opens without extras, the same app-level share as above;
		// mail carries styled text, so only its trimmed string form is compared.
		Intent mail = share(R.id.share_button_mail, null);
		assertEquals("message/*", mail.getType());
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT) instanceof Spanned);
		assertEquals("Read Sample Weekly on your phone.", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
		assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// The test ends only once the profile task reports FINISHED, so no profile work from it is
		// still running when the next test resets the statics.
		idleUntil("the shop's profile", 20000, () -> PressMatrixApplication.getParseProfileTask().getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void shareFromTheReaderSharesTheEditionAndItsCover() {
		// With an edition id the text names the edition, "Sample Weekly 1", instead of the app;
		// the cover path is one loadProfile waited for.
		Intent reader = new Intent().putExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID, 101L)
				.putExtra(SpecialSharingActivity.INTENT_KEY_IMAGE_PATH, FileHelper.getFullPath("downloads/101.png"));
		Intent send = share(R.id.share_button_all, reader).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I am reading Sample Weekly 1.", send.getStringExtra(Intent.EXTRA_TEXT));
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareFromADetailScreenNamesItsContent() {
		// Each pair is a content-type key and the phrase the server's templates put into the text;
		// every pair opens a fresh dialog, because share leaves the previous one finishing.
		String[][] types = { { "contenttype_text", "this article" }, { "contenttype_image", "this image" },
				{ "contenttype_widget", "this feature" }, { "contenttype_link", "this link" } };
		for (String[] type : types) {
			Intent detail = new Intent().putExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID, 101L)
					.putExtra(SpecialSharingActivity.INTENT_KEY_PAGE_INDEX, 2)
					.putExtra(SpecialSharingActivity.INTENT_KEY_CONTENT_TYPE, type[0])
					.putExtra(SpecialSharingActivity.INTENT_KEY_IMAGE_PATH, FileHelper.getFullPath("downloads/101.png"));
			Intent send = share(R.id.share_button_mail, detail);
			assertEquals("Found in Sample Weekly 1: " + type[1] + ".", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
		}
		// without the server's templates the app's own texts are used
		new File(FileHelper.getFullPath("sharing/sharing_templates.json")).delete();
		Intent detail = new Intent().putExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID, 101L)
				.putExtra(SpecialSharingActivity.INTENT_KEY_PAGE_INDEX, 2)
				.putExtra(SpecialSharingActivity.INTENT_KEY_CONTENT_TYPE, "contenttype_image");
		Intent send = share(R.id.share_button_all, detail).getParcelableExtra(Intent.EXTRA_INTENT);
		// Page index 2 appears as "page 3", so the extra counts from zero while the text counts
		// from one.
		assertEquals("Have a look at this image on page 3 of \"Sample Weekly 1\" in the " + app() + " app. Get it on Google Play.",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void facebookPostsTextCaptionAndImage() throws Exception {
		// Recorded posts are cleared first, so the wait for exactly one post below counts only
		// this test's post.
		Facebook.clearPosts();
		SpecialSharingActivity sharing = open(new Intent().putExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID, 101L));
		File image = new File(FileHelper.getFullPath("sharing/" + app() + ".jpg"));
		// The click waits until the image has bytes, because the post's picture is compared byte
		// for byte with this file.
		idleUntil("the shared image", 10000, () -> image.length() > 0);
		sharing.findViewById(R.id.share_button_facebook).performClick();
		idleUntil("the post", 10000, () -> Facebook.getPosts().size() == 1);

		Bundle post = Facebook.getPosts().get(0);
		assertEquals(PressMatrixApplication.getStringValue("facebook_app_id"), post.getString("app_id"));
		assertEquals("Reading Sample Weekly 1.", post.getString("message"));
		assertEquals("Shared from the " + app() + " app", post.getString("caption"));
		assertArrayEquals(Files.readAllBytes(image.toPath()), post.getByteArray("picture"));
	}

	@Test
	public void brandingFlagsHideTheSharingButtons() {
		// flags and buttons share indexes, and a flag set to true stays set for later iterations;
		// after iteration i the first i+1 buttons are GONE. For example, at i=1 "all" and mail are
		// hidden and facebook is still visible. Only at i=2, with all three hidden, does
		// sharing_frame disappear.
		String[] flags = { "disable_sharing_all", "disable_sharing_email", "disable_sharing_facebook" };
		int[] buttons = { R.id.share_button_all, R.id.share_button_mail, R.id.share_button_facebook };
		for (int i = 0; i < flags.length; i++) {
			PressMatrixApplication.setBrandingValue(flags[i], "true");
			SpecialSharingActivity sharing = open(null);
			for (int j = 0; j < buttons.length; j++) {
				assertEquals(flags[i] + " " + j, j <= i ? View.GONE : View.VISIBLE, sharing.findViewById(buttons[j]).getVisibility());
			}
			assertEquals(i == 2 ? View.GONE : View.VISIBLE, sharing.findViewById(R.id.sharing_frame).getVisibility());
		}
		// Resets the three flags, so only the master disable_sharing flag decides what is hidden
		// below, including the subtitle.
		for (String flag : flags) {
			PressMatrixApplication.setBrandingValue(flag, "false");
		}
		PressMatrixApplication.setBrandingValue("disable_sharing", "true");
		SpecialSharingActivity sharing = open(null);
		assertEquals(View.GONE, sharing.findViewById(R.id.sharing_frame).getVisibility());
		assertEquals(View.GONE, sharing.findViewById(R.id.sharing_subtitle).getVisibility());
	}

	@Test
	public void specialInterestsOpenInsideOrOutsideByTheirAction() {
		SpecialSharingActivity sharing = open(null);
		assertEquals("More from " + app(),
				((TextView) sharing.findViewById(R.id.special_interests_subtitle)).getText().toString());
		ListView list = sharing.findViewById(R.id.activity_specialinterests_list);
		ListAdapter adapter = list.getAdapter();
		// The sample profile has two special interests: index 0 opens in the app's WebViewActivity
		// and index 1 opens outside the app through ACTION_VIEW.
		assertEquals(2, adapter.getCount());
		View inside = adapter.getView(0, null, list);
		assertEquals("Our web site", ((TextView) inside.findViewById(R.id.activity_specialinterests_list_item_name)).getText().toString());
		assertNotNull(((android.widget.ImageView) inside.findViewById(R.id.activity_specialinterests_list_item_icon)).getDrawable());

		inside.performClick();
		Intent web = shadowOf(sharing).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://example.org/", web.getStringExtra("extra_webview_url"));
		assertTrue(web.getBooleanExtra("extra_opened_from_special_sharing", false));
		// Opening an interest finishes the dialog, so the second case needs a newly opened one.
		assertTrue(sharing.isFinishing());

		SpecialSharingActivity again = open(null);
		ListView againList = again.findViewById(R.id.activity_specialinterests_list);
		againList.getAdapter().getView(1, null, againList).performClick();
		Intent outside = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(Uri.parse("https://example.org/subscribe"), outside.getData());
	}

	/**
	 * Several expected subjects, captions and file names embed this resource string.
	 */
	private static String app() {
		return PressMatrixApplication.getApplicationInstance().getString(R.string.app_name);
	}

	/** Opens the sharing dialog with the intent a screen starts it with (the extras the callers put). */
	private static SpecialSharingActivity open(Intent intent) {
		// Null stands for a caller with no extras; setClass gives the intent the component
		// buildActivity starts, since the callers' intents name none.
		intent = intent == null ? new Intent() : intent;
		intent.setClass(PressMatrixApplication.getApplicationInstance(), SpecialSharingActivity.class);
		return Robolectric.buildActivity(SpecialSharingActivity.class, intent).setup().get();
	}

	/** Opens the sharing dialog, taps the button and returns the intent it started. */
	private static Intent share(int button, Intent intent) {
		Activity sharing = open(intent);
		sharing.findViewById(button).performClick();
		// Each button finishes the dialog after starting its intent; getNextStartedActivity then
		// returns that intent, or null if none was started.
		assertTrue(sharing.isFinishing());
		return shadowOf(sharing).getNextStartedActivity();
	}
}
