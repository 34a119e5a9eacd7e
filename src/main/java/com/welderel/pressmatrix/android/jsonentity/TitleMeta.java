/*
 * Groups a title's parsed metadata: settings, category and edition lists, advert details, a point
 * of interest, text, an icon, terms links and special interests. hasCategoryWithId checks the
 * category list for a numeric id.
 */
package com.welderel.pressmatrix.android.jsonentity;

import com.welderel.pressmatrix.android.database.entity.internal.Poi;
import com.welderel.pressmatrix.android.database.entity.internal.SpecialInterests;

import java.util.ArrayList;
import java.util.List;

public class TitleMeta {
    public static final String KEY_TITLE_META = "title_meta";
    public static final String KEY_ARCHIVE_URL = "archive_url";
    public static final String KEY_TITLE_TEXT = "title_text";
    public static final String KEY_ICON = "icon";
    
    public Settings mSettings;
    public List<CategoryJSON> mCategories;
    public List<Edition> mEditions;
    public String mAdvertTimestamp;
    public String mAdvertUrl;
    public Poi mPoi;
    public String mTitleText;
    public String mIcon;
	public String mTermsURL;
	public String mConditionsURL;
	public ArrayList<SpecialInterests> mSpecialInterests;

    /**
     * Converts the int to its decimal string and compares it for equality, so an id stored as "07"
     * does not match 7. An empty list returns false. A null mCategories, or a category with a null
     * mId, throws NullPointerException.
     */
    public boolean hasCategoryWithId(int categoryId) {
        for (CategoryJSON category : mCategories) {
            if (category.mId.equals(String.valueOf(categoryId))) {
                return true;
            }
        }
        return false;
    }
}
