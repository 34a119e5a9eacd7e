package com.welderel.pressmatrix.android.dom;

/**
 * One page of a document: its zero-based number and the absolute path of its (encrypted) image.
 */
public class Page {

    private final int mPageNumber;
    private final String mBitmapUri;

    public Page(int pageNumber, String uri) {
        mPageNumber = pageNumber;
        mBitmapUri = uri;
    }

    public String getBitmapUri() {
        return mBitmapUri;
    }
}
