package com.welderel.pressmatrix.android.dom;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.database.entity.internal.Emag;

import java.util.Arrays;

/**
 * The document object, containing the pages of the document and their files
 */
public class Document {
    private static final String LOG_TAG = "Document";

    /** The document's location on disk */
    public String mRootFolder;

    /**
     * Stays null if loading fails before or at getPageIds, so getPageId and getPagePosition need a
     * successful open first.
     */
    public Long[] mPageIds;

    /** The document's unique id */
    public long mId;

    /** The paths of the document's pages */
    public String[] mPageUris;

    /** Indicating if the document is open (or closed) */
    private boolean mOpen = false;

    private int mCurrentPageNumber = 0;

    /** Open a document */
    protected void _open(SQLiteDatabase db) {
        getContent(db);
    }

    private void getContent(SQLiteDatabase db) {
        try {
            // Folder paths are concatenated directly, so mRootFolder must end with a separator.
            mPageUris = PressMatrixApplication.getDatabaseAdapter().getPagesUri(db, this.mRootFolder);
            mPageIds = PressMatrixApplication.getDatabaseAdapter().getPageIds(db);
        } catch (Exception e) {
            // Only the URIs are reset. mPageIds keeps whatever it held, and pageExists then
            // reports false for every page.
            this.mPageUris = null;
            Log.e(LOG_TAG, "[Error in getContent()]",e);
        }
    }

    /**
     * Returns the name of the document, which will be its issue's title
     * 
     * @return the document's title
     */
    public String getTitleName() {
        String titleName = "";

        // Ids up to 2 skip the database lookup and get a fixed title key.
        if (this.mId <= 2) {
            titleName = "help_emag";
        } else {
            Emag emag = PressMatrixApplication.getDatabaseAdapter().getEmag(this.mId);

            if (emag != null) {
                titleName = emag.titleName;
            }
        }

        return titleName;
    }

    /**
     * Returns the document's page requested
     * 
     * @param pageNumber
     *            The page's number
     * @return the page requested
     */
    public Page getPage(int pageNumber) {
        // Indexes mPageUris directly, so pageNumber here is zero-based and throws when out of
        // range.
        return new Page(pageNumber, this.mPageUris[pageNumber]);
    }

    public Page getCurrentPage() {
        return getPage(this.mCurrentPageNumber);
    }

    public long getPageId(int pageNumber) {
        // Out-of-range numbers at the top return 0 instead of throwing. A negative number still
        // throws.
        return pageNumber < this.mPageIds.length ? this.mPageIds[pageNumber] : 0;
    }

    public int getPagePosition(long id) {
        // The long is boxed to Long, so equals matches by value. Returns -1 when the id is not in
        // the list.
        return Arrays.asList(this.mPageIds).indexOf(id);
    }

    // returns the generated image path of the current page.
    public String getSmallPageImagePath() {
        String curPagePath =  this.mPageUris[this.mCurrentPageNumber];
        // For example, root "/data/e/" and URI "pages/p3.jpg" give "/data/e/generated/p3.jpg". A
        // URI with no slash is used whole.
        return this.mRootFolder + "generated/" + curPagePath.substring(curPagePath.lastIndexOf("/") + 1);
    }

    // returns the generated image path of the specified page index.
    public String getPageImagePath(int pageNumber) {
        String pagePath =  this.mPageUris[pageNumber];
        return this.mRootFolder + "generated/" + pagePath.substring(pagePath.lastIndexOf("/") + 1);
    }

    /** Open the current document */
    public void open(SQLiteDatabase db) {
        // The flag is set even when getContent failed, so a second open does not reload.
        if (!this.mOpen) {
            _open(db);
            this.mOpen = true;
        }
    }

    /** Check the existence of a page */
    public boolean pageExists(int pageNumber) {
        // Valid numbers here are 1 to length, unlike the zero-based index used by getPage.
        return this.mPageUris != null ? pageNumber >= 1 && pageNumber <= this.mPageUris.length : false;
    }

    /** Set the current page number */
    public void setCurrentPageNumber(int currentPageNumber) {
        // Negative values are clamped to 0. There is no upper bound.
        this.mCurrentPageNumber = currentPageNumber < 0 ? 0 : currentPageNumber;
    }
    
    /** get the current page number */
    public int getCurrentPageNumber() {
        return this.mCurrentPageNumber;
    }
}
