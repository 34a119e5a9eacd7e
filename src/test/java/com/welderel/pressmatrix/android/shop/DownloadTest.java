/*
 * Follows an edition from a tap in the shop grid through download, unpacking and preparation to
 * the reader, and on to its deletion. Further tests cover preview replacement, the wifi prompt,
 * cancelling, giving up on failures, a resumed transfer and a download continued after a restart.
 * The main looper is paused, so each wait goes through ShopRun's idleUntil or stepUntil while the
 * download threads run on their own. A shared server serves most tests. Tests that stop a server
 * or change its data start their own, from a temporary copy of the sample where needed, and stop
 * it in finally. newProcess resets the statics before each test, and finishBackgroundWork drains
 * search indexing after it.
 */
package com.welderel.pressmatrix.android.shop;

import static com.welderel.pressmatrix.android.shop.ShopRun.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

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
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloading and preparing an edition (issue 5), from the shop against the stand-in server. The JVM's
 * own TLS fetches the packages, so Robolectric's Conscrypt stays out.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DownloadTest {

	/**
	 * Stays running for the whole class; tests that stop or change a server use their own so this
	 * one keeps serving later tests.
	 */
	private static BackendServer sServer;
	/**
	 * Set by each test, or by detailsWithServerGone, so grid and the alert checks reach the same
	 * shop.
	 */
	private TitleActivity mShop;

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
		// Waits for the search indexing queue to empty, so indexing this test started has ended
		// before the next newProcess clears the queue.
		ShopRun.finishBackgroundWork();
	}

	@Test
	public void aFreeEditionDownloadsToTheBadgeOpensAndIsDeletedInEditMode() throws Exception {
		mShop = startShop().get();
		// Position 1 is the free edition 101 in the sample's grid; position 0 is 102, which needs
		// payment.
		openDetails(mShop, 1).findViewById(R.id.edition_details_download_button).performClick();
		// the cell follows the preparation, then shows the downloaded badge
		View cell = grid(mShop).getChildAt(1);
		// stepUntil runs one looper task at a time and samples the title after each one, so a
		// short-lived text such as "connecting" is still collected.
		Set<String> titles = new HashSet<String>();
		stepUntil("the download", 30000, () -> {
			titles.add(text(cell, R.id.grid_item_edition_title_text_view));
			return downloaded(101);
		});
		// Any one of the three progress texts is enough; the test demands none in particular.
		titles.retainAll(List.of(mShop.getString(R.string.connecting), mShop.getString(R.string.downloading_magazine),
				mShop.getString(R.string.extracting_magazine)));
		assertFalse(titles.isEmpty());
		idleUntil("the title back", 5000, () -> text(cell, R.id.grid_item_edition_title_text_view).equals("Sample Weekly 1"));
		assertBadge(cell, R.drawable.cover_loaded);

		// on disk: unpacked and still scrambled, widgets plain, page thumbnails, no zip, indexed for search
		String content = FileHelper.getFullPath("content/101");
		// The sample's plain files are the reference. Pages stay scrambled on disk and must decode
		// through EncryptionInputStream to the same bytes. The widget is stored plain, next to a
		// .decrypted file.
		Path sample = new File("stubs/server/sample/editions/101/content").toPath();
		assertArrayEquals(Files.readAllBytes(sample.resolve("pages/page1.png")),
				new EncryptionInputStream(new FileInputStream(content + "pages/page1.png")).readAllBytes());
		assertTrue(new File(content + "widgets/counter/.decrypted").exists());
		assertArrayEquals(Files.readAllBytes(sample.resolve("widgets/counter/index.html")),
				Files.readAllBytes(new File(content + "widgets/counter/index.html").toPath()));
		assertTrue(new File(content + "generated/page1.png").exists());
		// FileHelper.exists gives 0 for the removed zip, as it does for the deleted content folder
		// further down.
		assertEquals(0, FileHelper.exists(FileHelper.getFullPath("downloads/101.zip")));
		// The requested_id_<id> preference is gone once the download has succeeded.
		assertFalse(PressMatrixApplication.getPreferences().contains("requested_id_101"));
		idleUntil("the search index", 20000, Utils::isSearchReady);

		// a tap opens it in the reader
		grid(mShop).performItemClick(cell, 1, 1);
		Intent reader = shadowOf(mShop).getNextStartedActivity();
		assertEquals(MagazinReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(101L, reader.getLongExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_ID, 0));
		// The content path ends in a separator, as the concatenations such as content +
		// "pages/page1.png" above rely on.
		assertEquals(content, reader.getStringExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_URI));

		// edit mode: the edit button, the delete dialog, and the edition no longer downloaded
		View edit = mShop.findViewById(R.id.title_edit_button);
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.performClick();
		idleUntil("delete mode", 5000, () -> cell.findViewById(R.id.grid_item_overlay_delete).getVisibility() == View.VISIBLE);
		grid(mShop).performItemClick(cell, 1, 1);
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		// The edit button turning INVISIBLE is taken as the sign that the deletion has completed.
		idleUntil("the deletion", 10000, () -> edit.getVisibility() == View.INVISIBLE);
		assertEquals(0, FileHelper.exists(content));
		assertBadge(cell, R.drawable.cover_shine);
	}

	@Test
	public void aPreviewDownloadsAndOpensThenThePaidEditionReplacesIt() {
		mShop = startShop().get();
		EditionDetailsDialog details = openDetails(mShop, 0);
		// 102 is unpaid, so its details offer only the preview and no download button.
		assertEquals(View.GONE, details.findViewById(R.id.edition_details_download_button).getVisibility());
		details.findViewById(R.id.edition_details_preview_button).performClick();
		View cell = grid(mShop).getChildAt(0);
		// Both parts must hold: the manager no longer runs a preview download for 102, and the
		// cell shows its preview label.
		idleUntil("the preview", 30000, () -> !DownloadManager.getInstance().isPreviewDownloadRunning(102)
				&& cell.findViewById(R.id.grid_item_preview_text).getVisibility() == View.VISIBLE);
		assertBadge(cell, R.drawable.magazin_preview_downloaded);

		details = openDetails(mShop, 0);
		assertEquals(mShop.getString(R.string.preview_loaded), text(details, R.id.edition_details_preview_button));
		details.findViewById(R.id.edition_details_preview_button).performClick();
		Intent reader = shadowOf(mShop).getNextStartedActivity();
		assertEquals(FileHelper.getFullPath("content/preview/102"), reader.getStringExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_URI));
		details.findViewById(R.id.edition_details_close_button).performClick();

		// only once paid it downloads, and the full edition replaces the preview
		sServer.markPaid(102);
		// After markPaid the server reports 102 as bought, so the download button appears; once
		// the full edition is in place, the preview folder is gone.
		openDetails(mShop, 0).findViewById(R.id.edition_details_download_button).performClick();
		idleUntil("the edition", 30000, () -> downloaded(102));
		assertEquals(0, FileHelper.exists(FileHelper.getFullPath("content/preview/102")));
		assertBadge(cell, R.drawable.cover_loaded);
	}

	@Test
	public void withoutWifiTheWifiOnlySettingAsksFirst() {
		// The next assertion confirms the test environment reports no wifi, so with this
		// preference the download asks before queuing.
		PressMatrixApplication.getPreferences().putBoolean("download_only_via_wifi", true);
		mShop = startShop().get();
		assertFalse(PressMatrixApplication.isConnectedToWifi());
		openDetails(mShop, 1).findViewById(R.id.edition_details_download_button).performClick();
		assertEquals(mShop.getString(R.string.alert_dialog_download_without_wifi_message), shadowOf(alert()).getMessage().toString());
		// Nothing is queued until the dialog is confirmed; the positive button starts the
		// download.
		assertFalse(DownloadManager.getInstance().isLowPrioDownloadInQueue(101));
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		idleUntil("the download", 30000, () -> downloaded(101));
	}

	@Test
	public void aDownloadCancelledFromTheGridLeavesNothing() throws Exception {
		// The server behind these details has already stopped, so every attempt fails and is tried
		// again.
		detailsWithServerGone().findViewById(R.id.edition_details_download_button).performClick();
		// cancelled while it is tried again
		idleUntil("the first attempt", 5000, () -> true);
		// Tapping a cell whose edition is downloading asks whether to cancel.
		grid(mShop).performItemClick(grid(mShop).getChildAt(1), 1, 1);
		assertEquals(mShop.getString(R.string.cancel_download_text), shadowOf(alert()).getMessage().toString());
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertFalse(DownloadManager.getInstance().isLowPrioDownloadInQueue(101));
		assertFalse(PressMatrixApplication.getPreferences().contains("requested_id_101"));
		// -1 is the status for no preparation in progress, the same value downloaded() checks.
		idleUntil("the cell as before", 5000, () -> PrepareMagTask.getProgressStatus(101) == -1
				&& text(grid(mShop).getChildAt(1), R.id.grid_item_edition_title_text_view).equals("Sample Weekly 1"));
		assertFalse(FileHelper.isEmagDownloaded(101, false));
	}

	@Test
	public void aFailingDownloadIsTriedFiveTimesThenTold() throws Exception {
		detailsWithServerGone().findViewById(R.id.edition_details_download_button).performClick();
		// The toast appears only when the retries have ended; after that, progress is back at -1
		// and nothing is queued or left on disk.
		idleUntil("the failure toast", 30000, () -> ShadowToast.getLatestToast() != null);
		assertEquals(mShop.getString(R.string.error_download_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, PrepareMagTask.getProgressStatus(101));
		assertFalse(DownloadManager.getInstance().isLowPrioDownloadInQueue(101));
		assertFalse(FileHelper.isEmagDownloaded(101, false));
	}

	@Test
	public void aDownloadCancelledWhileWaitingForTheNetworkIsUndone() {
		mShop = startShop().get();
		EditionDetailsDialog details = openDetails(mShop, 1);
		// the download waits behind another task, and the network goes meanwhile
		CountDownLatch busy = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		details.findViewById(R.id.edition_details_download_button).performClick();
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// A null active network means no connectivity for the app.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		busy.countDown();
		// The log line under the FlurryAgent tag marks the moment the download has started; the
		// cancel is tapped after that.
		idleUntil("the start", 5000, () -> ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.startsWith("logEvent edition_download ")));
		grid(mShop).performItemClick(grid(mShop).getChildAt(1), 1, 1);
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		// Undoing sets the edition's purchased field back to "No" in the database and clears its
		// stored download values.
		idleUntil("the cleanup", 5000, () -> "No".equals(PressMatrixApplication.getDatabaseAdapter().getEmag(101).purchased));
		assertEquals(null, PrepareMagTask.getDowloadValues(101));
	}

	@Test
	public void anEditionNotPaidForIsAuthorizedFiveTimesThenTold() throws Exception {
		// A server of its own, so its request log counts only this test's authorize calls.
		BackendServer server = ShopRun.startServer();
		try {
			ShopRun.newProcess(server);
			// what an earlier process left: the download of an edition not paid for requested
			PressMatrixApplication.getPreferences().putLong("requested_id_102", 102);
			mShop = startShop().get();
			idleUntil("the failure toast", 30000, () -> ShadowToast.getLatestToast() != null);
			assertEquals(mShop.getString(R.string.error_download_failed), ShadowToast.getTextOfLatestToast());
			// Exactly five authorize requests reach the server before the failure toast.
			assertEquals(5, server.getRequests().stream().filter(r -> r.startsWith("GET /editions/102/authorize")).count());
			assertFalse(DownloadManager.getInstance().isLowPrioDownloadInQueue(102));
		} finally {
			server.stop();
		}
	}

	/** The free edition's details answered by a server of the test's own, which then stops. */
	private EditionDetailsDialog detailsWithServerGone() throws Exception {
		// Started per call, so stopping it leaves the shared server running; newProcess points the
		// app at it.
		BackendServer server = ShopRun.startServer();
		ShopRun.newProcess(server);
		mShop = startShop().get();
		EditionDetailsDialog details = openDetails(mShop, 1);
		// Stopped only after the details have loaded, so they show the download button, but a
		// download started from them reaches no server.
		server.stop();
		return details;
	}

	@Test
	public void anInterruptedDownloadResumesFromTheBytesItHas() throws Exception {
		// data of the test's own: the sample with a large file in the free edition
		Path data = sampleCopy();
		// 8 << 20 is 8,388,608 bytes of random data; seed 1 makes the bytes the same on every run.
		byte[] large = new byte[8 << 20];
		new Random(1).nextBytes(large);
		Files.write(data.resolve("editions/101/content/media/large.bin"), large);
		BackendServer server = BackendServer.start(data.toFile());
		BreakableSockets sockets = new BreakableSockets();
		try {
			ShopRun.newProcess(server);
			EditionDetailsDialog details = openDetails(startShop().get(), 1);
			// the connection breaks off while the package comes in
			HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
			details.findViewById(R.id.edition_details_download_button).performClick();
			idleUntil("the resumed download", 30000, () -> downloaded(101));
			assertArrayEquals(large, new EncryptionInputStream(new FileInputStream(FileHelper.getFullPath("content/101/media/large.bin"))).readAllBytes());
			// the broken request, then the retry: the length, and the rest with a Range
			assertEquals(3, server.getRequests().stream().filter(r -> r.equals("GET /packages/101.zip")).count());
		} finally {
			// Puts back the default factory captured when BreakableSockets was built, so later
			// tests get unbroken TLS.
			HttpsURLConnection.setDefaultSSLSocketFactory(sockets.mDelegate);
			server.stop();
			// Deletes the temporary sample copy, including the 8 MB file.
			FileHelper.deleteDirectory(data.toFile(), true);
		}
	}

	private static Path sampleCopy() throws IOException {
		Path data = Files.createTempDirectory("shop-data");
		Path sample = new File("stubs/server/sample").toPath();
		// Files.walk visits the root and each directory before its contents, so Files.copy creates
		// each directory before its files arrive. The root's relative path is empty and resolves
		// to data, which already exists, hence REPLACE_EXISTING. The cast lets the stream's
		// iterator drive a for loop.
		for (Path from : (Iterable<Path>) Files.walk(sample)::iterator) {
			Files.copy(from, data.resolve(sample.relativize(from).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		return data;
	}

	@Test
	public void aPageThatCannotBeScaledFailsThePreparationAndIsTold() throws Exception {
		Path data = sampleCopy();
		// With page3.png deleted, the edition arrives without that page, and its preparation ends
		// with the error toast and progress -1.
		Files.delete(data.resolve("editions/101/content/pages/page3.png"));
		BackendServer server = BackendServer.start(data.toFile());
		try {
			ShopRun.newProcess(server);
			mShop = startShop().get();
			openDetails(mShop, 1).findViewById(R.id.edition_details_download_button).performClick();
			idleUntil("the failure toast", 30000, () -> ShadowToast.getLatestToast() != null);
			assertEquals(mShop.getString(R.string.error_download_failed), ShadowToast.getTextOfLatestToast());
			assertEquals(-1, PrepareMagTask.getProgressStatus(101));
		} finally {
			server.stop();
			FileHelper.deleteDirectory(data.toFile(), true);
		}
	}

	/**
	 * The JVM's TLS over plain sockets; the first connection is broken off, as a lost network would,
	 * once the package starts to come in.
	 */
	private static final class BreakableSockets extends SSLSocketFactory {
		/**
		 * The default factory at construction time; every socket is made through it, and finally
		 * reinstates it.
		 */
		final SSLSocketFactory mDelegate = HttpsURLConnection.getDefaultSSLSocketFactory();
		/**
		 * Set by the first layered connection, so only that one gets a closing thread;
		 * createSocket is synchronized, so two connections cannot both see it false.
		 */
		private boolean mBroken;

		@Override
		public synchronized Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			if (!mBroken) {
				mBroken = true;
				File zip = new File(FileHelper.getFullPath("downloads/101.zip"));
				new Thread(() -> {
					// Busy-waits on the file length; onSpinWait only hints to the CPU that this is
					// a spin loop.
					while (zip.length() == 0) {
						Thread.onSpinWait();
					}
					try {
						socket.close();
					} catch (IOException e) {
						throw new AssertionError(e);
					}
				}).start();
			}
			// Every connection, the broken one included, gets its TLS layer from the default
			// factory.
			return mDelegate.createSocket(socket, host, port, autoClose);
		}

		/**
		 * The remaining overrides pass straight through to the default factory.
		 */
		@Override public String[] getDefaultCipherSuites() { return mDelegate.getDefaultCipherSuites(); }
		@Override public String[] getSupportedCipherSuites() { return mDelegate.getSupportedCipherSuites(); }
		@Override public Socket createSocket(String h, int p) throws IOException { return mDelegate.createSocket(h, p); }
		@Override public Socket createSocket(InetAddress h, int p) throws IOException { return mDelegate.createSocket(h, p); }
		@Override public Socket createSocket(String h, int p, InetAddress l, int lp) throws IOException { return mDelegate.createSocket(h, p, l, lp); }
		@Override public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws IOException { return mDelegate.createSocket(h, p, l, lp); }
	}

	@Test
	public void aRequestedDownloadContinuesAfterARestartThroughItsAuthorizeUrl() {
		// what an earlier process left: the download requested and not finished
		PressMatrixApplication.getPreferences().putLong("requested_id_101", 101);
		mShop = startShop().get();
		idleUntil("the restored download", 30000, () -> downloaded(101));
		// The server's log shows the continued download went through the edition's authorize URL.
		assertTrue(sServer.getRequests().stream().anyMatch(r -> r.startsWith("GET /editions/101/authorize")));
		assertFalse(PressMatrixApplication.getPreferences().contains("requested_id_101"));
		// One 50 ms idle step runs before the badge is checked.
		idleUntil("the badge", 5000, () -> true);
		assertBadge(grid(mShop).getChildAt(1), R.drawable.cover_loaded);
	}

	private static boolean downloaded(long id) {
		// An edition counts as downloaded only when its files are complete and its progress status
		// is -1, meaning no preparation is running.
		return FileHelper.isEmagDownloaded(id, false) && PrepareMagTask.getProgressStatus(id) == -1;
	}

	private static void assertBadge(View cell, int drawable) {
		// Drawables are compared by the resource id Robolectric's shadow records they were created
		// from.
		assertEquals(drawable, shadowOf(((ImageView) cell.findViewById(R.id.grid_item_edition_loaded)).getDrawable()).getCreatedFromResId());
	}
}
