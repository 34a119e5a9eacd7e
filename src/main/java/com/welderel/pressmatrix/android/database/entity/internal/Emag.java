/*
 * Maps one issue row. The constants give the table and column names, and the public fields hold
 * the row's values. isPublished reports whether the issue arrived through the profile or the
 * archive URL. Several fields use camelCase while their columns use underscores, so code that maps
 * between them must pair each constant with its field by hand.
 */
package com.welderel.pressmatrix.android.database.entity.internal;

/** 
 * The emag entity class 
 */
public class Emag {
    /** The entity's name */
    public static final String TABLE = "emag";

    /** The entity's fields */
    public static final String INTERNAL_ID = "id";
    /**
     * EMAG_TOKEN and TOKEN hold the same string, so either one addresses the single token column.
     */
    public static final String EMAG_TOKEN = "token";
    public static final String TOKEN = "token";
    public static final String ADVERT_TEMPLATE = "advert_template";
    public static final String CATEGORY_ID = "category_id";
    public static final String ORIGINAL_ID = "original_id";
    public static final String COVER_URL = "cover_url";
    public static final String CONTENT_HTML = "content_html";
    public static final String PREVIEW_HTML = "preview_html";
    public static final String VERSION = "version";
    public static final String TITLE_NAME = "title_name";
    public static final String RELEASE_DATE = "release_date";
    public static final String EMAG_ROOT = "emag_root";
    public static final String AUTHORIZE_URL = "authorize_url";
    public static final String PURCHASE_URL = "purchase_url";
    public static final String PURCHASED = "purchased";
    public static final String IS_ADVERT_ENABLED = "is_advert_enabled";
    public static final String IS_FROM_PROFILE_URL = "is_from_profile_url";
    public static final String IS_FROM_ARCHIVE_URL = "is_from_archive_url";
    public static final String ARCHIVED = "archived";
    public static final String FILE_SIZE = "file_size";
    
    public static final String ISSUE_NAME = "issue_name";
    public static final String PRICE_VALUE = "price_value";
    public static final String PUBLISHER_NAME = "publisher_name";
    public static final String PRICE_CURRENCY = "price_currency";
    public static final String PREVIEW_URI = "preview_uri";
    public static final String URI = "uri";
    
    
    public long id;
    public long fileSize;
    public int category_id;
    public boolean archived;
    public long original_id;
    /**
     * Held in the column named by EMAG_TOKEN or TOKEN, not a column called emagToken.
     */
    public String emagToken;
    public String coverUrl;
    public String contentHtml;
    public String previewUri;
    public String version;
    public String titleName;
    public String releaseDate;
    public String authorizeUrl;
    public String purchase_url;
    /**
     * Price kept as an int, with its currency in price_currency.
     */
    public int price_value;
    /**
     * Stored as a String rather than a boolean, unlike archived and the other flags.
     */
    public String purchased;
    public boolean isAdvertEnabled;
    public boolean isFromProfileUrl;
    public boolean isFromArchiveUrl;
    public String price_currency;   
    public String advert_template;
    public int lastOpenedPageNumber;
    
    /** return true if the emag came from the profile or the archive URL */
    public boolean isPublished() {
        // True when either source flag is set, and false only when both are false.
        return isFromProfileUrl || isFromArchiveUrl;
    }

}
