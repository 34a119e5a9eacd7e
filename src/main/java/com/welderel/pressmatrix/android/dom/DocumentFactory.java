package com.welderel.pressmatrix.android.dom;

import android.database.sqlite.SQLiteDatabase;

/**
 * Builds the Document of an edition from its emag.db.
 */
public class DocumentFactory {

    private static DocumentFactory sInstance;

    private DocumentFactory() {}

    public static synchronized DocumentFactory getInstance() {
        if (sInstance == null) {
            sInstance = new DocumentFactory();
        }
        return sInstance;
    }

    /**
     * A new document on every call: the same id may have moved from the preview folder to the
     * full edition's folder since the last one.
     */
    public Document createDocument(SQLiteDatabase emagDb, long emagId, String rootFolder) {
        Document document = new Document();
        document.mId = emagId;
        document.mRootFolder = rootFolder;
        document.open(emagDb);
        return document;
    }
}
