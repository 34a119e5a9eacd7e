/*
 * Builds a sample edition on disk and in the app database for reader tests, plus the intent that
 * opens it. make creates the edition's folders and an emag.db with page, resource and hotzone
 * tables. It writes five solid-colour page images and their thumbnails through EncryptionHelper,
 * then upserts the Emag row. root and intent derive the same folder path from the id and preview
 * flag, so make must run for that pair before the reader is started with intent.
 */
package com.welderel.pressmatrix.android.reader;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.database.entity.internal.Emag;
import com.welderel.pressmatrix.android.reader.activity.MagazinReaderActivity;
import com.welderel.pressmatrix.android.util.io.EncryptionHelper;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A prepared edition as a download leaves it: content/[preview/]id/ with emag.db, scrambled page
 * images, scrambled thumbnails in generated/, and the edition's row in the internal database.
 * Five pages of 400 x 600 (ids 101-105); page 102 carries a hotzone of every type.
 */
final class ReaderEdition {

    static final long ID = 42;
    static final int PAGES = 5;

    /** resource id, type, source, content, x, y, width, height of the hotzones on page 102 */
    static final Object[][] HOTZONES = {
        { 1, 1, 3, "", 10, 10, 100, 80 },                         // image, clipping
        { 2, 1, 1, "images/photo.jpg", 120, 10, 100, 80 },        // image, local gallery
        { 3, 1, 2, "http://example.org/photo.jpg", 230, 10, 100, 80 }, // image, remote
        { 4, 2, 4, "<p>Article</p>", 10, 100, 100, 80 },           // html, inline
        { 5, 4, 1, "media/clip.mp4", 120, 100, 100, 80 },          // video
        { 6, 8, 2, "http://example.org/talk.mp3", 230, 100, 100, 80 }, // audio
        { 7, 5, 1, "widgets/quiz/index.html", 10, 190, 100, 80 },  // widget
        { 8, 6, 1, "101", 120, 190, 100, 80 },                     // link to the first page
        { 9, 7, 1, "http://example.org/", 230, 190, 100, 80 },     // url, internal browser
        { 10, 7, 2, "http://example.org/out", 10, 280, 100, 80 },  // url, external browser
        { 11, 7, 2, "mailto:desk@example.org", 120, 280, 100, 80 }, // e-mail
        { 12, 7, 1, "poi://7", 230, 280, 100, 80 },                // point of interest
        { 13, 6, 1, "104", 10, 370, 100, 80 },                     // link to the fourth page
    };

    private ReaderEdition() {}

    /**
     * The preview flag adds a preview/ level, so id 42 gives content/preview/42 instead of
     * content/42, resolved through FileHelper.getFullPath. Callers append folder and file names
     * straight onto the result.
     */
    static String root(long id, boolean preview) {
        return FileHelper.getFullPath("content/" + (preview ? "preview/" : "") + id);
    }

    static String make(long id, boolean preview) throws IOException {
        final String root = root(id, preview);
        // The mkdirs results are not checked, so a failure only shows later, when the database or
        // image files are opened.
        new File(root + "pages").mkdirs();
        new File(root + "generated").mkdirs();

        // The schema uses plain CREATE TABLE, so make expects an emag.db that does not yet hold
        // these tables. A second call for the same id and flag fails at the first execSQL.
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(root + "emag.db", null);
        db.execSQL("CREATE TABLE page_view (id INTEGER, path TEXT, page_index INTEGER, resource_id INTEGER)");
        db.execSQL("CREATE TABLE resource_view (id INTEGER, content TEXT, type_id INTEGER, source_id INTEGER, page_id INTEGER,"
                + " x INTEGER, y INTEGER, width INTEGER, height INTEGER, name TEXT, description TEXT)");
        db.execSQL("CREATE TABLE hotzone_view (id INTEGER, page_id INTEGER, resource_id INTEGER, x INTEGER, y INTEGER,"
                + " width INTEGER, height INTEGER)");
        // Page i gets id 100 + i, page_index i and a path from pages/p1.jpg to pages/p5.jpg. Its
        // colour shifts with i: i = 1 gives rgb(40, 200, 215) and i = 5 gives rgb(200, 200, 55).
        for (int i = 1; i <= PAGES; i++) {
            db.execSQL("INSERT INTO page_view VALUES (?, ?, ?, 0)", new Object[] { 100 + i, "pages/p" + i + ".jpg", i });
            final byte[] page = jpeg(400, 600, Color.rgb(40 * i, 200, 255 - 40 * i));
            write(root + "pages/p" + i + ".jpg", page);
            // The thumbnail keeps the page's file name and colour but is 60 x 90 and sits in
            // generated/.
            write(root + "generated/p" + i + ".jpg", jpeg(60, 90, Color.rgb(40 * i, 200, 255 - 40 * i)));
        }
        for (Object[] h : HOTZONES) {
            db.execSQL("INSERT INTO resource_view VALUES (?, ?, ?, ?, 102, ?, ?, ?, ?, 'name', 'description')",
                    new Object[] { h[0], h[3], h[1], h[2], h[4], h[5], h[6], h[7] });
            db.execSQL("INSERT INTO hotzone_view VALUES (?, 102, ?, ?, ?, ?, ?)",
                    new Object[] { 200 + (Integer) h[0], h[0], h[4], h[5], h[6], h[7] });
        }
        db.close();

        // Every field except id, title and purchase state is set to an empty string before the
        // upsert. purchased is "Yes" for a full edition and "No" for a preview.
        final Emag emag = new Emag();
        emag.original_id = id;
        emag.titleName = "Sample " + id;
        emag.purchased = preview ? "No" : "Yes";
        emag.purchase_url = emag.coverUrl = emag.price_currency = emag.previewUri = emag.contentHtml = "";
        emag.releaseDate = emag.version = emag.authorizeUrl = emag.emagToken = emag.advert_template = "";
        PressMatrixApplication.getDatabaseAdapter().upsertEmag(emag);
        return root;
    }

    /** The intent the shop opens an edition with */
    static Intent intent(long id, boolean preview) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), MagazinReaderActivity.class);
        // The edition opens as a fresh open, not a reopen, with the same folder path that make
        // returns.
        intent.putExtra(MagazinReaderActivity.INTENT_KEY_REOPEN, false);
        intent.putExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_URI, root(id, preview));
        intent.putExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_ID, id);
        return intent;
    }

    /**
     * Fills an ARGB_8888 bitmap with one colour and encodes it as JPEG at quality 80.
     */
    private static byte[] jpeg(int width, int height, int color) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** Scrambled, as the server delivers an edition's files */
    private static void write(String path, byte[] plain) throws IOException {
        final FileOutputStream out = new FileOutputStream(path);
        // The file holds what decryptByteArray returns for the plain JPEG bytes, not the JPEG
        // itself.
        out.write(EncryptionHelper.decryptByteArray(plain));
        out.close();
    }
}
