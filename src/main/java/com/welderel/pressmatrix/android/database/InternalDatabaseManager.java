/*
 * Keeps the app's own SQLite database of locally known eMags, their bookmarks, categories, a
 * single point-of-interest row and special-interest items, and keeps its schema current through
 * SQLiteOpenHelper's create and upgrade callbacks. Nearly every other method is static, takes an
 * already opened SQLiteDatabase, and turns entity objects into ContentValues or bound SQL and
 * cursors back into entity objects. onCreate inserts a placeholder eMag whose original_id is 1,
 * and the list queries filter that id out. Bookmark thumbnails and eMag content live on disk under
 * paths built by FileHelper, so the delete and migration methods remove files as well as rows.
 * migrateBookmarks also reads each downloaded eMag's own database through the application's
 * database adapter.
 */
package com.welderel.pressmatrix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.database.entity.ViewImage;
import com.welderel.pressmatrix.android.database.entity.internal.Bookmark;
import com.welderel.pressmatrix.android.database.entity.internal.Category;
import com.welderel.pressmatrix.android.database.entity.internal.Emag;
import com.welderel.pressmatrix.android.database.entity.internal.Poi;
import com.welderel.pressmatrix.android.database.entity.internal.SpecialInterests;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InternalDatabaseManager extends SQLiteOpenHelper {
	/** signifies our log messages */
	private static final String LOG_TAG = "InternalDatabaseManager";

	/**
	 * File name passed to SQLiteOpenHelper; the database is created on first open and upgraded
	 * when DATABASE_VERSION is higher than the version stored in the file.
	 */
	private static final String DATABASE_NAME = "pressmatrix_internal.db";

	// Version 12: Add is_advert_enabled and advert_template columns to emag
	// Version 13: Add file_size to emag table
	private static final int DATABASE_VERSION = 13;

	/**
	 * Uses the fixed name and DATABASE_VERSION, so opening through this instance runs onCreate on
	 * a fresh install or onUpgrade when the stored version is older.
	 */
	public InternalDatabaseManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/** Constructor with a custom database path and version */
	public InternalDatabaseManager(Context context, String databaseName,
			int databaseVersion) {
		// Name and version are passed straight through; onUpgrade is only reached when
		// databaseVersion is higher than the version already stored in that file.
		super(context, databaseName, null, databaseVersion);
	}

	/**
	 * Builds the emag CREATE statement column by column, then inserts the placeholder row. Any
	 * column added here must also get an ALTER step in onUpgrade and a DATABASE_VERSION bump, or
	 * upgraded installs and fresh installs end up with different tables.
	 */
	private void createEmagTable(SQLiteDatabase db) {
		StringBuilder emagTableSQL = new StringBuilder(1000);
		emagTableSQL.append("CREATE TABLE IF NOT EXISTS \"")
					.append("emag")
					.append("\" (")
					.append("id")
					.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

		emagTableSQL.append("original_id")
					.append(" INTEGER NOT NULL, ");

		emagTableSQL.append("uri")
					.append(" VARCHAR(255), ");

		emagTableSQL.append("preview_uri")
					.append(" VARCHAR(255), ");

		emagTableSQL.append("emag_root")
					.append(" VARCHAR(255), ");

		emagTableSQL.append("title_name")
					.append(" VARCHAR(255) NOT NULL, ");

		emagTableSQL.append("issue_name")
					.append(" VARCHAR(255) NOT NULL, ");

		emagTableSQL.append("publisher_name")
					.append(" VARCHAR(255) NOT NULL, ");

		emagTableSQL.append("release_date")
					.append(" DATE NOT NULL, ");

		emagTableSQL.append("cover_url")
					.append(" VARCHAR(255) NOT NULL, ");

		emagTableSQL.append("content_html")
					.append(" VARCHAR(255), ");

		emagTableSQL.append("preview_html")
					.append(" VARCHAR(255), ");

		emagTableSQL.append("last_opened_page_number")
					.append(" INTEGER, ");

		emagTableSQL.append("price_value")
					.append(" VARCHAR(16), ");

		emagTableSQL.append("price_currency")
					.append(" VARCHAR(5), ");

		// Despite the numeric default, setBooleanValue stores "Yes" or "No" here, and
		// getPurchasedEmags matches the exact text "Yes".
		emagTableSQL.append("purchased")
					.append(" VARCHAR(10) DEFAULT 0 NOT NULL, ");

		emagTableSQL.append("purchase_url")
					.append(" VARCHAR(255), ");

		emagTableSQL.append("category_id")
					.append(" INTEGER, ");

		emagTableSQL.append("version")
					.append(" VARCHAR(8), ");

		emagTableSQL.append("authorize_url")
					.append(" VARCHAR(255), ");

		emagTableSQL.append("token")
					.append(" VARCHAR(255), ");

		emagTableSQL.append("archived")
					.append(" INTEGER(1) DEFAULT 0 NOT NULL, ");

		emagTableSQL.append("is_from_profile_url")
					.append(" INTEGER(1) DEFAULT 0 NOT NULL, ");

		emagTableSQL.append("is_from_archive_url")
					.append(" INTEGER(1) DEFAULT 0 NOT NULL, ");

		emagTableSQL.append("is_advert_enabled")
					.append(" INTEGER(1) DEFAULT 0 NOT NULL, ");

		emagTableSQL.append("advert_template")
					.append(" VARCHAR(255), ");

		// Fresh installs get file_size as NOT NULL with no default, while upgraded installs get it
		// with DEFAULT 0, so every insert must supply a value.
		emagTableSQL.append("file_size")
					.append(" INTEGER NOT NULL");
		
		emagTableSQL.append(");");

		// IF NOT EXISTS makes the CREATE a no-op when the table is already there, but the
		// placeholder insert below still runs each time this method is called.
		db.execSQL(emagTableSQL.toString());

		// Insert default emag row with original id 1
		Emag emag = new Emag();
		// original_id 1 marks the placeholder row that getAllEmags, getAllEmagsByCategory,
		// getPurchasedEmags and getArchivedEmags exclude with original_id != 1.
		emag.original_id = 1;
		emag.previewUri = "";
		emag.titleName = "";
		// Seconds since the epoch as text, which fills the NOT NULL release_date column.
		emag.releaseDate = String.valueOf(System.currentTimeMillis() / 1000);
		emag.coverUrl = "";
		emag.contentHtml = "";             //$NON-NLS-1$
		emag.lastOpenedPageNumber = 0;
		emag.price_value = 0;
		emag.price_currency = "EUR"; //$NON-NLS-1$
		// Stored as "Yes" like a purchased issue; the original_id filter is what keeps it out of
		// getPurchasedEmags.
		emag.purchased = "Yes";      //$NON-NLS-1$
		emag.purchase_url = "";      //$NON-NLS-1$
		emag.category_id = 0;
		emag.version = "1.0";        //$NON-NLS-1$
		emag.authorizeUrl = "";              //$NON-NLS-1$
		emag.emagToken = "";                 //$NON-NLS-1$
		emag.isFromProfileUrl = false;
		emag.isFromArchiveUrl = false;
		emag.isAdvertEnabled = false;
		emag.advert_template = "";           //$NON-NLS-1$
		// Given explicitly because file_size is NOT NULL without a default in the schema built
		// above.
		emag.fileSize = 1884696L;

		// Runs on the same handle inside onCreate, because the helper's getWritableDatabase is not
		// usable from within its own onCreate. Failures are logged inside insertEmag and do not
		// stop table creation.
		insertEmag(db, emag);
	}

	/**
	 * Fresh-install layout of the bookmark table, already holding page_id, timestamp and
	 * thumbnail, which upgraded databases only get through steps 8 to 10 of onUpgrade.
	 */
	private void createBookmarkTable(SQLiteDatabase db) {
		StringBuilder bookmarkTableSQL = new StringBuilder(1000);

		bookmarkTableSQL.append("CREATE TABLE IF NOT EXISTS \"").append("bookmark").append("\" (")
				.append("id")
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

		bookmarkTableSQL.append("emag_id")
				.append(" INTEGER NOT NULL, ");

		bookmarkTableSQL.append("timestamp")
				.append(" INTEGER, ");

		bookmarkTableSQL.append("page_id")
				.append(" INTEGER, ");

		// page_number and ref_html are NOT NULL, which is why insertBookmark and updateBookmark
		// fill them with -1 and "".
		bookmarkTableSQL.append("page_number")
				.append(" INTEGER NOT NULL, ");

		bookmarkTableSQL.append("article_id")
				.append(" INTEGER, ");

		bookmarkTableSQL.append("resource_id")
				.append(" INTEGER, ");

		bookmarkTableSQL.append("resource_type")
				.append(" INTEGER, ");

		bookmarkTableSQL.append("source_type")
				.append(" INTEGER, ");

		bookmarkTableSQL.append("content_path")
				.append(" VARCHAR(255), ");

		bookmarkTableSQL.append("ref_html")
				.append(" VARCHAR(255) NOT NULL, ");

		bookmarkTableSQL.append("thumbnail")
				.append(" VARCHAR(255)");

		bookmarkTableSQL.append(");");

		db.execSQL(bookmarkTableSQL.toString());
	}

	/**
	 * Holds one point-of-interest row in practice: upsertPoi updates the existing row when any
	 * exists and inserts only when the table is empty.
	 */
	private void createPoiTable(SQLiteDatabase db) {
		StringBuilder poiTableSQL = new StringBuilder(1000);

		poiTableSQL.append("CREATE TABLE IF NOT EXISTS \"").append("poi").append("\" (")
				.append("id")
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

		poiTableSQL.append("uri")
				.append(" VARCHAR(255), ");

		poiTableSQL.append("timestamp")
				.append(" INTEGER, ");

		poiTableSQL.append("status")
				.append(" INTEGER ");

		poiTableSQL.append(");");

		db.execSQL(poiTableSQL.toString());
	}

	/**
	 * Its id is the caller's category id, passed explicitly by insertCategory, rather than a
	 * locally generated key.
	 */
	private void createCategoryTable(SQLiteDatabase db) {
		StringBuilder categoryTableSQL = new StringBuilder(1000);

		categoryTableSQL.append("CREATE TABLE IF NOT EXISTS \"")
						.append("category")
						.append("\" (")
				 	 	.append("id")
				 	 	.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

		categoryTableSQL.append("name")
				 	 	.append(" VARCHAR(255) NOT NULL, ");

		categoryTableSQL.append("cover_url")
				 	 	.append(" VARCHAR(255) NOT NULL, ");

		categoryTableSQL.append("weight")
				 	 	.append(" INTEGER ");

		categoryTableSQL.append(");");

		db.execSQL(categoryTableSQL.toString());
	}

	/**
	 * internal_id is the local autoincrement key; the separate id column holds the item's own id
	 * and is the one upsertSpecialInterests matches on.
	 */
	private void createSpecialInterestsTable(SQLiteDatabase db) {
		StringBuilder specialinterestsSQL = new StringBuilder();

		specialinterestsSQL.append("CREATE TABLE IF NOT EXISTS \"").append("specialinterests").append("\" (")
				.append("internal_id")
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

		specialinterestsSQL.append("id").append(" INTEGER NOT NULL, ");

		specialinterestsSQL.append("name")
				.append(" VARCHAR(255) NOT NULL, ");

		specialinterestsSQL.append("icon_uri")
				.append(" VARCHAR(255) NOT NULL, ");

		specialinterestsSQL.append("action").append(" INTEGER NOT NULL, ");

		specialinterestsSQL.append("uri")
				.append(" VARCHAR(255) NOT NULL ");

		specialinterestsSQL.append(");");

		db.execSQL(specialinterestsSQL.toString());
	}

	@Override
    public void onCreate(final SQLiteDatabase db) {
		// Builds the newest schema directly, so no onUpgrade step runs on a fresh install; the
		// emag table is created first so its placeholder row is inserted right away.
		createEmagTable(db);
		createBookmarkTable(db);
		createCategoryTable(db);
		createPoiTable(db);
		createSpecialInterestsTable(db);
	}

	@Override
    public void onOpen(final SQLiteDatabase db) {
		super.onOpen(db);

	}

	// Database version history
	// 1: Initial version
	// 2: Added "purchased" and "purchase_url" columns to emag table
	// 3: Added category table, added "category_id" to emag table
	// 4: Added "version" column to emag table
	// 5: Add POI table
	// 6: add weight column to category table
	// 7: add specialinterests table
	// 8: add thumbnail column in bookmark table
	// 9: rebuild bookmark table with id as primary key
	// 10: add page_id, timestamp to bookmark table
	// 11: Add authorize_url, token, archived, is_from_profile_url and is_from_archive_url columns to emag table
	// 12: Add is_advert_enabled and advert_template columns to emag table
	// 13: Add file_size column to emag table
	@Override
    public void onUpgrade(final SQLiteDatabase db,
                          int oldVersion,
                          final int newVersion) {
		// Steps run in ascending order and each one bumps oldVersion, so one call can chain
		// several. Example: oldVersion 8 runs the steps for 9, 10, 11, 12 and 13 in that order,
		// while oldVersion 12 runs only the file_size step.
		Log.w(LOG_TAG, "Upgrading database from version " + oldVersion //$NON-NLS-1$
				+ " to " + newVersion + "!"); //$NON-NLS-1$ //$NON-NLS-2$

		// Purchase functionality
		if (oldVersion < 2) {
			Log.w(LOG_TAG, "Upgrading from " + oldVersion); //$NON-NLS-1$
			db.execSQL("ALTER TABLE emag ADD COLUMN purchased VARCHAR(10)"); //$NON-NLS-1$
			db.execSQL("ALTER TABLE emag ADD COLUMN purchase_url VARCHAR(255)"); //$NON-NLS-1$
			// Advancing oldVersion after each block is what lets the following "< n" checks fire
			// in sequence instead of only the first matching one.
			oldVersion += 1;
		}

		// Add category table
		if (oldVersion < 3) {
			Log.w(LOG_TAG, "Upgrading from " + oldVersion); //$NON-NLS-1$
			db.execSQL("ALTER TABLE emag ADD COLUMN category_id INTEGER"); //$NON-NLS-1$
			// The table is created with IF NOT EXISTS and already contains weight, so the later
			// weight ALTER at step 6 only applies to tables that came from an older schema.
			createCategoryTable(db);
			oldVersion += 1;
		}

		// Add eMag version
		if (oldVersion < 4) {
			Log.w(LOG_TAG, "Upgrading from " + oldVersion); //$NON-NLS-1$
			// Existing rows get version '0.9' from the column default, while the placeholder row
			// on fresh installs is written with "1.0".
			db.execSQL("ALTER TABLE emag ADD COLUMN version VARCHAR(8) DEFAULT '0.9'"); //$NON-NLS-1$
			oldVersion += 1;
		}

		// Add POI table
		if (oldVersion < 5) {
			Log.w(LOG_TAG, "Upgrading from " + oldVersion); //$NON-NLS-1$
			createPoiTable(db);
			oldVersion += 1;
		}

		// Add weight to category table
		if (oldVersion < 6) {
			Log.w(LOG_TAG, "Upgrading from " + oldVersion); //$NON-NLS-1$
			db.execSQL("ALTER TABLE category ADD COLUMN weight INTEGER DEFAULT 0"); //$NON-NLS-1$
			oldVersion += 1;
		}

		if (oldVersion < 7) {
			Log.w(LOG_TAG, "Upgrading from " + oldVersion); //$NON-NLS-1$
			createSpecialInterestsTable(db);
			oldVersion += 1;
		}
		if (oldVersion < 8) {
			Log.w(LOG_TAG, "Upgrading from " + oldVersion); //$NON-NLS-1$
			db.execSQL("ALTER TABLE bookmark ADD COLUMN thumbnail VARCHAR(255)"); //$NON-NLS-1$
			oldVersion += 1;
		}
		if (oldVersion < 9) {
			Log.w(LOG_TAG, "Upgrading from " + oldVersion); //$NON-NLS-1$
			// The bookmark table is rebuilt by create, copy, drop and rename. The transaction
			// keeps the old table intact if any statement fails. SQLiteOpenHelper already wraps
			// onUpgrade in a transaction, so a failure here also makes the outer upgrade roll
			// back.
			db.beginTransaction();
			try {
				StringBuilder bookmarkTableSQL = new StringBuilder();

				// The temporary table has neither page_id nor timestamp; those two columns are
				// added by the next step, which only runs after this one.
				bookmarkTableSQL.append("CREATE TABLE \"").append("bookmark_tmp").append("\" (");

				bookmarkTableSQL.append("id")
						.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

				bookmarkTableSQL.append("emag_id")
						.append(" INTEGER NOT NULL, ");

				bookmarkTableSQL.append("page_number")
						.append(" INTEGER NOT NULL, ");

				bookmarkTableSQL.append("article_id")
						.append(" INTEGER, ");

				bookmarkTableSQL.append("resource_id")
						.append(" INTEGER, ");

				bookmarkTableSQL.append("resource_type")
						.append(" INTEGER, ");

				bookmarkTableSQL.append("source_type")
						.append(" INTEGER, ");

				bookmarkTableSQL.append("content_path")
						.append(" VARCHAR(255), ");

				bookmarkTableSQL.append("ref_html")
						.append(" VARCHAR(255) NOT NULL, ");

				bookmarkTableSQL.append("thumbnail")
						.append(" VARCHAR(255)");

				bookmarkTableSQL.append(");");

				db.execSQL(bookmarkTableSQL.toString());
				StringBuilder contentValuesSQL = new StringBuilder();
				contentValuesSQL.append("INSERT INTO ").append("bookmark_tmp");
				contentValuesSQL.append("(");
				contentValuesSQL.append("article_id").append(", ");
				contentValuesSQL.append("content_path").append(", ");
				contentValuesSQL.append("emag_id").append(", ");
				// Copying id keeps every bookmark's id unchanged, and thumbnail files named after
				// the bookmark id stay matched to their rows.
				contentValuesSQL.append("id").append(", ");
				contentValuesSQL.append("page_number").append(", ");
				contentValuesSQL.append("ref_html").append(", ");
				contentValuesSQL.append("resource_id").append(", ");
				contentValuesSQL.append("resource_type").append(", ");
				contentValuesSQL.append("source_type").append(", ");
				contentValuesSQL.append("thumbnail");
				contentValuesSQL.append(")");
				contentValuesSQL.append(" SELECT ");
				contentValuesSQL.append("article_id").append(", ");
				contentValuesSQL.append("content_path").append(", ");
				contentValuesSQL.append("emag_id").append(", ");
				contentValuesSQL.append("id").append(", ");
				contentValuesSQL.append("page_number").append(", ");
				contentValuesSQL.append("ref_html").append(", ");
				contentValuesSQL.append("resource_id").append(", ");
				contentValuesSQL.append("resource_type").append(", ");
				contentValuesSQL.append("source_type").append(", ");
				contentValuesSQL.append("thumbnail");
				contentValuesSQL.append(" FROM ").append("bookmark");

				db.execSQL(contentValuesSQL.toString());
				// The old table must be dropped before the rename, since the new table takes over
				// the name "bookmark".
				db.execSQL("DROP TABLE bookmark");
				db.execSQL("ALTER TABLE bookmark_tmp RENAME TO bookmark");
				db.setTransactionSuccessful();
			} finally {
				// Without setTransactionSuccessful having run, endTransaction discards the
				// temporary table and keeps the old bookmark table.
				db.endTransaction();
			}
			oldVersion += 1;
		}
		if (oldVersion < 10) {
			Log.w(LOG_TAG, "Upgrading from " + oldVersion); //$NON-NLS-1$
			// Existing bookmarks get NULL page_id and timestamp, which read back as 0 through
			// getLong; migrateBookmarks treats page_id 0 as an old page bookmark.
			db.execSQL("ALTER TABLE bookmark ADD COLUMN page_id INTEGER"); //$NON-NLS-1$
			db.execSQL("ALTER TABLE bookmark ADD COLUMN timestamp INTEGER"); //$NON-NLS-1$
			oldVersion += 1;
		}
		if (oldVersion < 11) {
			Log.w(LOG_TAG, "Upgrading from " + oldVersion); //$NON-NLS-1$
			db.execSQL("ALTER TABLE emag ADD COLUMN authorize_url VARCHAR(255)"); //$NON-NLS-1$
			db.execSQL("ALTER TABLE emag ADD COLUMN token VARCHAR(255)"); //$NON-NLS-1$
			// SQLite accepts ADD COLUMN with NOT NULL only because a non-null default is given,
			// and existing rows take the value 0.
			db.execSQL("ALTER TABLE emag ADD COLUMN archived INTEGER(1) DEFAULT 0 NOT NULL"); //$NON-NLS-1$
			db.execSQL("ALTER TABLE emag ADD COLUMN is_from_profile_url INTEGER(1) DEFAULT 0 NOT NULL"); //$NON-NLS-1$
			db.execSQL("ALTER TABLE emag ADD COLUMN is_from_archive_url INTEGER(1) DEFAULT 0 NOT NULL"); //$NON-NLS-1$
			oldVersion += 1;
		}
		if (oldVersion < 12) {
			Log.w(LOG_TAG, "Upgrading from " + oldVersion); //$NON-NLS-1$
			db.execSQL("ALTER TABLE emag ADD COLUMN is_advert_enabled INTEGER(1) DEFAULT 0 NOT NULL"); //$NON-NLS-1$
			db.execSQL("ALTER TABLE emag ADD COLUMN advert_template VARCHAR(255)"); //$NON-NLS-1$
			oldVersion += 1;
		}
		if(oldVersion < 13) {
			Log.w(LOG_TAG, "Upgrading from " + oldVersion); //$NON-NLS-1$
			// Existing rows get file_size 0 from the default. This is the last step, so oldVersion
			// is not advanced afterwards.
			db.execSQL("ALTER TABLE emag ADD COLUMN file_size INTEGER DEFAULT 0"); //$NON-NLS-1$
		}
	}

	/**
	 * Insert an eMag
	 * 
	 * @param emag
	 * @return always -1
	 */
	public static long insertEmag(final SQLiteDatabase db, final Emag emag) {
		// emag_id is never reassigned, so callers can't use the return value to learn the new
		// row's id or whether the insert worked; they have to query, for example with emagExists.
		long emag_id = -1;
		try {
			StringBuilder insertSQL = new StringBuilder(1000);

			// The column list must stay in exactly the same order as the bound values below,
			// because the VALUES use positional placeholders; the statement has 26 columns and 26
			// question marks.
			insertSQL.append("INSERT INTO emag(")
					.append("purchase_url, ")
					.append("last_opened_page_number, ")
					.append("cover_url, ")
					.append("original_id, ")
					.append("price_currency, ")
					.append("preview_uri, ")
					.append("price_value, ")
					.append("issue_name, ")
					.append("uri, ")
					.append("purchased, ")
					.append("content_html, ")
					.append("emag_root, ")
					.append("publisher_name, ")
					.append("release_date, ")
					.append("preview_html, ")
					.append("title_name, ")
					.append("category_id, ")
					.append("version, ")
					.append("authorize_url, ")
					.append("token, ")
					.append("archived, ")
					.append("is_from_profile_url, ")
					.append("is_from_archive_url, ")
					.append("is_advert_enabled, ")
					.append("advert_template, ")
					.append("file_size")
					.append(")")
					.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			// Values bind by position. issue_name, uri, emag_root, publisher_name and preview_html
			// always get "" rather than anything from the Emag, and booleans become "1" or "0". A
			// null in a NOT NULL column such as cover_url makes the statement fail, and that
			// failure ends up in the catch below.
			db.execSQL(insertSQL.toString(), new String[] { emag.purchase_url,
					String.valueOf(emag.lastOpenedPageNumber),
					emag.coverUrl,
					String.valueOf(emag.original_id),
					emag.price_currency,
					emag.previewUri,
					String.valueOf(emag.price_value),
					"",
					"",
					emag.purchased,
					emag.contentHtml,
					"",
					"",
					emag.releaseDate,
					"",
					emag.titleName,
					String.valueOf(emag.category_id),
					emag.version,
					emag.authorizeUrl,
					emag.emagToken,
					String.valueOf(emag.archived ? 1 : 0),
					String.valueOf(emag.isFromProfileUrl ? 1 : 0),
					String.valueOf(emag.isFromArchiveUrl ? 1 : 0),
					String.valueOf(emag.isAdvertEnabled ? 1 : 0),
					emag.advert_template,
					String.valueOf(emag.fileSize)
					});

		} catch (Exception e) {
			// Exceptions are logged and swallowed, so a failed insert looks the same to the caller
			// as a successful one.
			Log.e(LOG_TAG, "Couldn't insert emag with original id of " //$NON-NLS-1$
					+ emag.original_id, e);
		}
		return emag_id;
	}

	/**
	 * Fetch the specified entry from the table.
	 * 
	 * @param db
	 * @param original_emag_id
	 * @return
	 */
	public static Cursor getEmagCursor(final SQLiteDatabase db,
			final long original_emag_id) {

		// The id is a long concatenated into the clause, so only a number can end up in the SQL
		// text.
		String whereClause = "original_id = " + original_emag_id;

		// An empty column array makes the query builder select all columns. The caller owns the
		// returned cursor and must close it.
		Cursor cursor = db.query("emag",
				new String[0], whereClause, null, null, null, null);
		return cursor;
	}

	/**
	 * Fetch the specified entry from the table.
	 * 
	 * @param db
	 * @param original_emag_id
	 * @return
	 */
	public static Emag getEmag(final SQLiteDatabase db,
			final long original_emag_id) {

		// Returns null both when no row has this original_id and when the query or a column read
		// throws, so callers can't tell the two apart.
		String whereClause = "original_id = " + original_emag_id;
		Cursor cursor = null;
		Emag emag = null;

		try {
			cursor = db.query("emag", new String[0],
					whereClause, null, null, null, null);

			// Only the first matching row is read; any further rows with the same original_id are
			// ignored.
			if (cursor.moveToFirst()) {
				emag = new Emag();

				// Taken from the argument rather than read from the row; the row's local id column
				// is never loaded.
				emag.original_id = original_emag_id;
				emag.previewUri = cursor.getString(cursor
						.getColumnIndex("preview_uri"));
				emag.titleName = cursor.getString(cursor
						.getColumnIndex("title_name"));
				emag.releaseDate = cursor
						.getString(cursor
								.getColumnIndex("release_date"));
				emag.coverUrl = cursor.getString(cursor
						.getColumnIndex("cover_url"));
				emag.lastOpenedPageNumber = cursor
						.getInt(cursor
								.getColumnIndex("last_opened_page_number"));
				// price_value is a VARCHAR column but is read as an int, so SQLite's
				// text-to-number conversion decides the value, and text that isn't a number reads
				// as 0.
				emag.price_value = cursor.getInt(cursor
						.getColumnIndex("price_value"));
				emag.price_currency = cursor.getString(cursor
						.getColumnIndex("price_currency"));
				emag.purchased = cursor.getString(cursor
						.getColumnIndex("purchased"));
				emag.purchase_url = cursor.getString(cursor
						.getColumnIndex("purchase_url"));
				emag.contentHtml = cursor.getString(cursor
						.getColumnIndex("content_html"));
				emag.category_id = cursor
						.getInt(cursor.getColumnIndex("category_id"));
				emag.version = cursor.getString(cursor.getColumnIndex("version"));
				emag.authorizeUrl = cursor.getString(cursor.getColumnIndex("authorize_url"));
				emag.emagToken = cursor.getString(cursor.getColumnIndex("token"));
				// The flags are stored as 0 or 1 (text "1" turns into integer 1 under the
				// INTEGER(1) column affinity), so only exactly 1 reads as true.
				emag.archived = cursor.getInt(cursor
                        .getColumnIndex("archived")) == 1 ? true : false;
				emag.isFromProfileUrl = cursor.getInt(cursor.getColumnIndex("is_from_profile_url")) == 1 ? true : false;
				emag.isFromArchiveUrl = cursor.getInt(cursor.getColumnIndex("is_from_archive_url")) == 1 ? true : false;
				emag.isAdvertEnabled = cursor.getInt(cursor.getColumnIndex("is_advert_enabled")) == 1 ? true : false;
				emag.advert_template = cursor.getString(cursor.getColumnIndex("advert_template"));
				emag.fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
			}

		} catch (Exception e) {
			// Any partly filled Emag is discarded, so callers get either a complete object or
			// null.
			emag = null;
			Log.e(LOG_TAG, e.toString(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return emag;
	}

	/**
	 * Fetch the specified entry from the table.
	 *
	 * @param db
	 * @param categoryId
	 *            unique id of table entry
	 * @return Category
	 */
	public static Category getCategory(SQLiteDatabase db, long categoryId) {

		// Matches the category's own id column, the value insertCategory writes explicitly.
		// Returns null when nothing matches or the query throws.
		String whereClause = "id = " + categoryId;

		Category category = null;
		Cursor cursor = null;

		try {
			// A null column array selects all columns.
			cursor = db.query("category", null,
							  whereClause, null, null, null, null);

			if (cursor.moveToFirst()) {
				category = new Category();
				category.id = cursor.getInt(cursor.getColumnIndex("id"));
				category.name = cursor.getString(cursor
								.getColumnIndex("name"));
				category.cover_url = cursor.getString(cursor
								.getColumnIndex("cover_url"));
				category.weight = cursor
								.getInt(cursor
										.getColumnIndex("weight"));
			}
		} catch (Exception e) {
			category = null;
			Log.e(LOG_TAG, e.toString(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return category;
	}

	/**
	 * Update an eMag
	 * 
	 * @param db
	 * @param emag
	 * @return number of updated rows, -1 on error
	 */
	public static long updateEmag(final SQLiteDatabase db, final Emag emag) {
		// Matches by original_id and replaces every listed column, so each field of emag must
		// already hold the intended value, not just the changed ones. Returns the number of
		// updated rows: 0 when no row matches (no insert is done), -1 only on an exception.
		long id = -1;
		try {

			ContentValues cv = new ContentValues();

			cv.put("title_name", emag.titleName);

			// uri, issue_name, publisher_name, preview_html and emag_root are always reset to "",
			// just as insertEmag writes them.
			cv.put("uri", ""); //$NON-NLS-1$
			cv.put("preview_uri", emag.previewUri);
			cv.put("issue_name", ""); //$NON-NLS-1$
			cv.put("publisher_name", ""); //$NON-NLS-1$

			cv.put("release_date", emag.releaseDate);
			cv.put("cover_url", emag.coverUrl);
			cv.put("last_opened_page_number",
					emag.lastOpenedPageNumber);
			cv.put("price_value", emag.price_value);
			cv.put("price_currency",
					emag.price_currency);
			cv.put("purchased", emag.purchased);
			cv.put("purchase_url", emag.purchase_url);
			cv.put("content_html", emag.contentHtml);
			cv.put("preview_html", ""); //$NON-NLS-1$
			cv.put("emag_root", ""); //$NON-NLS-1$

			cv.put("category_id", emag.category_id);
			cv.put("version", emag.version);
			cv.put("authorize_url", emag.authorizeUrl);
			cv.put("token", emag.emagToken);
			// Booleans go in as "1" or "0" text, which the INTEGER(1) columns store as integers,
			// so getEmag's == 1 check still holds.
			cv.put("archived", String.valueOf(emag.archived ? 1 : 0));
			cv.put("is_from_profile_url", String.valueOf(emag.isFromProfileUrl ? 1 : 0));
			cv.put("is_from_archive_url", String.valueOf(emag.isFromArchiveUrl ? 1 : 0));
			cv.put("is_advert_enabled", String.valueOf(emag.isAdvertEnabled ? 1 : 0));
			cv.put("advert_template", emag.advert_template);
			cv.put("file_size", emag.fileSize);

			// The original_id is bound as a parameter rather than concatenated into the clause.
			id = db.update("emag", cv,
					"original_id=?",
					new String[] { String.valueOf(emag.original_id) });

		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
		}
		return id;
	}

	/**
	 * Check if a category row exists in the database with specified id
	 *
	 * @param db
	 * @param categoryId
	 *            unique id of table entry
	 * @return true if an entry exists, else false
	 */
	public static boolean categoryExists(SQLiteDatabase db, long categoryId) {

		// Stays false when the query throws, so an error reads the same as a missing category.
		boolean exists = false;

		String whereClause = "id = " + categoryId;
		Cursor cursor = null;

		try {
			cursor = db.query("category",
					new String[] { "id" },
					whereClause, null, null, null, null);

			// Only whether at least one row exists matters; moveToFirst is false on an empty
			// cursor.
			exists = cursor.moveToFirst();
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return exists;
	}

	/******************************
	 * 
	 * Select Methods
	 * 
	 ******************************/

	/**
	 * Check if an emag row exists in the database with specified id
	 * 
	 * @param db
	 * @param emagId
	 *            unique id of table entry
	 * @return true if an entry exists, else false
	 */
	public static boolean emagExists(SQLiteDatabase db, long emagId) {

		boolean exists = false;

		// Checks original_id, not the local id column, so emagId is the same key used by getEmag
		// and updateEmag.
		String whereClause = "original_id = " + emagId;
		Cursor cursor = null;

		try {
			cursor = db.query("emag",
					new String[] { "id" },
					whereClause, null, null, null, null);

			exists = cursor.moveToFirst();
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return exists;
	}

	/**
	 * Fetch all entries except original id 1 from the emag table
	 * 
	 * @param db
	 * @return
	 */
	public static Cursor getAllEmags(SQLiteDatabase db) {

		// Newest release first, placeholder row excluded. The caller owns the returned cursor and
		// must close it; on an exception null is returned.
		Cursor cursor = null;
		boolean closeCursor = false;
		final String orderByReleaseDateDesc = "release_date DESC";

		try {

			// release_date is compared as stored text or number, so the DESC order follows
			// SQLite's comparison of whatever the rows hold.
			cursor = db.query("emag", null,
					"original_id != ? ",
					new String[] { "1" }, null, null, orderByReleaseDateDesc);

		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
			if (closeCursor) {
				cursor.close();
			}
		}

		return cursor;

	}

	/**
	 * Fetch all entries with specified category from the emag table
	 *
	 * @param db
	 * @return Cursor with all entries of specified category
	 */
	public static Cursor getAllEmagsByCategory(SQLiteDatabase db, long categoryId) {

		// Same as getAllEmags but also filtered by category_id, bound as text and compared against
		// the INTEGER column.
		Cursor cursor = null;
		boolean closeCursor = false;
		final String orderByReleaseDateDesc = "release_date DESC";

		try {

			cursor = db.query("emag", null,
					"original_id != ? AND category_id = ?",
					new String[] { "1", String.valueOf(categoryId) }, null, null, orderByReleaseDateDesc);

		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
			if (closeCursor) {
				cursor.close();
			}
		}

		return cursor;

	}

	/**
	 * Fetch all categories from a category table
	 * 
	 * @return Cursor with all categories out of category table
	 */
	public static Cursor getAllCategories(SQLiteDatabase db) {

		Cursor cursor = null;
		boolean closeCursor = false;

		try {

			// No ORDER BY, so the row order is whatever SQLite returns; use getSortedCategories
			// when order matters.
			cursor = db.query("category", null, null,
					null, null, null, null);

		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
			if (closeCursor) {
				cursor.close();
			}
		}

		return cursor;

	}

	/**
	 * Fetch all categories from category table sorted by weight
	 *
	 * @return Cursor with all categories out of category table sorted by weight
	 */
	public static Cursor getSortedCategories(SQLiteDatabase db) {

		Cursor cursor = null;
		boolean closeCursor = false;

		try {

			// Rows with equal weight are ordered by id, so the order stays stable from one call to
			// the next.
			cursor = db.query("category", null, null,
					null, null, null, "weight ASC, id ASC");

		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
			if (closeCursor) {
				cursor.close();
			}
		}

		return cursor;

	}

	/**
	 * Collects all image resources of an eMag for the image board
	 *
	 * @return list of images with their file paths
	 */
	public static ArrayList<ViewImage> getImagesForImageBoardByEmagId(final SQLiteDatabase dbInternal,
                                                                      final SQLiteDatabase dbEmag,
                                                                      final long emagID) {
        // The folder switches to content/preview/<id> when FileHelper.isEmagDownloaded(emagID,
        // true) holds, otherwise content/<id>. dbInternal is not read here; the resources come
        // from dbEmag.
        String contentFolder = FileHelper.getFullPath("content/" //$NON-NLS-1$
                + (FileHelper.isEmagDownloaded(emagID, true) ? "preview/" : "") //$NON-NLS-1$ //$NON-NLS-2$
                + emagID);
        // The cursor comes from MagazinDatabaseManager on the eMag's own database, and a null
        // cursor yields an empty list.
        Cursor imageCursor = MagazinDatabaseManager.getAllResourcesOfImageType(dbEmag);
        ViewImage viewImage;
        ArrayList<ViewImage> viewImages = new ArrayList<ViewImage>();
        while(imageCursor != null && imageCursor.moveToNext()) {
            viewImage = new ViewImage();
            viewImage.mResourceId = imageCursor.getInt(imageCursor.getColumnIndex("id"));
            viewImage.mPageId = imageCursor.getInt(imageCursor.getColumnIndex("page_id"));
            // The page index is looked up through the application's database adapter for each
            // image, one call per row.
            viewImage.mPageIndex = PressMatrixApplication.getDatabaseAdapter().getPageIndex(viewImage.mPageId);
            // An image without a content path falls back to a generated file named after its
            // resource id. Example: resource 17 gives contentFolder + "generated/17.png";
            // otherwise the stored content path is appended to contentFolder.
            if(imageCursor.getString(imageCursor.getColumnIndex("content")) == null
                    || imageCursor.getString(imageCursor.getColumnIndex("content")).equals("")) {
                viewImage.mImagePath = contentFolder + "generated/" + viewImage.mResourceId + ".png";
            } else {
                viewImage.mImagePath = contentFolder + imageCursor.getString(imageCursor.getColumnIndex("content"));
            }
            viewImages.add(viewImage);
        }
        if (null != imageCursor) {
            imageCursor.close();
        }
        return viewImages;
	}

    public static ArrayList<ViewImage> getImagesResource(final SQLiteDatabase dbInternal, final SQLiteDatabase dbEmag, final long emagID, final long resourceId) {
        // Same path rules as getImagesForImageBoardByEmagId, but limited to the rows
        // MagazinDatabaseManager returns for a single resourceId; the list is empty when nothing
        // matches.
        String contentFolder = FileHelper.getFullPath("content/" //$NON-NLS-1$
                + (FileHelper.isEmagDownloaded(emagID, true) ? "preview/" : "") //$NON-NLS-1$ //$NON-NLS-2$
                + emagID);
        // The cursor is closed after the loop, even when it returned no rows.
        Cursor imageCursor = MagazinDatabaseManager.getImageResource(dbEmag, resourceId);
        ViewImage viewImage;
        ArrayList<ViewImage> viewImages = new ArrayList<ViewImage>();
        while(imageCursor != null && imageCursor.moveToNext()) {
            viewImage = new ViewImage();
            viewImage.mResourceId = imageCursor.getInt(imageCursor.getColumnIndex("id"));
            viewImage.mPageId = imageCursor.getInt(imageCursor.getColumnIndex("page_id"));
            viewImage.mPageIndex = PressMatrixApplication.getDatabaseAdapter().getPageIndex(viewImage.mPageId);
            if(imageCursor.getString(imageCursor.getColumnIndex("content")) == null
                    || imageCursor.getString(imageCursor.getColumnIndex("content")).equals("")) {
                viewImage.mImagePath = contentFolder + "generated/" + viewImage.mResourceId + ".png";
            } else {
                viewImage.mImagePath = contentFolder + imageCursor.getString(imageCursor.getColumnIndex("content"));
            }
            viewImages.add(viewImage);
        }
        if (null != imageCursor) {
            imageCursor.close();
        }
        return viewImages;
    }

	public static int getLastOpenedPage(SQLiteDatabase db, long emag_id) {
		// 0 is returned when the eMag has no row, when the column is NULL, or when the query
		// throws.
		int lastOpenedPageNumber = 0;
		String whereClause = "original_id = " + emag_id;
		Cursor cursor = null;

		try {
			cursor = db.query("emag",
					new String[] { "last_opened_page_number" },
					whereClause, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                lastOpenedPageNumber = cursor.getInt(cursor
                    .getColumnIndex("last_opened_page_number"));
            }
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return lastOpenedPageNumber;
	}

	public static int setLastOpenedPage(SQLiteDatabase db, long emagId,
			int lastOpenedPage) {
		// Returns the number of rows updated, so 0 covers both "no eMag with this original_id" and
		// an exception.
		int id = 0;
		try {
			ContentValues cv = new ContentValues();
			cv.put("last_opened_page_number", lastOpenedPage);

			// Touches only last_opened_page_number; every other column of the row is left as it
			// is.
			id = db.update("emag", cv, "original_id=?",
					new String[] { String.valueOf(emagId) });

		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
		}
		return id;
	}

	/**
	 * Removes all entries from the tables but keeping the table structure
	 * Executes the following SQL statements:
	 * 
	 * <ol>
	 * <li>DELETE FROM emag;</li>
	 * <li>DELETE FROM bookmark;</li>
	 * </ol>
	 * 
	 */
	public static int resetAllEmags(SQLiteDatabase db) {
		try {
			// Deletes every eMag row, the original_id 1 placeholder from onCreate included, and
			// nothing here inserts it again. Files on disk are left untouched.
			db.delete("emag", null, null);
			db.delete("bookmark", null, null);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
		}

		// The result doesn't change with success or failure, so callers learn nothing from it.
		return -1;
	}

	/**
	 * Deletes an eMag with its bookmarks and its files
	 */
	public static void deleteCompleteEmag(SQLiteDatabase db, long emagId) {
		// Delete emag
		db.delete("emag", "original_id=?",
				new String[] { String.valueOf(emagId) });

		// Delete emag bookmarks, their thumbnails first, while the rows still name them
		deleteBookmarkThumbnails(db, emagId);
		db.delete("bookmark", "emag_id=?",
				new String[] { String.valueOf(emagId) });

		// The rows are already gone at this point; deleteEmagResources only needs the id to build
		// the file paths.
		deleteEmagResources(emagId);
	}

	private static void deleteEmagResources(long emagId) {
		// Removes the downloaded cover image and the eMag's content folder, which
		// deleteCompleteEmag does after removing the rows.
		FileHelper.deleteFile(FileHelper.getFullPath("downloads/" + emagId
				+ ".png"));
		FileHelper.deleteDirectory(
				new File(FileHelper.getFullPath("content/" + emagId)), true);
	}

    private static void deleteBookmarkThumbnails(SQLiteDatabase db, long emagId) {
        // A real emagId yields at most one group from getBookmarks, since that query only returns
        // bookmarks of this eMag.
        ArrayList<List<Bookmark>> bookmarkList = getBookmarks(db, emagId);
        for (List<Bookmark> emagBookmarks : bookmarkList) {
            for(Bookmark b : emagBookmarks) {
                // The path is Constants.BOOKMARK_FOLDER plus the bookmark id and ".jpg", passed to
                // deleteFile without FileHelper.getFullPath.
                FileHelper.deleteFile(Constants.BOOKMARK_FOLDER + b.id
                        + ".jpg");
            }
        }
    }

	/**
	 * Sets a boolean value in the specified column of the emag-table
	 */
	public static void setBooleanValue(SQLiteDatabase db, String columnName,
			long emagId, boolean booleanValue) {
		ContentValues values = new ContentValues();

		// purchased is the only flag stored as text, "Yes" or "No", which is what
		// getPurchasedEmags matches; every other column gets 1 or 0.
		if (columnName.equals("purchased")) {
			values.put(columnName, (booleanValue ? "Yes" : "No")); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// Integer 1 or 0 matches getEmag's == 1 check and the "1" filter in getArchivedEmags.
			values.put(columnName, booleanValue ? 1 : 0);
		}

		// Not wrapped in try/catch, so an unknown columnName makes the update throw to the caller.
		db.update("emag", values, "original_id=?", new String[] { String.valueOf(emagId) });
	}

	/**
	 * Sets a string value in the specified column of the emag-table
	 */
	public static void setStringValue(SQLiteDatabase db, String columnName,
			long emagId, String newStringValue) {
		ContentValues values = new ContentValues();

		// columnName is used as given as the column key; an unknown column makes the update throw,
		// since nothing here catches it.
		values.put(columnName, newStringValue);

		db.update("emag", values, "original_id=?", new String[] { String.valueOf(emagId) });
	}

	/******************************
	 *
	 * Insert and Update Methods
	 *
	 ******************************/

	/**
	 * Add bookmark to the database
	 * 
	 * @param bookmark
	 */
	public static long insertBookmark(SQLiteDatabase db, Bookmark bookmark) {
		// Returns the new row id from db.insert, or -1 when the insert fails or throws. id is left
		// out of the values so the autoincrement key is assigned.
		long id = -1;
		try {

			ContentValues cv = new ContentValues();

			cv.put("emag_id", bookmark.emag_id);
			cv.put("page_id", bookmark.page_id);
			cv.put("resource_id", bookmark.resource_id);
			cv.put("resource_type", bookmark.resource_type);
			cv.put("source_type", bookmark.source_type);
			cv.put("content_path", bookmark.content_path);
			// A timestamp of 0 is replaced by the current time in milliseconds and written back
			// into the caller's object, so after the call the caller sees the timestamp that was
			// stored.
			bookmark.timestamp = bookmark.timestamp == 0 ? (System.currentTimeMillis()) : bookmark.timestamp;
			cv.put("timestamp", bookmark.timestamp);

			//unused columns
			cv.put("page_number", -1);
			// article_id, ref_html and thumbnail are filled with placeholders; page_number and
			// ref_html are NOT NULL, so leaving them out would make the insert fail.
			cv.put("article_id", -1);
			cv.put("ref_html", "");
			cv.put("thumbnail", "");

			// db.insert returns -1 on a constraint failure without throwing, so -1 can come from
			// either path.
			id = db.insert("bookmark", null, cv);

		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
		}

		return id;
	}

	/**
	 * Update a bookmark in the database
	 *
	 * @param bookmark
	 * @return true if a row was updated
	 */
	public static boolean updateBookmark(SQLiteDatabase db, Bookmark bookmark) {
		// Rewrites every column of the row whose id equals bookmark.id, including the placeholder
		// columns, and stamps the current time in milliseconds when the timestamp is 0.
		long id = -1;
		try {

			ContentValues cv = new ContentValues();

			// Writing id back to the same value leaves the key unchanged; the WHERE clause below
			// is what selects the row.
			cv.put("id", bookmark.id);
			cv.put("emag_id", bookmark.emag_id);
			cv.put("page_id", bookmark.page_id);
			cv.put("resource_id", bookmark.resource_id);
			cv.put("resource_type", bookmark.resource_type);
			cv.put("source_type", bookmark.source_type);
			cv.put("content_path", bookmark.content_path);
			bookmark.timestamp = bookmark.timestamp == 0 ? (System.currentTimeMillis()) : bookmark.timestamp;
			cv.put("timestamp", bookmark.timestamp);

			//unused columns
			cv.put("page_number", -1);
			cv.put("article_id", -1);
			cv.put("ref_html", "");
			cv.put("thumbnail", "");

			// The result is true only when at least one row changed; a missing id or an exception
			// leaves it false.
			id = db.update("bookmark", cv, "id= ?", new String[]{String.valueOf(bookmark.id)});

		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
		}

		return id > 0;
	}

	/******************************
	 *
	 * Select Methods
	 *
	 ******************************/

	/**
	 * Fetch all bookmarks for a certain eMag from the bookmark table. If no Emag is specified (value of -1 is used),
	 * return a list of the bookmark-entries of every Emag stored in the table.
	 *
	 * @return
	 */
	public static ArrayList<List<Bookmark>> getBookmarks(SQLiteDatabase db, long emag_id) {
		// Returns bookmarks grouped by eMag, one inner list per emag_id. An empty table gives an
		// empty outer list; null comes back only if the query throws before the list is created.
		Cursor cursor = null;

		ArrayList<List<Bookmark>> allBookmarks = null;

		try {
			// A single eMag is ordered by timestamp. For all eMags the ORDER BY emag_id is
			// required, because the grouping below only starts a new group when the emag_id
			// changes from one row to the next.
			if (emag_id != Constants.GET_BOOKMARKS_ALL)
				cursor = db.query("bookmark", null,
						"emag_id = ?", new String[] { String.valueOf(emag_id) },
						null, null, "timestamp");
			else
				cursor = db.query("bookmark", null,
						null, null, null, null, "emag_id");

			// Created after the query succeeds, so a failing query leaves allBookmarks null.
			allBookmarks = new ArrayList<List<Bookmark>>();
			List<Bookmark> all_bookmarks_for_one_emag = new ArrayList<Bookmark>();

			while (cursor.moveToNext()) {

				Bookmark bookmark = new Bookmark();
				bookmark.id = cursor.getLong(cursor.getColumnIndex("id"));
				bookmark.emag_id = cursor.getLong(cursor.getColumnIndex("emag_id"));
				bookmark.page_id = cursor.getLong(cursor.getColumnIndex("page_id"));
				bookmark.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
				bookmark.resource_id = cursor.getLong(cursor.getColumnIndex("resource_id"));
				bookmark.resource_type = cursor.getInt(cursor.getColumnIndex("resource_type"));
				bookmark.source_type = cursor.getInt(cursor.getColumnIndex("source_type"));
				bookmark.content_path = cursor.getString(cursor.getColumnIndex("content_path"));

				// A row with a different emag_id than the current group closes that group.
				// Example: rows with emag_id 3, 3, 5 give [[3, 3], [5]].
				if ((all_bookmarks_for_one_emag.size() > 0)
						&& (bookmark.emag_id != all_bookmarks_for_one_emag.get(0).emag_id)) {
					allBookmarks.add(all_bookmarks_for_one_emag);
					all_bookmarks_for_one_emag = new ArrayList<Bookmark>();
				}
				all_bookmarks_for_one_emag.add(bookmark);
			}

			// The last group isn't followed by a changing row, so it has to be added after the
			// loop.
			if (all_bookmarks_for_one_emag.size() > 0) {
				allBookmarks.add(all_bookmarks_for_one_emag);
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "::getAllBookmarks", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// If reading a row throws, the groups collected so far are returned rather than null.
		return allBookmarks;

	}

	/**
	 * Fetch the bookmark of a certain resource of an eMag from the bookmark table.
	 *
	 * @return the bookmark, or null if none exists
	 */
	public static Bookmark getBookmark(SQLiteDatabase db, long emag_id, long resource_id) {
		Cursor cursor = null;
		Bookmark bookmark;

		try {
			// If several bookmarks match, sorting by timestamp picks the one with the lowest
			// stored timestamp.
			cursor = db.query("bookmark", null, "emag_id = ? AND resource_id = ? ",
					new String[]{String.valueOf(emag_id), String.valueOf(resource_id)}, null, null, "timestamp");


			if (cursor.moveToNext()) {

				bookmark = new Bookmark();
				bookmark.id = cursor.getLong(cursor.getColumnIndex("id"));
				bookmark.emag_id = cursor.getLong(cursor.getColumnIndex("emag_id"));
				bookmark.page_id = cursor.getLong(cursor.getColumnIndex("page_id"));
				bookmark.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
				bookmark.resource_id = cursor.getLong(cursor.getColumnIndex("resource_id"));
				bookmark.resource_type = cursor.getInt(cursor.getColumnIndex("resource_type"));
				bookmark.source_type = cursor.getInt(cursor.getColumnIndex("source_type"));
				bookmark.content_path = cursor.getString(cursor.getColumnIndex("content_path"));

			} else {
				// The finally block still closes the cursor before this null is returned.
				return null;
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "::getAllBookmarks", e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return bookmark;

	}

	/**
	 * Returns each eMag id that has at least one bookmark, ascending, or null when the table is
	 * empty, because the list is only created for the first row.
	 */
	public static ArrayList<Long> getBookmarkedEmags(SQLiteDatabase db) {
		Cursor cursor = null;
		ArrayList<Long> bookmarkedEmags = null;
		try {
			// The first argument requests DISTINCT, so each emag_id appears once however many
			// bookmarks it has.
			cursor = db.query(true, "bookmark", new String[]{"emag_id"}, null, null, null, null, "emag_id", null);
			while(cursor != null && cursor.moveToNext()) {
				// Created lazily, which is why an empty result is null rather than an empty list.
				if (bookmarkedEmags == null) {
					bookmarkedEmags = new ArrayList<Long>();
				}
				bookmarkedEmags.add(cursor.getLong(cursor.getColumnIndex("emag_id")));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return bookmarkedEmags;
	}

	/**
	 * Delete resource bookmark
	 *
	 * @param emag_id
	 * @param resource_id
	 * @return number of deleted rows, -1 on error
	 */
	public static long deleteResourceBookmark(SQLiteDatabase db, long emag_id, long resource_id) {
		// Deletes every bookmark of this resource in this eMag, thumbnails first and rows second.
		// Returns the number of deleted rows, or -1 when anything throws.
		long id = -1;
		try {
			Cursor cursor = db.query("bookmark", new String[] {"id"},
					"emag_id=? AND resource_id=?",
					new String[] { String.valueOf(emag_id), String.valueOf(resource_id) }, null, null, null);

			// The ids have to be read before the delete, because the thumbnail file names come
			// from them.
			while(cursor.moveToNext()) {
				FileHelper.deleteFile(FileHelper.getFullPath(Constants.BOOKMARK_FOLDER
						+ cursor.getLong(cursor.getColumnIndex("id")) + ".jpg"));
			}

			if(cursor != null) {
				cursor.close();
			}

			// Uses the same bound filter as the query above, so exactly the rows whose thumbnails
			// were removed are deleted.
			id = db.delete("bookmark", "emag_id=? AND resource_id=?", new String[] { String.valueOf(emag_id),
					String.valueOf(resource_id) });
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
		}

		return id;
	}

	/**
	 * Delete page bookmark
	 *
	 * @param emag_id
	 * @param page_id
	 * @return number of deleted rows, -1 on error
	 */
	public static long deletePageBookmark(SQLiteDatabase db, long emag_id, long page_id) {
		// Like deleteResourceBookmark, but the resource_type filter limits it to page bookmarks,
		// so resource bookmarks on the same page are kept.
		long id = -1;
		try {
			// Constants.RESOURCE_TYPE_PAGE is bound as text and compared against the INTEGER
			// resource_type column.
			Cursor cursor = db.query("bookmark", new String[] {"id"},
					"emag_id=? AND page_id=? AND resource_type=?",
					new String[] { String.valueOf(emag_id), String.valueOf(page_id), String.valueOf(Constants.RESOURCE_TYPE_PAGE) }, null, null, null);

			while(cursor.moveToNext()) {
				FileHelper.deleteFile(FileHelper.getFullPath(Constants.BOOKMARK_FOLDER
						+ cursor.getLong(cursor.getColumnIndex("id")) + ".jpg"));
			}

			if(cursor != null) {
				cursor.close();
			}

			id = db.delete("bookmark", "emag_id=? AND page_id=? AND resource_type=?",
					new String[] { String.valueOf(emag_id),
							String.valueOf(page_id), String.valueOf(Constants.RESOURCE_TYPE_PAGE) });
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
		}

		return id;
	}

	public static boolean isResourceBookmarked(SQLiteDatabase db, long emag_id,
			long resource_id) {
		boolean is_bookmarked = false;
		// Both ids are numbers concatenated into the clause, so only digits end up in the SQL
		// text.
		String whereClause = "emag_id = " + emag_id + " AND resource_id=" + resource_id;
		Cursor cursor = null;

		try {
			cursor = db.query("bookmark",
					new String[] { "id" }, whereClause, null, null, null, null);

			is_bookmarked = cursor.moveToFirst();
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return is_bookmarked;
	}

	public static boolean isPageBookmarked(SQLiteDatabase db, long emag_id,
										   long page_id) {
		boolean is_bookmarked = false;
		// Matches resource_type 6 written as a literal, whereas deletePageBookmark binds
		// Constants.RESOURCE_TYPE_PAGE.
		String whereClause = "emag_id=" + emag_id + " AND " +
				"page_id=" + page_id + " AND " +
				"resource_type=6";
		Cursor cursor = null;

		try {
			cursor = db.query("bookmark",
					new String[] { "id" }, whereClause, null, null, null, null);

			is_bookmarked = cursor.moveToFirst();
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return is_bookmarked;
	}

	/**
	 * Only rows whose purchased column holds the exact text "Yes" match, so rows holding "No" or
	 * the numeric default 0 are left out; the placeholder row is excluded by original_id.
	 */
	public static Cursor getPurchasedEmags(final SQLiteDatabase db) {

		Cursor cursor = null;
		boolean closeCursor = false;
		final String orderByReleaseDateDesc = "release_date DESC";

		try {
			// The caller owns the returned cursor and must close it; null is returned if the query
			// throws.
			cursor = db.query("emag", null,
					"purchased= ? AND original_id != ?", new String[] { "Yes", "1" },
					null, null, orderByReleaseDateDesc);

		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString() + " @ getPurchasedEmags()", e); //$NON-NLS-1$
			if (closeCursor) {
				cursor.close();
			}
		}

		return cursor;
	}

	public static Cursor getArchivedEmags(final SQLiteDatabase db) {

		Cursor cursor = null;
		boolean closeCursor = false;
		final String orderByReleaseDateDesc = "release_date DESC";

		try {
			// The text "1" is compared against the INTEGER archived column and converted to an
			// integer, so rows with archived 1 match.
			cursor = db.query("emag", null,
					"archived= ? AND original_id != ?", new String[] { "1", "1" },
					null, null, orderByReleaseDateDesc);

		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString() + " @ getPurchasedEmags()", e); //$NON-NLS-1$
			if (closeCursor) {
				cursor.close();
			}
		}

		return cursor;
	}

	/**
	 * Insert a category
	 *
	 * @param category
	 * @return row id of the inserted category, -1 on error
	 */
	public static long insertCategory(SQLiteDatabase db, Category category) {
		// The caller's category.id is written as the primary key. A duplicate id makes db.insert
		// return -1 without throwing.
		long cat_id = -1;
		try {
			ContentValues cv = new ContentValues();

			// Because id is set explicitly, getCategory, categoryExists and updateCategory look
			// categories up by the caller's id.
			cv.put("id", category.id);
			cv.put("name", category.name);
			cv.put("cover_url", category.cover_url);
			cv.put("weight", category.weight);

			// Returns the rowid, which for this INTEGER PRIMARY KEY equals category.id on success.
			cat_id = db.insert("category", null, cv);

		} catch (Exception e) {
			Log.e(LOG_TAG, "Couldn't insert category with original id of " //$NON-NLS-1$
							+ category.id, e);
		}

		return cat_id;
	}

	/**
	 * Update a category
	 *
	 * @param db
	 * @param category
	 * @return number of updated rows, -1 on error
	 */
	public static long updateCategory(SQLiteDatabase db, Category category) {
		long id = -1;
		try {
			ContentValues cv = new ContentValues();

			cv.put("id", category.id);
			cv.put("name", category.name);
			cv.put("cover_url", category.cover_url);
			cv.put("weight", category.weight);

			// Matches on the caller's id, and writing id back with the same value leaves the key
			// unchanged. 0 means no category had that id.
			id = db.update("category", cv, "id=?",
					new String[]{String.valueOf(category.id)});

		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
		}
		return id;
	}

	public static boolean deleteCategoryById(SQLiteDatabase db, int categoryId) {
		// Only the category row is removed; eMags still pointing at it through category_id are
		// left unchanged.
		return db.delete("category", "id = ?",
				new String[]{String.valueOf(categoryId)}) != 0;
	}

	public static void upsertPoi(SQLiteDatabase db, Poi poi) {
        // Only a single POI row is kept; it is overwritten if present
        Cursor c = db.query("poi", null, null, null, null, null, null);
        // Any existing row triggers an update with no WHERE clause, which rewrites every row in
        // the table.
        if(c != null && c.getCount() > 0) {
            ContentValues cv = new ContentValues();
            cv.put("uri", poi.mUri);
            cv.put("timestamp", poi.mTimestamp);
            // Each upsert resets status to 0, whatever updatePoiStatus set before.
            cv.put("status", 0);
            db.update("poi", cv, null, null);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("uri", poi.mUri);
            cv.put("timestamp", poi.mTimestamp);
            cv.put("status", 0);
            db.insert("poi", null, cv);
        }
        if(c != null) {
            c.close();
        }
	}

	public static long getPoiTimestamp(SQLiteDatabase db) {
        // 0 when the table is empty.
        long poiTimestamp = 0;
        Cursor c = db.query("poi", null, null, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            poiTimestamp = c.getLong(c.getColumnIndex("timestamp"));
        }
        if (c != null) {
            c.close();
        }
        return poiTimestamp;
	}

	/**
	 * Returns the first row, or null when the table is empty.
	 */
	public static Poi getPoi(SQLiteDatabase db) {
        Poi poi = null;
        Cursor c = db.query("poi", null, null, null, null, null, null);
        if(c != null && c.moveToFirst()) {
            poi = new Poi();
            poi.mId = c.getInt(c.getColumnIndex("id"));
            poi.mTimestamp = c.getLong(c.getColumnIndex("timestamp"));
            poi.mStatus = c.getInt(c.getColumnIndex("status"));
            poi.mUri = c.getString(c.getColumnIndex("uri"));
            c.close();
        } else {
            if(c != null) {
                c.close();
            }
        }
        return poi;
	}

	/**
	 * No WHERE clause, so every row gets the new status; with the single row that upsertPoi keeps,
	 * that is the one row.
	 */
	public static void updatePoiStatus(SQLiteDatabase db, int newStatus) {
		ContentValues newValues = new ContentValues();
		newValues.put("status", newStatus);
		db.update("poi", newValues, null, null);
	}

	/**
	 * Matches on the item's own id, not internal_id. The return value differs by branch: the
	 * update count (e.g. 1) when the row existed, or the new rowid when it was inserted; -1 on an
	 * exception.
	 */
	public static long upsertSpecialInterests(final SQLiteDatabase db, SpecialInterests specialInterests) {
		long itemId = -1;
		try {
			ContentValues cv = new ContentValues();

			cv.put("id", specialInterests.mId);
			cv.put("name", specialInterests.mName);
			cv.put("icon_uri", specialInterests.mIconUri);
			cv.put("action", specialInterests.mAction);
			cv.put("uri", specialInterests.mUri);

			// mId is a number concatenated into the selection, and the same string is reused for
			// the update's WHERE clause.
			String upsertCheckSelection = "id = " + String.valueOf(specialInterests.mId);

			Cursor c = db.query("specialinterests", null, upsertCheckSelection, null, null, null, null);

			if (c != null && c.moveToFirst()) {
				// Every listed column is overwritten with the item's values.
				itemId = db.update("specialinterests", cv, upsertCheckSelection, null);
			} else {
				// internal_id is left out, so SQLite assigns it.
				itemId = db.insert("specialinterests", null, cv);
			}

			c.close();

		} catch (Exception e) {
			Log.e(LOG_TAG, "Couldn't insert special interests item with original id of " + specialInterests.mId,
					e);
		}

		return itemId;
	}

	/**
	 * A public static method for fetching the special interests items
	 *
	 * @param db
	 * @return an arraylist of special interests items
	 */
	public static ArrayList<SpecialInterests> getAllSpecialInterests(SQLiteDatabase db) {
		Cursor cursor = null;

		ArrayList<SpecialInterests> specialInterests = null;

		try {
			// An empty column array selects all columns; with no ORDER BY the list follows
			// SQLite's row order.
			cursor = db.query("specialinterests", new String[0],
					null, null, null, null, null);

			// An empty table gives an empty list; null is returned only if the query throws before
			// this line.
			specialInterests = new ArrayList<SpecialInterests>();

			while (cursor.moveToNext()) {

				SpecialInterests currentItem = new SpecialInterests();
				currentItem.mId = cursor.getLong(cursor.getColumnIndex("id"));
				currentItem.mName = cursor.getString(cursor.getColumnIndex("name"));
				currentItem.mIconUri = cursor.getString(cursor.getColumnIndex("icon_uri"));
				currentItem.mAction = cursor.getInt(cursor.getColumnIndex("action"));
				currentItem.mUri = cursor.getString(cursor.getColumnIndex("uri"));

				specialInterests.add(currentItem);

			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "::getAllBookmarks", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return specialInterests;
	}

    /**
     * Rewrites old bookmark rows into the current layout for each downloaded eMag: page_id is
     * filled from the page number, content_path is looked up, and the placeholder columns are set.
     * For an eMag that is not downloaded, its bookmarks and thumbnails are deleted.
     */
    public static void migrateBookmarks(SQLiteDatabase db) {
        String contentPath;
        SQLiteDatabase emagDatabase;
        long bookmarkId;
        long emagId;
        long page_id;
        long resource_id;
        int resource_type;
        int page_number;
        Long[] pageIds;
        // getAllEmags leaves out the original_id 1 placeholder, so its bookmarks are never
        // migrated or deleted here.
        Cursor cursor = getAllEmags(db);
        while(cursor != null && cursor.moveToNext()) {
            emagId = cursor.getLong(cursor.getColumnIndex("original_id"));
            // delete bookmarks of not downloaded emags
            if(!FileHelper.isEmagDownloaded(emagId, false)) {
                // Thumbnails are removed before the rows, since their file names come from the
                // bookmark ids.
                deleteBookmarkThumbnails(db, emagId);
                db.delete("bookmark", "emag_id=?",
                        new String[]{String.valueOf(emagId)});
                continue;
            }
            contentPath = FileHelper.getFullPath("content/" + emagId);
            // The eMag's bookmark folder under its content directory is cleared before the rows
            // are rewritten.
            FileHelper.deleteDirectory(new File(contentPath + Constants.BOOKMARK_FOLDER), false);
            // The eMag's own emag.db must be opened before getPageIds and the content-path
            // lookups; it is closed at the end of each loop pass.
            emagDatabase = PressMatrixApplication.getDatabaseAdapter().open(DatabaseAdapter.OPEN_READER, contentPath + "emag.db");
            // pageIds is indexed by zero-based page position, which the page_number conversion
            // below relies on.
            pageIds = PressMatrixApplication.getDatabaseAdapter().getPageIds(emagDatabase);
            Cursor oldBookmarkCursor = db.query("bookmark", null, "emag_id = ?",
                    new String[]{String.valueOf(emagId)}, null, null, null);
            while(oldBookmarkCursor != null && oldBookmarkCursor.moveToNext()) {
                bookmarkId = oldBookmarkCursor.getLong(oldBookmarkCursor.getColumnIndex("id"));
                resource_id = oldBookmarkCursor.getLong(oldBookmarkCursor.getColumnIndex("resource_id"));
                resource_type = oldBookmarkCursor.getInt(oldBookmarkCursor.getColumnIndex("resource_type"));
                page_id= oldBookmarkCursor.getLong(oldBookmarkCursor.getColumnIndex("page_id"));
                // try to convert old page bookmarks
                if(page_id == 0) {
                    // page_number is one-based, so it is shifted down and anything at or below
                    // zero is clamped to 0. Example: page_number 3 gives index 2, so page_id =
                    // pageIds[2]; page_number 0 also gives index 0.
                    page_number = oldBookmarkCursor.getInt(oldBookmarkCursor.getColumnIndex("page_number")) - 1;
                    if(page_number <= 0) {
                        page_number = 0;
                    }
                    // A page_id of 0 marks a bookmark from before the page_id column, whose NULL
                    // reads as 0 through getLong.
                    page_id = pageIds[page_number];
                }
                ContentValues cv = new ContentValues();
                cv.put("id", bookmarkId);
                cv.put("emag_id", oldBookmarkCursor.getLong(oldBookmarkCursor.getColumnIndex("emag_id")));
                cv.put("resource_id", resource_id);
                cv.put("source_type", oldBookmarkCursor.getInt(oldBookmarkCursor.getColumnIndex("source_type")));
                cv.put("page_id", page_id);
                // resource types 0 and 6 are stored as page bookmarks
                if(resource_type == 0 || resource_type == Constants.RESOURCE_TYPE_PAGE) {
                    // Resource type 0 and the page type both become page bookmarks, with the
                    // content path taken from the page rather than from a resource.
                    cv.put("resource_type", Constants.RESOURCE_TYPE_PAGE);
                    cv.put("content_path", PressMatrixApplication.getDatabaseAdapter().getPageResourceContentPath(page_id));
                } else {
                    cv.put("resource_type", resource_type);
                    cv.put("content_path", PressMatrixApplication.getDatabaseAdapter().getResourceContentPath(resource_id));
                }
                // Every migrated bookmark gets the migration time as its timestamp, so the earlier
                // ordering by timestamp is not kept.
                cv.put("timestamp", System.currentTimeMillis());

                //unused columns
                cv.put("page_number", -1);
                cv.put("article_id", -1);
                cv.put("ref_html", "");
                cv.put("thumbnail", "");

                // The row keeps its id, so existing references to the bookmark id stay valid.
                db.update("bookmark", cv, "id= ?", new String[]{String.valueOf(bookmarkId)});
            }
            if (oldBookmarkCursor != null) {
                oldBookmarkCursor.close();
            }
            // Closed after this eMag's bookmarks are done, before the next eMag's database is
            // opened.
            emagDatabase.close();
        }
        if (cursor != null) {
            cursor.close();
        }
    }
}
