/*
 * Holds one edition parsed from JSON. The KEY_ constants name the object's keys, and
 * KEY_EDITIONS_ARRAY names the array that holds the editions. isPublished applies the same
 * profile-or-archive rule as the database issue entity.
 */
package com.welderel.pressmatrix.android.jsonentity;

public class Edition {
    public static final String KEY_COVER_URL = "cover_url";
    public static final String KEY_PREVIEW = "preview";
    public static final String KEY_PREVIEW_URL = "preview_url";
    public static final String KEY_PUBLISHED_AT = "published_at";
    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_FILE_SIZE = "filesize";
    public static final String KEY_VERSION = "version";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_TITLE = "title";
    public static final String KEY_AUTHORIZE_URL = "authorize_url";
    public static final String KEY_PURCHASE_URL = "purchase_url";
    public static final String KEY_PRICE = "price";
    public static final String KEY_CURRENCY = "currency";
    public static final String KEY_ID = "id";
    public static final String KEY_ARCHIVE = "archive";
    public static final String KEY_EDITION = "edition";
    public static final String KEY_EDITIONS_ARRAY = "editions";

    public String mCoverUrl;
    public String mPreview;
    public String mPreviewUrl;
    public String mToken;
    public String mTitle;
    /**
     * Version is a double here, while the database entity keeps it as a String.
     */
    public double mVersion;
    public String mAuthorizeUrl;
    public String mPurchaseUrl;
    public String mCurrency;
    /**
     * Publication time kept as a long, unlike the String release date in the database entity.
     */
    public long mPublishedAt;
    public long mFileSize;
    /**
     * Category id kept as a String, while the database entity stores it as an int.
     */
    public String mCategoryId;
    public int mPrice;
    public long mId;
    public boolean mArchive;
    public String mAppleProductId;
    public boolean mIsFromProfileUrl;
    public boolean mIsFromArchiveUrl;
    
    /**
     * True if either source flag is set.
     */
    public boolean isPublished() {
        return mIsFromProfileUrl || mIsFromArchiveUrl;
    }
}
