package com.welderel.pressmatrix.android.database.entity;

/**
 * One image resource of an edition as the image board and gallery show it
 */
public class ViewImage {
    public long mResourceId;
    public long mPageId;
    public int mPageIndex;
    public String mImagePath;
}
