/*
 * Checks the application's shared services under Robolectric: branding lookups and their
 * overrides, the preference store, the internal database's edition, advert and bookmark rows,
 * FileHelper's path building and deletion, and the byte scrambling that EncryptionHelper and
 * EncryptionInputStream share. Each test works on the one application instance Robolectric builds
 * from the manifest, so values written through the static accessors are read back through the same
 * statics. The scrambling test first shows that decryptByteArray undoes itself. It then writes a
 * scrambled file with FileHelper.copy and reads it back through the stream in uneven pieces.
 */
package com.welderel.pressmatrix.android.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.database.DatabaseAdapter;
import com.welderel.pressmatrix.android.database.entity.internal.Bookmark;
import com.welderel.pressmatrix.android.database.entity.internal.Emag;
import com.welderel.pressmatrix.android.util.FlurryHelper;
import com.welderel.pressmatrix.android.util.io.EncryptionHelper;
import com.welderel.pressmatrix.android.util.io.EncryptionInputStream;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class PressMatrixApplicationTest {

    /** The application as the manifest names it: branding, preferences and the internal database work. */
    @Test
    public void applicationServesBrandingPreferencesAndDatabase() {
        // The cast holds only because the manifest names PressMatrixApplication as the application
        // class, and getApplicationInstance must hand out that same object.
        PressMatrixApplication app = (PressMatrixApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, PressMatrixApplication.getApplicationInstance());

        assertEquals("http://127.0.0.1:8080/", PressMatrixApplication.getStringValue("server_address"));
        assertFalse(PressMatrixApplication.getBooleanValue("disable_sharing"));
        assertEquals(1, PressMatrixApplication.getIntegerValue("profile_id"));
        // A key the branding does not have gives null, not an exception.
        assertNull(PressMatrixApplication.getStringValue("no_such_key"));
        assertFalse(PressMatrixApplication.isTestProfile());
        // onCreate is called again on the same instance rather than in a new process, so this
        // shows only that onCreate does not reset overrides set through setBrandingValue.
        PressMatrixApplication.setBrandingValue("test_profile", "true");
        PressMatrixApplication.setBrandingValue("server_address", "http://localhost:1234/");
        app.onCreate(); // the overrides outlive a restart
        assertTrue(PressMatrixApplication.isTestProfile());
        assertEquals("http://localhost:1234/", PressMatrixApplication.getStringValue("server_address"));
        // The analytics parameters are collected after the overrides, so a wrong branding value
        // would show up in the bundle identifier.
        assertEquals("com.welderel.pressmatrix.android|1", FlurryHelper.collectParams().get(FlurryHelper.KEY_BUNDLE_IDENT));

        // Written and read through two separate getPreferences calls, so both calls must reach the
        // same store.
        PressMatrixApplication.getPreferences().putString("hash", "abc");
        assertEquals("abc", PressMatrixApplication.getPreferences().getString("hash"));

        DatabaseAdapter db = PressMatrixApplication.getDatabaseAdapter();
        Emag emag = new Emag();
        emag.original_id = 42;
        emag.titleName = "Spring";
        emag.releaseDate = "2024-03-01";
        emag.coverUrl = "http://localhost/42.png";
        emag.purchased = "No";
        db.upsertEmag(emag);
        emag.titleName = "Spring issue";
        // The second upsert with original_id 42 must leave getEmag returning the changed title.
        db.upsertEmag(emag);
        db.setEmagPurchased(42, true);
        db.setAdvert(42, true, "<p>ad</p>");
        Emag read = db.getEmag(42);
        assertEquals("Spring issue", read.titleName);
        // setEmagPurchased(42, true) stores the flag as the string "Yes", the same form as the
        // "No" set above.
        assertEquals("Yes", read.purchased);
        assertTrue(db.isAdvertEnabled(42));
        assertEquals("<p>ad</p>", db.getAdvertTemplate(42));
        // An original_id with no row gives null.
        assertNull(db.getEmag(43));

        Bookmark bookmark = new Bookmark();
        bookmark.emag_id = 42;
        bookmark.resource_id = 7;
        bookmark.page_id = 3;
        bookmark.resource_type = 1;
        bookmark.source_type = 1;
        bookmark.content_path = "images/7.jpg";
        db.insertBookmark(bookmark);
        // Bookmarks are looked up by the pair of emag id and resource id, so resource 8 in the
        // same edition counts as not bookmarked.
        assertTrue(db.isResourceBookmarked(42, 7));
        assertFalse(db.isResourceBookmarked(42, 8));
        db.deleteResourceBookmark(42, 7);
        assertFalse(db.isResourceBookmarked(42, 7));
    }

    @Test
    public void fileHelperPathsExistenceAndDeletion() throws Exception {
        // The four cases show how getFullPath works. An empty name gives the files root. A folder
        // name ends in exactly one slash whether or not it had one, and a name with an extension
        // gets none.
        String root = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + "/";
        assertEquals(root, FileHelper.getFullPath(""));
        assertEquals(root + "content/5/", FileHelper.getFullPath("content/5"));
        assertEquals(root + "content/5/", FileHelper.getFullPath("content/5/"));
        assertEquals(root + "downloads/5.png", FileHelper.getFullPath("downloads/5.png"));

        String folder = FileHelper.getFullPath("content/5");
        FileHelper.createDirectory(folder + "generated/");
        new FileOutputStream(folder + "emag.db").close();
        // exists answers -1 for a directory, 1 for a file and 0 when nothing is there.
        assertEquals(-1, FileHelper.exists(folder));
        assertEquals(1, FileHelper.exists(folder + "emag.db"));
        assertEquals(0, FileHelper.exists(folder + "missing.png"));
        // With only emag.db present the edition counts as downloaded when the flag is false but
        // not when it is true, so true asks for more than the database file.
        assertTrue(FileHelper.isEmagDownloaded(5, false));
        assertFalse(FileHelper.isEmagDownloaded(5, true));

        FileHelper.deleteDirectory(new File(folder), false); // empties, keeps the folder
        assertEquals(-1, FileHelper.exists(folder));
        // The emptied folder lists as an empty array, not null.
        assertEquals(0, FileHelper.getAllFiles(folder).length);
        File zip = new File(FileHelper.getFullPath("downloads/5.zip"));
        zip.getParentFile().mkdirs();
        new FileOutputStream(zip).close();
        FileHelper.deleteDirectory(zip, true); // a plain file goes too
        FileHelper.deleteDirectory(new File(folder), true);
        // After both deletions the zip and the folder are gone, so both calls report 0.
        assertEquals(0, FileHelper.exists(zip.getPath()));
        assertEquals(0, FileHelper.exists(folder));
    }

    /** Files written scrambled (FileHelper.copy, decryptByteArray) read back plain through EncryptionInputStream. */
    @Test
    public void scramblingRoundTripAtOddOffsets() throws Exception {
        byte[] plain = new byte[100];
        for (int i = 0; i < plain.length; i++) {
            // Byte i holds i*7+3 cut to a byte. For example, index 40 gives 283, which is stored
            // as 27.
            plain[i] = (byte) (i * 7 + 3);
        }
        // The bytes are changed, and applying the call twice restores them, so the same call both
        // scrambles and unscrambles.
        assertFalse(java.util.Arrays.equals(plain, EncryptionHelper.decryptByteArray(plain)));
        assertArrayEquals(plain, EncryptionHelper.decryptByteArray(EncryptionHelper.decryptByteArray(plain)));

        File file = new File(FileHelper.getFullPath("scrambled.bin"));
        // The true argument makes copy scramble the bytes on their way into the file.
        FileHelper.copy(new ByteArrayInputStream(plain), new FileOutputStream(file), true);
        InputStream in = new EncryptionInputStream(new FileInputStream(file));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // The reads come in uneven pieces: one byte, then up to 7 bytes into offset 3, then a skip
        // of 5, then the rest into offset 1. Each kind of call must therefore unscramble bytes by
        // their place in the file.
        read.write(in.read());
        byte[] buffer = new byte[20];
        // read may return fewer than 7 bytes, so only the n it reports are appended.
        int n = in.read(buffer, 3, 7);
        read.write(buffer, 3, n);
        assertEquals(5, in.skip(5));
        byte[] rest = new byte[200];
        // It asks for up to 199 bytes while only 100 - 1 - n - 5 remain, and n becomes the count
        // actually read.
        n = in.read(rest, 1, 200 - 1);
        in.close();
        byte[] got = read.toByteArray();
        assertEquals(plain[0], got[0]);
        for (int i = 1; i < got.length; i++) {
            assertEquals(plain[i], got[i]);
        }
        for (int i = 0; i < n; i++) {
            // rest continues after the read bytes and the 5 skipped ones. For example, with 8
            // bytes read first, rest[1] must equal plain[13].
            assertEquals(plain[got.length + 5 + i], rest[1 + i]);
        }
        // Read, skipped and remaining bytes together account for all 100 bytes written.
        assertEquals(plain.length, got.length + 5 + n);
    }
}
