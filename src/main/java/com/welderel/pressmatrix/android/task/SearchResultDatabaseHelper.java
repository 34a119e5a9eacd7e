package com.welderel.pressmatrix.android.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;
import android.util.Log;

import com.welderel.pressmatrix.android.database.MagazinDatabaseManager;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.io.EncryptionHelper;
import com.welderel.pressmatrix.android.util.search.SearchResult;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The search index: one row per html resource of a downloaded edition, holding the resource's
 * plain text together with what a hit needs to open it (page, root folder, content).
 */
public class SearchResultDatabaseHelper extends SQLiteOpenHelper {

	private static final String LOG_TAG = SearchResultDatabaseHelper.class.getSimpleName();

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "search_result.db";
	private static final String TABLE = "search_result";

	/** Characters of text shown before the hit, at most. */
	private static final int SNIPPET_LEAD = 40;
	/** Characters of a whole snippet, at most (before the ellipses). */
	private static final int SNIPPET_LENGTH = 160;
	private static final String ELLIPSIS = "...";

	public SearchResultDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "emag_id INTEGER NOT NULL, "
				+ "resource_id INTEGER, "
				+ "source_id INTEGER, "
				+ "page_id INTEGER, "
				+ "page_number INTEGER, "
				+ "page_path TEXT, "
				+ "root_folder TEXT, "
				+ "content TEXT, "
				+ "text TEXT, "
				+ "text_lower TEXT)");
		db.execSQL("CREATE INDEX " + TABLE + "_emag_id ON " + TABLE + " (emag_id)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * Indexes the html resources of the edition in emagRootPath (which ends with "/"), replacing
	 * rows the edition had before. Source 1 resources are read from their scrambled files, source 4
	 * ones are inline; other sources are skipped. All rows are written in one transaction, which is
	 * rolled back when the indexing thread gets interrupted (SearchIndexingTask.cancel(true)).
	 */
	public void createAndInsertSearchResultInDb(long emagId, String emagRootPath) {
		SQLiteDatabase emagDb;
		try {
			emagDb = SQLiteDatabase.openDatabase(emagRootPath + "emag.db", null, SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
			Log.e(LOG_TAG, "::createAndInsertSearchResultInDb:: no edition database in " + emagRootPath, e);
			return;
		}

		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = MagazinDatabaseManager.getAllHtmlResources(emagDb);
		db.beginTransaction();
		try {
			db.delete(TABLE, "emag_id = ?", new String[] { String.valueOf(emagId) });
			boolean interrupted = false;
			while (cursor != null && cursor.moveToNext()) {
				if (Thread.currentThread().isInterrupted()) {
					interrupted = true;
					break;
				}
				String content = cursor.getString(cursor.getColumnIndex("content"));
				int sourceId = cursor.getInt(cursor.getColumnIndex("source_id"));
				String html = null;
				if (sourceId == Constants.SOURCE_TYPE_LOCAL) {
					html = EncryptionHelper.getDecryptedFileContent(emagRootPath + content);
				} else if (sourceId == Constants.SOURCE_TYPE_INLINE) {
					html = content;
				}
				if (html == null) {
					continue;
				}
				String text = getPlainText(html);
				long pageId = cursor.getLong(cursor.getColumnIndex("page_id"));

				ContentValues values = new ContentValues();
				values.put("emag_id", emagId);
				values.put("resource_id", cursor.getLong(cursor.getColumnIndex("resource_id")));
				values.put("source_id", sourceId);
				values.put("page_id", pageId);
				values.put("page_number", MagazinDatabaseManager.getPageIndex(emagDb, pageId));
				values.put("page_path", cursor.getString(cursor.getColumnIndex("page_path")));
				values.put("root_folder", emagRootPath);
				values.put("content", content);
				values.put("text", text);
				values.put("text_lower", text.toLowerCase());
				db.insert(TABLE, null, values);
			}
			if (!interrupted) {
				db.setTransactionSuccessful();
			}
		} finally {
			db.endTransaction();
			if (cursor != null) {
				cursor.close();
			}
			emagDb.close();
			close();
		}
	}

	/**
	 * Tags, scripts and styles dropped, entities decoded, white space collapsed.
	 */
	private static String getPlainText(String html) {
		String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", " ");
		text = Html.fromHtml(text).toString();
		return text.replace('\uFFFC', ' ').replace('\u00A0', ' ').replaceAll("\\s+", " ").trim();
	}

	public void deleteRowsOfEmag(long emagId) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE, "emag_id = ?", new String[] { String.valueOf(emagId) });
		close();
	}

	/**
	 * One result per resource whose text holds the query, ignoring case, ordered by page. The
	 * phrase is the trimmed query in lower case; an empty phrase finds nothing.
	 */
	public Collection<SearchResult> searchInEmag(String query, long emagId) {
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		String phrase = query.trim().toLowerCase();
		if (phrase.length() == 0) {
			return results;
		}

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT resource_id, source_id, page_id, page_number, page_path, root_folder, content, text "
				+ "FROM " + TABLE + " WHERE emag_id = ? AND instr(text_lower, ?) > 0 ORDER BY page_number, resource_id",
				new String[] { String.valueOf(emagId), phrase });
		try {
			while (cursor.moveToNext()) {
				String text = cursor.getString(cursor.getColumnIndex("text"));
				results.add(new SearchResult(emagId,
						cursor.getLong(cursor.getColumnIndex("resource_id")),
						cursor.getInt(cursor.getColumnIndex("source_id")),
						cursor.getString(cursor.getColumnIndex("page_path")),
						cursor.getInt(cursor.getColumnIndex("page_number")),
						cursor.getString(cursor.getColumnIndex("root_folder")),
						getSnippet(text, text.toLowerCase().indexOf(phrase), phrase.length()),
						phrase,
						cursor.getString(cursor.getColumnIndex("content")),
						cursor.getLong(cursor.getColumnIndex("page_id"))));
			}
		} finally {
			cursor.close();
			close();
		}
		return results;
	}

	/**
	 * The text around the hit: at most SNIPPET_LEAD characters before it and SNIPPET_LENGTH in all,
	 * cut at word boundaries, with an ellipsis where text was cut off.
	 */
	private static String getSnippet(String text, int hit, int length) {
		int start = Math.max(0, hit - SNIPPET_LEAD);
		int end = Math.min(text.length(), Math.max(start + SNIPPET_LENGTH, hit + length));
		if (start > 0) {
			int space = text.indexOf(' ', start - 1);
			if (space >= 0 && space < hit) {
				start = space + 1;
			}
		}
		if (end < text.length()) {
			int space = text.lastIndexOf(' ', end);
			if (space >= hit + length) {
				end = space;
			}
		}
		return (start > 0 ? ELLIPSIS : "") + text.substring(start, end) + (end < text.length() ? ELLIPSIS : "");
	}
}
