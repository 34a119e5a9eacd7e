package com.welderel.pressmatrix.android.poi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.entity.ViewHotzone;
import com.welderel.pressmatrix.android.jsonentity.Edition;
import com.welderel.pressmatrix.android.reader.activity.MagazinReaderActivity;
import com.welderel.pressmatrix.android.reader.activity.PoiActivity;
import com.welderel.pressmatrix.android.reader.activity.PoiDetailActivity;
import com.welderel.pressmatrix.android.shop.ShopRun;
import com.welderel.pressmatrix.android.shop.activity.TitleActivity;
import com.welderel.pressmatrix.android.shop.view.EditionDetailsDialog;
import com.welderel.pressmatrix.android.task.PrepareMagTask;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.Utils;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.stub.server.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the start against the stand-in server: the profile brings the POI package, the sample edition
 * 101 is downloaded, and in the reader the POI button and the poi://1 hotzone on its third page lead
 * to the POI screens.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PoiReaderTest {

    /**
     * One server for the class, stopped after all tests.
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

    @Test
    public void readerPoiButtonOpensTheListAndAPoiHotzoneItsDetail() throws Exception {
        ShopRun.newProcess(sServer);
        Application app = RuntimeEnvironment.getApplication();
        // The maps shared library is registered before the shop starts, and the wait below then
        // expects POI to become activated within 20000 ms.
        shadowOf(app.getPackageManager()).addSystemSharedLibraryName(Constants.SHARED_MAPS_LIBRARY);
        TitleActivity shop = ShopRun.startShop().get();
        ShopRun.idleUntil("the POI package", 20000, () -> Utils.isPoiActivated(app, false));

        GridView grid = shop.findViewById(R.id.title_grid_view);
        int position = 0;
        // The loop has no bound, so edition 101 must be in the grid's adapter.
        while (((Edition) grid.getAdapter().getItem(position)).mId != 101) {
            position++;
        }
        // The first click on the cell opens the edition's details dialog, and the same click after
        // the download opens the reader.
        grid.performItemClick(null, position, position);
        // A one-element array lets the lambda below hand out the dialog it finds.
        EditionDetailsDialog[] details = new EditionDetailsDialog[1];
        // Scans every dialog shown for a showing EditionDetailsDialog and waits until its button
        // has left STATE_PENDING_BUTTON, so the download button can be clicked.
        ShopRun.idleUntil("the details", 10000, () -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown instanceof EditionDetailsDialog && shown.isShowing()) {
                    details[0] = (EditionDetailsDialog) shown;
                }
            }
            return details[0] != null && details[0].getButtonState() != EditionDetailsDialog.STATE_PENDING_BUTTON;
        });
        details[0].findViewById(R.id.edition_details_download_button).performClick();
        // Done when the edition's files are in place and PrepareMagTask reports progress -1 for
        // it.
        ShopRun.idleUntil("the edition", 30000,
                () -> FileHelper.isEmagDownloaded(101, false) && PrepareMagTask.getProgressStatus(101) == -1);
        grid.performItemClick(null, position, position);
        // The reader is not launched by the click, so it is built from the Intent the shop
        // recorded.
        Intent readerIntent = shadowOf(shop).getNextStartedActivity();
        MagazinReaderActivity reader = Robolectric.buildActivity(MagazinReaderActivity.class, readerIntent).setup().get();
        // Runs the work posted during setup before the toolbar is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        // the POI button of the toolbar shown
        View toolbar = reader.findViewById(R.id.activity_reader_toolbar_switcher_buttons);
        // Only one of two toolbar layouts is visible, and the POI button is looked up inside
        // whichever one is shown.
        if (toolbar.getVisibility() != View.VISIBLE) {
            toolbar = reader.findViewById(R.id.activity_reader_toolbar_buttons_area);
        }
        View poiButton = toolbar.findViewById(R.id.activity_reader_toolbar_poi_button);
        assertEquals(View.VISIBLE, poiButton.getVisibility());
        poiButton.performClick();
        Intent listIntent = shadowOf(reader).getNextStartedActivity();
        PoiActivity list = Robolectric.buildActivity(PoiActivity.class, listIntent).setup().get();
        // Five entries, the same count PoiScreensTest finds in the sample package.
        assertEquals(5, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());

        // the hotzone of page 3 whose content is poi://1, as the page overlay hands it on
        for (ViewHotzone hotzone : PressMatrixApplication.getDatabaseAdapter().getAllPageHotzones(3)) {
            // Every page 3 hotzone with that content is passed to the reader, and the started
            // Intent is read once after the loop.
            if ("poi://1".equals(hotzone.mContent)) {
                reader.onHotzoneClicked(hotzone);
            }
        }
        Intent detailIntent = shadowOf(reader).getNextStartedActivity();
        PoiDetailActivity detail = Robolectric.buildActivity(PoiDetailActivity.class, detailIntent).setup().get();
        assertEquals("Harbour Museum", ((TextView) detail.findViewById(R.id.poi_detail_name)).getText().toString());
    }
}
