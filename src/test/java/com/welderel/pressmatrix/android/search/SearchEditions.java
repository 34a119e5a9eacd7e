/*
 * Builds downloaded-edition fixtures on disk and in the app's database for the search tests. make
 * creates content/<id>/ with an emag.db holding page_view, resource_view and hotzone_view rows,
 * writes one scrambled thumbnail per new page under both pages/ and generated/, writes source-1
 * resources as scrambled html files and keeps other sources inline, then upserts an Emag row for
 * the edition. makeBoth calls make for ALPS and CITY with fixed text that the tests query and
 * assert on.
 */
package com.welderel.pressmatrix.android.search;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.database.entity.internal.Emag;
import com.welderel.pressmatrix.android.util.io.EncryptionHelper;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloaded editions made for the tests: content/<id>/ with emag.db, scrambled html files and
 * scrambled page thumbnails under generated/, plus the edition's row in the internal database.
 */
final class SearchEditions {

	/**
	 * Edition ids; each also names the content/<id>/ folder and becomes the Emag original_id.
	 */
	static final long ALPS = 101;
	static final long CITY = 102;

	private SearchEditions() {
	}

	/** Two editions that both mention "Alpine"; only the first one mentions "summit", twice "lakes". */
	static void makeBoth() throws IOException {
		// Pages 11 and 12 get page_index 1 and 2; resource 1001 (source 1) is written to
		// html/r1001.html, while 1002 (source 4) keeps its markup in the content column.
		make(ALPS, "Alps Weekly", new Object[][] {
				// resource id, page id, source, content
				{ 1001L, 11L, 1, "<html><head><style>p{color:red}</style></head><body><h1>Alpine lakes</h1>"
						+ "<p>Swimming in ALPINE lakes &amp; rivers.</p><script>var alpine = 1;</script></body></html>" },
				{ 1002L, 12L, 4, "<p>A hike to the summit above the lakes.</p>" } });
		// One page, one file-based resource: CITY matches "Alpine" but neither "lakes" nor
		// "summit".
		make(CITY, "City Life", new Object[][] { { 2001L, 21L, 1, "<p>Alpine air in the city.</p>" } });
	}

	/**
	 * Page ids are numbered from the first one given; page_index follows that order (1-based).
	 */
	static String make(long id, String title, Object[][] resources) throws IOException {
		// The path ends with "/", so root + "html" gives content/<id>/html.
		String root = FileHelper.getFullPath("content/" + id + "/");
		new File(root + "html").mkdirs();
		new File(root + "generated").mkdirs();
		// The CREATE TABLE statements below have no IF NOT EXISTS, so make expects no emag.db for
		// this id yet.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(root + "emag.db", null);
		db.execSQL("CREATE TABLE page_view (id INTEGER, path TEXT, page_index INTEGER, resource_id INTEGER)");
		db.execSQL("CREATE TABLE resource_view (id INTEGER, content TEXT, type_id INTEGER, source_id INTEGER, page_id INTEGER,"
				+ " x INTEGER, y INTEGER, width INTEGER, height INTEGER, name TEXT, description TEXT)");
		db.execSQL("CREATE TABLE hotzone_view (id INTEGER, page_id INTEGER, resource_id INTEGER, x INTEGER, y INTEGER,"
				+ " width INTEGER, height INTEGER)");
		// A page row is added only when the page id differs from the previous resource's, so
		// resources of one page must be adjacent; {1L, 1L} then {2L, 1L} yields a single page with
		// page_index 1.
		int pageIndex = 0;
		long lastPage = -1;
		for (Object[] r : resources) {
			long pageId = (Long) r[1];
			if (pageId != lastPage) {
				lastPage = pageId;
				pageIndex++;
				// The resource_id column of every page row is 0; the path is relative to root,
				// e.g. pages/p11.jpg.
				db.execSQL("INSERT INTO page_view VALUES (?, ?, ?, 0)", new Object[] { pageId, "pages/p" + pageId + ".jpg", pageIndex });
				new File(root + "pages").mkdirs();
				writeScrambled(root + "pages/p" + pageId + ".jpg", thumbnail());
				// The same blank thumbnail bytes go to both folders.
				writeScrambled(root + "generated/p" + pageId + ".jpg", thumbnail());
			}
			String content = (String) r[3];
			// Source 1 means the markup lives in a file and the content column holds its relative
			// path; any other source stores the markup itself.
			if ((Integer) r[2] == 1) {
				String path = "html/r" + r[0] + ".html";
				writeScrambled(root + path, content.getBytes("UTF-8"));
				content = path;
			}
			// Every resource gets type_id 2 and the fixed rectangle 0, 0, 10, 10.
			db.execSQL("INSERT INTO resource_view VALUES (?, ?, 2, ?, ?, 0, 0, 10, 10, '', '')", new Object[] { r[0], content, r[2], pageId });
			// One hotzone per resource, reusing the resource id as the hotzone id.
			db.execSQL("INSERT INTO hotzone_view VALUES (?, ?, ?, 0, 0, 10, 10)", new Object[] { r[0], pageId, r[0] });
		}
		db.close();

		Emag emag = new Emag();
		emag.original_id = id;
		emag.titleName = title;
		emag.coverUrl = "";
		// Gives each edition a distinct value, e.g. 1700000101 for ALPS.
		emag.releaseDate = String.valueOf(1700000000 + id);
		emag.version = "1";
		emag.purchased = "Yes";
		emag.isFromProfileUrl = true;
		// Registers the edition in the internal database so screens that list stored editions can
		// find it.
		PressMatrixApplication.getDatabaseAdapter().upsertEmag(emag);
		return root;
	}

	private static byte[] thumbnail() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 30 x 40 ARGB bitmap with untouched pixels, compressed to PNG at quality 100.
		Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static void writeScrambled(String path, byte[] plain) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		// The bytes are passed through EncryptionHelper.decryptByteArray before writing, which
		// gives the scrambled form the class comment describes.
		out.write(EncryptionHelper.decryptByteArray(plain));
		out.close();
	}
}
