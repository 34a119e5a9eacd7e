/*
 * Checks under Robolectric that loading the shop's profile from a local BackendServer downloads
 * and unpacks the POI package, and that a failed download is recorded and then fetched again on
 * the next start. One server runs for the whole class. Before each test, a new process is set up
 * with ShopRun.newProcess and the maps shared library is registered on the shadow package manager.
 * Progress is read from the Poi row of the database, whose mStatus PreparePoiTask moves to
 * STATUS_PREPARED or STATUS_FAILED. assertPackageUnpacked polls that status before it looks at the
 * unpacked files and at the activation check.
 */
package com.welderel.pressmatrix.android.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.database.entity.internal.Poi;
import com.welderel.pressmatrix.android.shop.ShopRun;
import com.welderel.pressmatrix.android.task.PreparePoiTask;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.DownloadManager;
import com.welderel.pressmatrix.android.util.Utils;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.stub.server.BackendServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * The POI package comes with the profile from the stand-in server, on a device with the maps library.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PoiPackageTest {

    /**
     * Shared by every test and by each new process a test starts, and stopped only after the last
     * test.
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
    public void deviceWithMapsLibrary() throws Exception {
        // The second test calls newProcess again to act as the next app start against the same
        // server.
        ShopRun.newProcess(sServer);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addSystemSharedLibraryName(Constants.SHARED_MAPS_LIBRARY);
    }

    /**
     * Returns 0 while no Poi row has been stored yet, so a poll started early just keeps waiting.
     */
    private static int poiStatus() {
        Poi poi = PressMatrixApplication.getDatabaseAdapter().getPoi();
        return poi == null ? 0 : poi.mStatus;
    }

    private static void assertPackageUnpacked() {
        // Waits at most 20000 ms for the prepared status, and only then checks the unpacked
        // database, one sample picture and the activation flag.
        ShopRun.idleUntil("the POI package", 20000, () -> poiStatus() == PreparePoiTask.STATUS_PREPARED);
        // FileHelper.exists answers with an int, and 1 is what these checks expect for an existing
        // path.
        assertEquals(1, FileHelper.exists(FileHelper.getFullPath(Constants.POI_DATABASE)));
        assertEquals(1, FileHelper.exists(FileHelper.getFullPath(Constants.POI_FOLDER) + "pictures/old_town_cafe.png"));
        assertTrue(Utils.isPoiActivated(RuntimeEnvironment.getApplication(), false));
    }

    @Test
    public void packageIsDownloadedAndUnpackedAfterTheProfileLoads() {
        // POI must be off before the shop starts, so the true value checked later comes from this
        // run's download.
        assertFalse(Utils.isPoiActivated(RuntimeEnvironment.getApplication(), false));
        ShopRun.startShop();
        assertPackageUnpacked();
        assertTrue(PressMatrixApplication.getDatabaseAdapter().getPoi().mUri.endsWith("/poi.zip"));
    }

    @Test
    public void failedDownloadIsRecordedAndRetriedOnTheNextProfileLoad() throws Exception {
        // The profile is loaded once, so that the next start's load is answered 304 unless the failure drops its hash
        ShopRun.startShop();
        assertPackageUnpacked();

        // A package stored as newer than the server's, queued as the profile task does, whose download fails
        Poi stored = new Poi();
        stored.mUri = sServer.getHttpUrl() + "gone/poi.zip";
        // With the largest int as timestamp, no package the server announces is newer, so the
        // refetch on the next start cannot come from age.
        stored.mTimestamp = Integer.MAX_VALUE;
        PressMatrixApplication.getDatabaseAdapter().upsertPoi(stored);
        // The package is queued under id -1, and the wait below also needs that id gone from the
        // queue, so every retry is over before requests are counted.
        DownloadManager.getInstance().addLowPrioDownload(-1, new PreparePoiTask(stored.mUri, 0));
        ShopRun.idleUntil("the failed POI download", 20000, () -> poiStatus() == PreparePoiTask.STATUS_FAILED
                && !DownloadManager.getInstance().isLowPrioDownloadInQueue(-1));
        int attempts = 0;
        for (String request : sServer.getRequests()) {
            attempts += request.equals("GET /gone/poi.zip") ? 1 : 0;
        }
        // Three GET requests for the missing path are expected before the task records the
        // failure.
        assertEquals(3, attempts);

        // Only the failed status makes the next start's profile load fetch it again
        ShopRun.newProcess(sServer);
        ShopRun.startShop();
        assertPackageUnpacked();
    }
}
