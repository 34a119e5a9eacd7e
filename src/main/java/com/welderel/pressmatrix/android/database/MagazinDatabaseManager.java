/*
 * Reads a magazine's SQLite database and turns its page, resource and hotzone records into
 * cursors, lists and file paths for the rest of the app. The helper class only opens the database,
 * because its create and upgrade hooks are empty; every query is a static method that takes an
 * already opened SQLiteDatabase. All queries read from three tables or views, page_view,
 * resource_view and hotzone_view, and most join hotzones or pages to their resource by id. Methods
 * that return a Cursor leave closing it to the caller, while the list, array and string methods
 * close their own cursors.
 */
package com.welderel.pressmatrix.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welderel.pressmatrix.android.database.entity.ViewHotzone;
import com.welderel.pressmatrix.android.util.Constants;

import java.util.ArrayList;

public class MagazinDatabaseManager extends SQLiteOpenHelper {
	
	private static final String LOG_TAG = "MagazinDatabaseManager";

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "emag.db";

	/**
	 * Opens the database named "emag.db" at schema version 1, in the location SQLiteOpenHelper
	 * uses for a bare name.
	 */
	public MagazinDatabaseManager (Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
	/**
	 * Takes the database file path and version from the caller, so one helper type can open any
	 * magazine file.
	 */
	public MagazinDatabaseManager (Context ctx, String absoluteDbFilePath, int version) {
		super (ctx, absoluteDbFilePath, null, version);
	}

	/**
	 * Empty, so opening a file that lacks the tables builds no schema; the queries below then
	 * fail, log the error and return their fallback value.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	/**
	 * Empty, so a version change alters nothing in the stored data.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Returns every hotzone on the page with its resource fields, or null if the query throws; the
	 * hotzone id comes back under the alias hotzone_id, not id, so cursor readers must use that
	 * name.
	 */
	public static Cursor getPageResources(SQLiteDatabase db, long page_id) {
		Cursor cursor = null;

		try {
			String[] selectionArgs = new String[] { String
					.valueOf(page_id) };
			cursor = db
					.rawQuery(
							"select " +
									"hv.x AS x, " +
									"hv.y AS y, " +
									"hv.width AS width, " +
									"hv.height AS height, " +
									"rv.content AS content, " +
									"rv.type_id AS type_id, " +
									"rv.source_id AS source_id, " +
									"hv.id AS hotzone_id, " +
									"hv.resource_id AS resource_id " +
								"from hotzone_view hv " +
								"join resource_view rv on rv.id = hv.resource_id " +
								"where hv.page_id=?",
							selectionArgs);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "::getPageResource", ex);
		}

		return cursor;
	}
	
	/**
	 * Builds one ViewHotzone per hotzone on the page. Returns an empty list when the page has none
	 * or when the query fails.
	 */
	public static ArrayList<ViewHotzone> getAllPageHotzones (SQLiteDatabase database, long pageID) {
		ArrayList<ViewHotzone> hotzones = new ArrayList<ViewHotzone>();
		try {
			String[] selectionArgs = new String[] { String.valueOf(pageID) };
			String selectQuery = 
					 "SELECT "
					 + "hv.x AS x, "
					 + "hv.y AS y, "
					 + "hv.width AS width, "
					 + "hv.height AS height, "
					 + "rv.content AS content, "
					 + "rv.type_id AS type_id, "
					 + "rv.source_id AS source_id, "
					 + "hv.id AS id, "
					 + "hv.resource_id AS resource_id "
					 + "FROM hotzone_view hv "
					 + "JOIN resource_view rv "
					 + "ON rv.id = hv.resource_id "
					 + "WHERE hv.page_id = ? ";
			
			Cursor cursor = database.rawQuery(selectQuery, selectionArgs);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					ViewHotzone hotzone = new ViewHotzone();
					// The page id is copied from the argument, since the query does not select it.
					hotzone.mPageId = pageID;
					hotzone.mId = cursor.getInt(cursor.getColumnIndex("id"));
					hotzone.mResourceId = cursor.getInt(cursor.getColumnIndex("resource_id"));
					hotzone.mSourceId = cursor.getInt(cursor.getColumnIndex("source_id"));
					hotzone.mTypeId = cursor.getInt(cursor.getColumnIndex("type_id"));
					hotzone.mContent = cursor.getString(cursor.getColumnIndex("content"));
					hotzone.mX = cursor.getInt(cursor.getColumnIndex("x"));
					hotzone.mY = cursor.getInt(cursor.getColumnIndex("y"));
					hotzone.mWidth = cursor.getInt(cursor.getColumnIndex("width"));
					hotzone.mHeight = cursor.getInt(cursor.getColumnIndex("height"));
					
					// Runs once per hotzone, after the position and size fields have been filled
					// from the row.
					hotzone.initRect();
					hotzones.add(hotzone);
				}
			}
			cursor.close();
		} catch (Exception ex) {
			Log.e(LOG_TAG, "::getPageResource", ex);
		}
		
		return hotzones;
	}
	
	/**
	 * Like getAllPageHotzones, but keeps only hotzones that point at the given resource on the
	 * given page. The list is usually empty or small, and it is empty on failure.
	 */
	public static ArrayList<ViewHotzone> getHotzone (SQLiteDatabase database, long resourceID, long pageID) {
		ArrayList<ViewHotzone> hotzones = new ArrayList<ViewHotzone>();
		Cursor cursor = null;
		
		try {
			// Order must match the placeholders in the query: resource id first, then page id.
			String[] resourceSelectionArgs = new String[] { 
					String.valueOf(resourceID),
					String.valueOf(pageID)
			};
			
			String resourceSelectQuery = 
					 "SELECT "
					 + "hv.x AS x, "
					 + "hv.y AS y, "
					 + "hv.width AS width, "
					 + "hv.height AS height, "
					 + "rv.content AS content, "
					 + "rv.type_id AS type_id, "
					 + "rv.source_id AS source_id, "
					 + "hv.id AS id, "
					 + "hv.resource_id AS resource_id "
					 + "FROM hotzone_view hv "
					 + "JOIN  resource_view rv "
					 + "ON rv.id = hv.resource_id "
					 + "WHERE hv.resource_id = ? "
					 + "AND hv.page_id = ? ";
			
			cursor = database.rawQuery(resourceSelectQuery, resourceSelectionArgs);
			if (null != cursor) {	
				
				while (cursor.moveToNext()) {
					ViewHotzone hotzone = new ViewHotzone();
					hotzone.mPageId = pageID;
					hotzone.mId = cursor.getInt(cursor.getColumnIndex("id"));
					hotzone.mResourceId = cursor.getInt(cursor.getColumnIndex("resource_id"));
					hotzone.mSourceId = cursor.getInt(cursor.getColumnIndex("source_id"));
					hotzone.mTypeId = cursor.getInt(cursor.getColumnIndex("type_id"));
					hotzone.mContent = cursor.getString(cursor.getColumnIndex("content"));
					hotzone.mX = cursor.getInt(cursor.getColumnIndex("x"));
					hotzone.mY = cursor.getInt(cursor.getColumnIndex("y"));
					hotzone.mWidth = cursor.getInt(cursor.getColumnIndex("width"));
					hotzone.mHeight = cursor.getInt(cursor.getColumnIndex("height"));
					
					hotzone.initRect();
					hotzones.add(hotzone);
				}				
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "::getHotzoneDimensions:: " + ex.getMessage(), ex);
		} finally {
			// The finally block closes the cursor whether the loop ends normally or throws.
			if (null != cursor) {
				cursor.close();
			}
		}
		return hotzones;
	}
	
	/**
	 * @param db
	 * @param page_id
	 * @return Cursor of the page's hotzones whose resource type is 4, 8 or 5
	 */
	public static Cursor getPageMediaResources(SQLiteDatabase db, long page_id) {
		Cursor cursor = null;

		try {
			// The first value binds to the page id; the other three are the allowed type ids, and
			// they bind to the three type_id placeholders in this order.
			String[] selectionArgs = new String[] { 
					String.valueOf(page_id),
					String.valueOf(Constants.RESOURCE_TYPE_VIDEO),
					String.valueOf(Constants.RESOURCE_TYPE_AUDIO),
					String.valueOf(Constants.RESOURCE_TYPE_WIDGET)
			};
			
			// The parentheses keep the three OR tests together, so every row must also be on the
			// requested page; without them any video, audio or widget hotzone from any page would
			// match.
			cursor = db
					.rawQuery(
							"select " +
									"hv.x AS x, " +
									"hv.y AS y, " +
									"hv.width AS width, " +
									"hv.height AS height, " +
									"rv.content AS content, " +
									"rv.type_id AS type_id, " +
									"rv.source_id AS source_id, " +
									"hv.id AS hotzone_id, " +
									"hv.resource_id AS resource_id " +
								"from hotzone_view hv " +
								"join resource_view rv on rv.id = hv.resource_id " +
								" where " +
										"hv.page_id=?" +
								" and (" +
										"rv.type_id=?" +
										" or rv.type_id=?" +
										" or rv.type_id=?" +
								")",
							selectionArgs);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "::getPageMediaResources", ex);
		}

		return cursor;
	}
	
	/**
	 * Get all resources of type image
	 * 
	 * @param database
	 * @return Cursor
	 */
	public static Cursor getAllResourcesOfImageType (SQLiteDatabase database) {
		Cursor cursor = null;
		
		try {
			String[] selectionArgs = new String[] { String.valueOf(Constants.RESOURCE_TYPE_JPEG), String.valueOf(Constants.SOURCE_TYPE_LOCAL) };
			String query = "SELECT rv.id AS id, rv.content AS content, rv.page_id AS page_id FROM resource_view rv WHERE rv.type_id = ? AND rv.source_id = ?";
			
			cursor = database.rawQuery(query, selectionArgs);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "::getAllResourcesOfImageType", ex);
		}
		
		return cursor;
	}
	
	/**
	 * Get image resource content for a given ID.
	 * 
	 * @param database
	 * @param resourceId
	 * @return Cursor
	 */
	public static Cursor getImageResource (SQLiteDatabase database, long resourceId) {
		Cursor cursor = null;
		
		try {
			String[] selectionArgs = new String[] { String.valueOf(resourceId) };
			String query = "SELECT rv.id AS id, rv.content AS content, rv.page_id AS page_id FROM resource_view rv WHERE rv.id = ?";
			
			cursor = database.rawQuery(query, selectionArgs);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "::getAllResourcesOfImageType", ex);
		}
		
		return cursor;
	}

	/**
	 * Reads position, size, type, name and description from resource_view itself, not from a
	 * hotzone row, for the single resource with this id.
	 */
	public static Cursor getImageDetails(SQLiteDatabase db, long resourceId) {
		Cursor cursor = null;

		try {
			String[] selectionArgs = new String[] { String.valueOf(resourceId) };
			String query = "SELECT rv.x AS x, rv.y AS y, rv.width AS width, rv.height AS height, rv.type_id AS type_id, rv.source_id AS source_id, rv.name AS name, rv.description AS description, rv.content AS content FROM resource_view rv WHERE rv.id=?";
			
			cursor = db.rawQuery(query, selectionArgs);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "::getImageDetails", ex);
		}
		return cursor;
	}

	/**
	 * Returns page ids in the order SQLite yields them, since the query has no ORDER BY. An empty
	 * table gives an empty array, but a failure returns null.
	 */
	public static Long[] getPagesId (SQLiteDatabase db) {
		Long[] ids = null;
		ArrayList<Long> tempIdsList = new ArrayList<Long>();
		
		try {
			Cursor cursor = db.rawQuery("select pv.id AS page_id from page_view pv ", null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(cursor.getColumnIndex("page_id"));
					tempIdsList.add(id);
				}
				cursor.close();
			}
			ids = tempIdsList.toArray(new Long[tempIdsList.size()]);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "::getPagesUri", ex);
		}
		
		return ids;
	}
	
	/**
	 * Returns the full path of every page, unordered. On failure it returns the empty array set at
	 * the start, because the array is only replaced after the loop completes.
	 */
	public static String[] getPagesUri(SQLiteDatabase db, String rootFolder) {
		String[] uri = new String[] {};

		ArrayList<String> uriList = new ArrayList<String>();
		try {
			Cursor cursor = db.rawQuery("select pv.path AS content from page_view pv ", null);
			if (null != cursor) {
				while (cursor.moveToNext()) {									
					String resContentRelativePath = cursor.getString(cursor.getColumnIndex("content"));
					// Plain concatenation with no separator: rootFolder "/data/mag/" and path
					// "pages/p1.jpg" give "/data/mag/pages/p1.jpg", so rootFolder must end with
					// the separator the stored paths expect.
					String resContent = rootFolder + resContentRelativePath;
					
					uriList.add(resContent);
				}
				cursor.close();
			}
			uri = uriList.toArray(new String[uriList.size()]);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "::getPagesUri", ex);
		}

		return uri;
	}
	
	/**
	 * Same paths as getPagesUri, but sorted by page_index. The id column is selected but not read.
	 * If an error occurs partway, the paths gathered so far are still returned.
	 */
	public static ArrayList<String> getPagesDetails (SQLiteDatabase db, String rootFolder) {
		ArrayList<String> uriList = new ArrayList<String>();
		try {
			String pagesDetailsQuery =
					 "SELECT "
					 + "pv.path AS content, "
					 + "pv.id AS id "
					+ "FROM page_view pv "
					+ "ORDER BY pv.page_index ";
			
			Cursor cursor = db.rawQuery(pagesDetailsQuery, null);
			if (null != cursor) {
				while (cursor.moveToNext()) {									
					String resContentRelativePath = cursor.getString(cursor.getColumnIndex("content"));
					String resContent = rootFolder + resContentRelativePath;
					
					uriList.add(resContent);
				}
				cursor.close();
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "::getPagesDetails:: " + ex.getMessage(), ex);
		}

		return uriList;
	}

	/**
	 * @param db
	 * @return Cursor of emag html resources
	 */
	public static Cursor getAllHtmlResources(SQLiteDatabase db) {
		Cursor cursor = null;
		
		try {
			// must be checked if null - NullPointerException
			if (db != null) {
				cursor = db.rawQuery("select " +
									"rv.content AS content, " +
									"rv.source_id AS source_id, " +
									"rv.id AS resource_id, " +
									"pv.path AS page_path, " +
									"pv.id AS id, " +
									"rv.page_id AS page_id " +									
								"from resource_view rv " +
								"join page_view pv on pv.id = rv.page_id " +
								"where rv.type_id=2" ,
							null);
			}
			
		} catch (Exception ex) {
			if(cursor != null)
				cursor.close();
			Log.e(LOG_TAG, "::getAllHtmlResources", ex);
		}
		
		return cursor;
	}
	
	/**
	 * Each row pairs a widget resource with its page: page_resource_id is the page row's own
	 * resource_id, and id is the page id.
	 */
	public static Cursor getAllWidgetResources(SQLiteDatabase db) {
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery( "select " + 
					"rv.content AS content, " +
					"rv.source_id AS source_id, " +
					"rv.id AS resource_id, " +
					"pv.resource_id AS page_resource_id, " +
					"pv.id AS id " +
					"from resource_view rv " +
					"join page_view pv on pv.id = rv.page_id " +
					"where rv.type_id=?" ,
				new String[] { String.valueOf(Constants.RESOURCE_TYPE_WIDGET) });
			
		} catch (Exception ex) {
			Log.e(LOG_TAG, "::getAllWidgetResources", ex);
		}
		
		return cursor;
	}
	
	/**
	 * Returns the first matching page's path, or an empty string if no page has that id or the
	 * query fails. The id is a long, so concatenating it into the SQL can only add digits and a
	 * sign.
	 */
	public static String getPageResourceContentPath (SQLiteDatabase database, long pageId) {
		String path = ""; 
		try {
			String pageIdStr = String.valueOf(pageId);
			
			String selectQuery =
				"SELECT " +
					"pv.path AS content " +
				"FROM page_view pv " +
				"WHERE pv.id = " + pageIdStr;
			
			Cursor cursor = database.rawQuery(selectQuery, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndex("content"));
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "::getPageResourceContentPath", e);
		}
		return path;
	}
	
	/**
	 * Because of the join with hotzone_view, a resource not linked to any hotzone gives null even
	 * if it exists. When several hotzones share the resource, each row has the same content, so
	 * the first is enough.
	 */
	public static String getResourceContentPath (SQLiteDatabase database, long resourceId) {
		String path = null; 
		try {
			String resurceId = String.valueOf(resourceId);
			
			String selectQuery = 
					"SELECT rv.content AS content "
					 + "FROM hotzone_view hv "
					 + "JOIN resource_view rv "
					 + "ON rv.id = hv.resource_id "
					 + "WHERE rv.id = ?";
			
			String selectArgs [] = new String[] { resurceId };
			
			Cursor cursor = database.rawQuery(selectQuery, selectArgs);
			if (null != cursor) {
				
				if (cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndex("content"));
				}
				
				cursor.close();
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "::getResourceContentPath:: " + ex.getMessage(), ex);
		}
		return path;
	}
	
	/**
	 * Returns the page's page_index, or 1 when no page has that id or the query fails; a caller
	 * cannot tell that default apart from a real index of 1.
	 */
	public static int getPageIndex (SQLiteDatabase db, long pageId) {
		int pageIndex = 1;
		
		Cursor cursor = null;
		try {
			String selectQuery =
				"SELECT " +
					"pv.page_index AS page_index " +
				"FROM page_view pv " +
				"WHERE pv.id = " + pageId;
			
			cursor = db.rawQuery(selectQuery, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					pageIndex = cursor.getInt(cursor.getColumnIndex("page_index"));
				}
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "::getPageIndex:: " + ex.getMessage(), ex);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		
		return pageIndex;
	}
}
