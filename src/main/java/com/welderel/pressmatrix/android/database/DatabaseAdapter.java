/*
 * Forwards every call to static methods of InternalDatabaseManager or MagazinDatabaseManager,
 * supplying the right database handle. The internal database is opened writable once, in the
 * constructor, and kept for the adapter's lifetime. Edition databases are opened by path. Only an
 * open with OPEN_READER replaces mEmagDb, which the page, resource, hotzone and image methods
 * without a database argument use. So open(OPEN_READER, ...) must come first, or those methods
 * pass a null handle. Methods taking an explicit SQLiteDatabase work on any opened edition, such
 * as one being prepared, without changing the current one.
 */
package com.welderel.pressmatrix.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welderel.pressmatrix.android.database.entity.ViewHotzone;
import com.welderel.pressmatrix.android.database.entity.ViewImage;
import com.welderel.pressmatrix.android.database.entity.internal.Bookmark;
import com.welderel.pressmatrix.android.database.entity.internal.Category;
import com.welderel.pressmatrix.android.database.entity.internal.Emag;
import com.welderel.pressmatrix.android.database.entity.internal.Poi;
import com.welderel.pressmatrix.android.database.entity.internal.SpecialInterests;

import java.util.ArrayList;
import java.util.List;

/**
 * The one access point to the databases: the internal database (InternalDatabaseManager) and the
 * emag.db of an edition (MagazinDatabaseManager). The edition database the reader opened last
 * (open with OPEN_READER) is the current one, which the calls without a database argument use.
 */
public class DatabaseAdapter {

	/** open() for the reader: the edition database becomes the current one */
	public static final int OPEN_READER = 1;
	/** open() for preparing an edition: the caller uses and closes the returned database itself */
	public static final int OPEN_PREPARE = 3;

	private final SQLiteDatabase mInternalDb;
	/**
	 * The current edition database, null until the first open with OPEN_READER; a later reader
	 * open replaces the reference without closing the previous handle.
	 */
	private SQLiteDatabase mEmagDb;

	public DatabaseAdapter(Context context) {
		mInternalDb = new InternalDatabaseManager(context).getWritableDatabase();
	}

	/**********************************
	 * Edition database (emag.db)
	 **********************************/

	/**
	 * Opens the emag.db of an edition at the given path.
	 * 
	 * @param mode OPEN_READER makes it the current edition database; OPEN_PREPARE leaves the current one
	 */
	public SQLiteDatabase open(int mode, String absolutePath) {
		// SQLiteDatabase throws when the file can't be opened. Any mode other than OPEN_READER,
		// not just OPEN_PREPARE, leaves mEmagDb unchanged.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(absolutePath, null, SQLiteDatabase.OPEN_READWRITE);
		if (mode == OPEN_READER) {
			mEmagDb = db;
		}
		// With OPEN_READER the returned handle is also the current one, so a caller that closes it
		// leaves mEmagDb pointing at a closed database.
		return db;
	}

	/**
	 * The rootFolder goes to the manager together with db, so page paths can be built for an
	 * edition that is not the current one, such as one in the preview folder.
	 */
	public String[] getPagesUri(SQLiteDatabase db, String rootFolder) {
		return MagazinDatabaseManager.getPagesUri(db, rootFolder);
	}

	public Long[] getPageIds(SQLiteDatabase db) {
		return MagazinDatabaseManager.getPagesId(db);
	}

	public Cursor getAllWidgetResources(SQLiteDatabase db) {
		return MagazinDatabaseManager.getAllWidgetResources(db);
	}

	/**
	 * Reads the current edition database, so the answer depends on which edition was last opened
	 * with OPEN_READER.
	 */
	public int getPageIndex(long pageId) {
		return MagazinDatabaseManager.getPageIndex(mEmagDb, pageId);
	}

	public String getPageResourceContentPath(long pageId) {
		return MagazinDatabaseManager.getPageResourceContentPath(mEmagDb, pageId);
	}

	public String getResourceContentPath(long resourceId) {
		return MagazinDatabaseManager.getResourceContentPath(mEmagDb, resourceId);
	}

	public Cursor getImageDetails(long resourceId) {
		return MagazinDatabaseManager.getImageDetails(mEmagDb, resourceId);
	}

	public ArrayList<ViewHotzone> getHotzones(long resourceId, long pageId) {
		return MagazinDatabaseManager.getHotzone(mEmagDb, resourceId, pageId);
	}

	public ArrayList<ViewHotzone> getAllPageHotzones(long pageId) {
		return MagazinDatabaseManager.getAllPageHotzones(mEmagDb, pageId);
	}

	public Cursor getPageMediaResources(long pageId) {
		return MagazinDatabaseManager.getPageMediaResources(mEmagDb, pageId);
	}

	/**
	 * Both handles are passed, the internal database and the current edition database, so the
	 * manager can combine data from the two.
	 */
	public ArrayList<ViewImage> getImagesForImageBoardByEmagId(long emagId) {
		return InternalDatabaseManager.getImagesForImageBoardByEmagId(mInternalDb, mEmagDb, emagId);
	}

	public ArrayList<ViewImage> getImagesResource(long emagId, long resourceId) {
		return InternalDatabaseManager.getImagesResource(mInternalDb, mEmagDb, emagId, resourceId);
	}

	/**********************************
	 * Internal database: emags
	 **********************************/

	public Cursor getAllEmags() {
		return InternalDatabaseManager.getAllEmags(mInternalDb);
	}

	/**
	 * @return the emag with this original id, null when there is none
	 */
	public Emag getEmag(long emagId) {
		return InternalDatabaseManager.getEmag(mInternalDb, emagId);
	}

	/**
	 * Updates the emag's row (by original id), or inserts it when there is none.
	 */
	public void upsertEmag(Emag emag) {
		// Keyed by original_id: a second call with the same original id updates that row instead
		// of adding another.
		if (InternalDatabaseManager.emagExists(mInternalDb, emag.original_id)) {
			InternalDatabaseManager.updateEmag(mInternalDb, emag);
		} else {
			InternalDatabaseManager.insertEmag(mInternalDb, emag);
		}
	}

	public void deleteCompleteEmag(long emagId) {
		InternalDatabaseManager.deleteCompleteEmag(mInternalDb, emagId);
	}

	public void setEmagPurchased(long emagId, boolean purchased) {
		// The three flag setters share one generic column writer, each naming its own Emag column.
		InternalDatabaseManager.setBooleanValue(mInternalDb, Emag.PURCHASED, emagId, purchased);
	}

	public void setEmagIsFromProfileUrl(long emagId, boolean isFromProfileUrl) {
		InternalDatabaseManager.setBooleanValue(mInternalDb, Emag.IS_FROM_PROFILE_URL, emagId, isFromProfileUrl);
	}

	public void setEmagIsFromArchiveUrl(long emagId, boolean isFromArchiveUrl) {
		InternalDatabaseManager.setBooleanValue(mInternalDb, Emag.IS_FROM_ARCHIVE_URL, emagId, isFromArchiveUrl);
	}

	public Cursor getPurchasedEmags() {
		return InternalDatabaseManager.getPurchasedEmags(mInternalDb);
	}

	public Cursor getArchivedEmags() {
		return InternalDatabaseManager.getArchivedEmags(mInternalDb);
	}

	public int resetAllEmags() {
		return InternalDatabaseManager.resetAllEmags(mInternalDb);
	}

	public int getLastOpenedPage(long emagId) {
		return InternalDatabaseManager.getLastOpenedPage(mInternalDb, emagId);
	}

	public int setLastOpenedPage(long emagId, int lastOpenedPage) {
		return InternalDatabaseManager.setLastOpenedPage(mInternalDb, emagId, lastOpenedPage);
	}

	/**
	 * @return false also when the emag is unknown
	 */
	public boolean isAdvertEnabled(long emagId) {
		// Looks up the full row through getEmag, so each call costs a query for one flag.
		Emag emag = getEmag(emagId);
		return emag != null && emag.isAdvertEnabled;
	}

	/**
	 * @return null also when the emag is unknown
	 */
	public String getAdvertTemplate(long emagId) {
		Emag emag = getEmag(emagId);
		return emag == null ? null : emag.advert_template;
	}

	public void setAdvert(long emagId, boolean enabled, String template) {
		// The flag and the template are written as two separate column updates of the same emag
		// row.
		InternalDatabaseManager.setBooleanValue(mInternalDb, Emag.IS_ADVERT_ENABLED, emagId, enabled);
		InternalDatabaseManager.setStringValue(mInternalDb, Emag.ADVERT_TEMPLATE, emagId, template);
	}

	/**********************************
	 * Internal database: categories
	 **********************************/

	public Cursor getSortedCategories() {
		return InternalDatabaseManager.getSortedCategories(mInternalDb);
	}

	public Cursor getAllCategories() {
		return InternalDatabaseManager.getAllCategories(mInternalDb);
	}

	public Category getCategory(long categoryId) {
		return InternalDatabaseManager.getCategory(mInternalDb, categoryId);
	}

	/**
	 * Updates the category's row (by id), or inserts it when there is none.
	 */
	public void upsertCategory(Category category) {
		// Unlike upsertEmag, categories are matched by their own id.
		if (InternalDatabaseManager.categoryExists(mInternalDb, category.id)) {
			InternalDatabaseManager.updateCategory(mInternalDb, category);
		} else {
			InternalDatabaseManager.insertCategory(mInternalDb, category);
		}
	}

	/**
	 * Takes an int id, while the other category methods take a long.
	 */
	public boolean deleteCategoryById(int categoryId) {
		return InternalDatabaseManager.deleteCategoryById(mInternalDb, categoryId);
	}

	/**********************************
	 * Internal database: POI, special interests
	 **********************************/

	public Poi getPoi() {
		return InternalDatabaseManager.getPoi(mInternalDb);
	}

	/**
	 * For the POI row, the manager makes the choice between insert and update, unlike upsertEmag
	 * and upsertCategory.
	 */
	public void upsertPoi(Poi poi) {
		InternalDatabaseManager.upsertPoi(mInternalDb, poi);
	}

	public void updatePoiStatus(int newStatus) {
		InternalDatabaseManager.updatePoiStatus(mInternalDb, newStatus);
	}

	public long upsertSpecialInterests(SpecialInterests specialInterests) {
		return InternalDatabaseManager.upsertSpecialInterests(mInternalDb, specialInterests);
	}

	public ArrayList<SpecialInterests> getAllSpecialInterests() {
		return InternalDatabaseManager.getAllSpecialInterests(mInternalDb);
	}

	/**********************************
	 * Internal database: bookmarks
	 **********************************/

	public void migrateBookmarks() {
		InternalDatabaseManager.migrateBookmarks(mInternalDb);
	}

	/**
	 * Each inner list holds one edition's bookmarks. BookmarksActivity passes
	 * Constants.GET_BOOKMARKS_ALL to get every edition and reads each list's first element to find
	 * its edition, so it relies on no inner list being empty.
	 */
	public ArrayList<List<Bookmark>> getBookmarks(long emagId) {
		return InternalDatabaseManager.getBookmarks(mInternalDb, emagId);
	}

	public Bookmark getBookmark(long emagId, long resourceId) {
		return InternalDatabaseManager.getBookmark(mInternalDb, emagId, resourceId);
	}

	public long insertBookmark(Bookmark bookmark) {
		return InternalDatabaseManager.insertBookmark(mInternalDb, bookmark);
	}

	public boolean updateBookmark(Bookmark bookmark) {
		return InternalDatabaseManager.updateBookmark(mInternalDb, bookmark);
	}

	/**
	 * Deletes by emag id and resource id, the pair BookmarksActivity uses when a long press
	 * deletes a bookmark.
	 */
	public long deleteResourceBookmark(long emagId, long resourceId) {
		return InternalDatabaseManager.deleteResourceBookmark(mInternalDb, emagId, resourceId);
	}

	public boolean isResourceBookmarked(long emagId, long resourceId) {
		return InternalDatabaseManager.isResourceBookmarked(mInternalDb, emagId, resourceId);
	}

	public boolean isPageBookmarked(long emagId, long pageId) {
		return InternalDatabaseManager.isPageBookmarked(mInternalDb, emagId, pageId);
	}

	public ArrayList<Long> getBookmarkedEmags() {
		return InternalDatabaseManager.getBookmarkedEmags(mInternalDb);
	}
}
