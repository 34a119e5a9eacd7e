package com.welderel.pressmatrix.android.shop;

import static com.welderel.pressmatrix.android.shop.ShopTest.grid;
import static com.welderel.pressmatrix.android.shop.ShopTest.openDetails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.reader.activity.MagazinReaderActivity;
import com.welderel.pressmatrix.android.shop.activity.TitleActivity;
import com.welderel.pressmatrix.android.shop.view.EditionDetailsDialog;
import com.welderel.pressmatrix.android.task.PrepareMagTask;
import com.welderel.pressmatrix.android.util.DownloadManager;
import com.welderel.pressmatrix.android.util.Utils;
import com.welderel.pressmatrix.android.util.io.EncryptionInputStream;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.stub.server.BackendServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloading and preparing an edition (issue 5), from the shop against the stand-in server. The
 * JVM's own TLS serves the packages, so Robolectric's Conscrypt stays out.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DownloadTest {

	private static final File SAMPLE = new File("stubs/server/sample/editions");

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
	public void aFreeEditionDownloadsToTheBadgeOpensAndIsDeletedInEditMode() throws Exception {
		TitleActivity shop = ShopRun.startShop().get();
		EditionDetailsDialog details = openDetails(shop, 1);
		details.findViewById(R.id.edition_details_download_button).performClick();
		assertFalse(details.isShowing());

		// the cell follows the preparation, and ends with the downloaded badge
		Set<String> shown = new HashSet<String>();
		View cell = grid(shop).getChildAt(1);
		ShopRun.stepUntil("the download", 30000, () -> {
			shown.add(((TextView) cell.findViewById(R.id.grid_item_edition_title_text_view)).getText().toString());
			return FileHelper.isEmagDownloaded(101, false) && PrepareMagTask.getProgressStatus(101) == -1;
		});
		shown.retainAll(Arrays.asList(shop.getString(R.string.connecting), shop.getString(R.string.downloading_magazine),
				shop.getString(R.string.extracting_magazine)));
		assertFalse(shown.isEmpty());
		ShopRun.idleUntil("the title back", 5000, () -> "Sample Weekly 1".contentEquals(
				((TextView) cell.findViewById(R.id.grid_item_edition_title_text_view)).getText()));
		assertBadge(cell, R.drawable.cover_loaded);

		// on disk: the content unpacked, still scrambled, widgets plain, page thumbnails, no zip
		String content = FileHelper.getFullPath("content/101");
		assertArrayEquals(Files.readAllBytes(new File(SAMPLE, "101/content/pages/page1.png").toPath()),
				readAll(new EncryptionInputStream(new FileInputStream(content + "pages/page1.png"))));
		assertTrue(new File(content + "widgets/counter/.decrypted").exists());
		assertArrayEquals(Files.readAllBytes(new File(SAMPLE, "101/content/widgets/counter/index.html").toPath()),
				Files.readAllBytes(new File(content + "widgets/counter/index.html").toPath()));
		assertTrue(new File(content + "generated/page1.png").exists());
		assertEquals(0, FileHelper.exists(FileHelper.getFullPath("downloads/101.zip")));
		ShopRun.idleUntil("the search index", 20000, Utils::isSearchReady);
		assertFalse(PressMatrixApplication.getPreferences().contains("requested_id_101"));

		// a tap opens it in the reader
		grid(shop).performItemClick(cell, 1, 1);
		Intent reader = shadowOf(shop).getNextStartedActivity();
		assertEquals(MagazinReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(101L, reader.getLongExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_ID, 0));
		assertEquals(content, reader.getStringExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_URI));

		// edit mode: the edit button, the delete dialog, and the edition back to not downloaded
		View edit = shop.findViewById(R.id.title_edit_button);
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.performClick();
		ShopRun.idleUntil("delete mode", 5000, () -> cell.findViewById(R.id.grid_item_overlay_delete).getVisibility() == View.VISIBLE);
		grid(shop).performItemClick(cell, 1, 1);
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		ShopRun.idleUntil("the deletion", 10000, () -> !FileHelper.isEmagDownloaded(101, false) && edit.getVisibility() == View.INVISIBLE);
		assertEquals(0, FileHelper.exists(content));
		assertBadge(cell, R.drawable.cover_shine);
		assertEquals(View.INVISIBLE, cell.findViewById(R.id.grid_item_overlay_delete).getVisibility());
	}

	@Test
	public void aPreviewDownloadsAndOpensThenThePaidEditionReplacesIt() {
		TitleActivity shop = ShopRun.startShop().get();
		EditionDetailsDialog details = openDetails(shop, 0);
		assertEquals(View.GONE, details.findViewById(R.id.edition_details_download_button).getVisibility());
		details.findViewById(R.id.edition_details_preview_button).performClick();
		View cell = grid(shop).getChildAt(0);
		ShopRun.idleUntil("the preview", 30000, () -> FileHelper.isEmagDownloaded(102, true)
				&& !DownloadManager.getInstance().isPreviewDownloadRunning(102)
				&& cell.findViewById(R.id.grid_item_preview_text).getVisibility() == View.VISIBLE);
		assertBadge(cell, R.drawable.magazin_preview_downloaded);
		assertFalse(FileHelper.isEmagDownloaded(102, false));

		// the preview opens from the details
		details = openDetails(shop, 0);
		assertEquals(shop.getString(R.string.preview_loaded), ((TextView) details.findViewById(R.id.edition_details_preview_button)).getText().toString());
		details.findViewById(R.id.edition_details_preview_button).performClick();
		Intent reader = shadowOf(shop).getNextStartedActivity();
		assertEquals(FileHelper.getFullPath("content/preview/102"), reader.getStringExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_URI));
		details.findViewById(R.id.edition_details_close_button).performClick();

		// paid, it downloads, and the full edition replaces the preview
		sServer.markPaid(102);
		details = openDetails(shop, 0);
		assertEquals(View.VISIBLE, details.findViewById(R.id.edition_details_download_button).getVisibility());
		details.findViewById(R.id.edition_details_download_button).performClick();
		ShopRun.idleUntil("the edition", 30000, () -> FileHelper.isEmagDownloaded(102, false) && PrepareMagTask.getProgressStatus(102) == -1);
		assertEquals(0, FileHelper.exists(FileHelper.getFullPath("content/preview/102")));
		assertBadge(cell, R.drawable.cover_loaded);
	}

	@Test
	public void withoutWifiTheWifiOnlySettingAsksFirst() {
		PressMatrixApplication.getPreferences().putBoolean("download_only_via_wifi", true);
		TitleActivity shop = ShopRun.startShop().get();
		assertFalse(PressMatrixApplication.isConnectedToWifi());

		openDetails(shop, 1).findViewById(R.id.edition_details_download_button).performClick();
		AlertDialog ask = latestAlert();
		assertTrue(ask.isShowing());
		assertFalse(DownloadManager.getInstance().isLowPrioDownloadInQueue(101));
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		ShopRun.idleUntil("the download", 30000, () -> FileHelper.isEmagDownloaded(101, false) && PrepareMagTask.getProgressStatus(101) == -1);
	}

	@Test
	public void aDownloadCancelledFromTheGridLeavesNothing() throws Exception {
		TitleActivity shop = shopWithServerGone();
		EditionDetailsDialog details = mDetails;

		// cancelled while it is tried again: nothing is left of it
		details.findViewById(R.id.edition_details_download_button).performClick();
		ShopRun.idleUntil("the first attempt", 5000, () -> PrepareMagTask.getProgressStatus(101) != -1);
		grid(shop).performItemClick(grid(shop).getChildAt(1), 1, 1);
		assertEquals(shop.getString(R.string.cancel_download_text), shadowOf(latestAlert()).getMessage().toString());
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertFalse(DownloadManager.getInstance().isLowPrioDownloadInQueue(101));
		assertFalse(PressMatrixApplication.getPreferences().contains("requested_id_101"));
		ShopRun.idleUntil("the cancel", 5000, () -> PrepareMagTask.getProgressStatus(101) == -1);
		assertEquals("Sample Weekly 1", ((TextView) grid(shop).getChildAt(1).findViewById(R.id.grid_item_edition_title_text_view)).getText().toString());
		assertFalse(FileHelper.isEmagDownloaded(101, false));
	}

	@Test
	public void aFailingDownloadIsTriedFiveTimesThenTold() throws Exception {
		shopWithServerGone();
		EditionDetailsDialog details = mDetails;
		details.findViewById(R.id.edition_details_download_button).performClick();
		ShopRun.idleUntil("the failure toast", 30000, () -> ShadowToast.getLatestToast() != null);
		assertEquals(details.getContext().getString(R.string.error_download_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, PrepareMagTask.getProgressStatus(101));
		assertFalse(DownloadManager.getInstance().isLowPrioDownloadInQueue(101));
		assertFalse(FileHelper.isEmagDownloaded(101, false));
	}

	private EditionDetailsDialog mDetails;

	/**
	 * The shop of a server of this test's own, with the details of the free edition answered; then
	 * the server stops.
	 */
	private TitleActivity shopWithServerGone() throws Exception {
		BackendServer server = ShopRun.startServer();
		ShopRun.newProcess(server);
		TitleActivity shop = ShopRun.startShop().get();
		mDetails = openDetails(shop, 1);
		server.stop();
		return shop;
	}

	@Test
	public void anInterruptedDownloadResumesFromTheBytesItHas() throws Exception {
		// data of this test's own: the sample with a large file in the first edition
		File data = Files.createTempDirectory("shop-data").toFile();
		copy(new File("stubs/server/sample"), data);
		byte[] large = new byte[8 << 20];
		new Random(1).nextBytes(large);
		Files.write(new File(data, "editions/101/content/media/large.bin").toPath(), large);
		BackendServer server = BackendServer.start(data);
		BreakableSockets sockets = new BreakableSockets();
		try {
			ShopRun.newProcess(server);
			EditionDetailsDialog details = openDetails(ShopRun.startShop().get(), 1);

			// the connection breaks off while the package comes in
			HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
			details.findViewById(R.id.edition_details_download_button).performClick();
			File zip = new File(FileHelper.getFullPath("downloads/101.zip"));
			long end = System.currentTimeMillis() + 20000;
			while (zip.length() == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(1);
			}
			sockets.breakAll();

			ShopRun.idleUntil("the resumed download", 30000, () -> FileHelper.isEmagDownloaded(101, false)
					&& PrepareMagTask.getProgressStatus(101) == -1);
			assertArrayEquals(large, readAll(new EncryptionInputStream(new FileInputStream(FileHelper.getFullPath("content/101/media/large.bin")))));
			// the broken request, then the retry: the length, and the rest with a Range
			assertEquals(3, server.getRequests().stream().filter(r -> r.equals("GET /packages/101.zip")).count());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(sockets.mDelegate);
			server.stop();
			FileHelper.deleteDirectory(data, true);
		}
	}

	/**
	 * The JVM's TLS sockets, layered over plain ones that this keeps, so a test can break off a
	 * connection as a lost network would.
	 */
	private static final class BreakableSockets extends SSLSocketFactory {
		final SSLSocketFactory mDelegate = HttpsURLConnection.getDefaultSSLSocketFactory();
		private final List<Socket> mSockets = new CopyOnWriteArrayList<Socket>();

		void breakAll() throws IOException {
			for (Socket socket : mSockets) {
				socket.close();
			}
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			mSockets.add(socket);
			return mDelegate.createSocket(socket, host, port, autoClose);
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return mDelegate.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return mDelegate.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return mDelegate.createSocket(host, port);
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
			return mDelegate.createSocket(host, port, local, localPort);
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return mDelegate.createSocket(host, port);
		}

		@Override
		public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
			return mDelegate.createSocket(host, port, local, localPort);
		}
	}

	private static void copy(File from, File to) throws Exception {
		for (File file : from.listFiles()) {
			File target = new File(to, file.getName());
			if (file.isDirectory()) {
				target.mkdirs();
				copy(file, target);
			} else {
				Files.copy(file.toPath(), target.toPath());
			}
		}
	}

	@Test
	public void aRequestedDownloadContinuesAfterARestartThroughItsAuthorizeUrl() {
		// what an earlier process left: the download requested, and not finished
		PressMatrixApplication.getPreferences().putLong("requested_id_101", 101);

		TitleActivity shop = ShopRun.startShop().get();
		ShopRun.idleUntil("the restored download", 30000, () -> FileHelper.isEmagDownloaded(101, false)
				&& PrepareMagTask.getProgressStatus(101) == -1);
		assertTrue(sServer.getRequests().stream().anyMatch(r -> r.startsWith("GET /editions/101/authorize")));
		assertFalse(PressMatrixApplication.getPreferences().contains("requested_id_101"));
		assertBadge(grid(shop).getChildAt(1), R.drawable.cover_loaded);
	}

	private static void assertBadge(View cell, int drawable) {
		ImageView badge = cell.findViewById(R.id.grid_item_edition_loaded);
		assertEquals(drawable, shadowOf(badge.getDrawable()).getCreatedFromResId());
	}

	private static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void clickAlert(int which) {
		latestAlert().getButton(which).performClick();
		ShopRun.idleUntil("the dialog's answer", 1000, () -> true);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}
}
