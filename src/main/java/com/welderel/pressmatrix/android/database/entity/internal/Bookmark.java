/*
 * Maps one bookmark row. The string constants name the table and its columns, and the public
 * fields hold one row's values. One constructor builds a new bookmark from its content details,
 * and toString renders it for logging.
 */
package com.welderel.pressmatrix.android.database.entity.internal;

/**
 * Bookmark entity
 */
public class Bookmark { 
    /** The entity's names */
    public static final String TABLE  = "bookmark";

    /** The entity's fields */
    public static final String ID = "id";
    public static final String EMAG_ID = "emag_id";
    public static final String PAGE_ID = "page_id";
    public static final String RESOURCE_ID = "resource_id";
    public static final String RESOURCE_TYPE = "resource_type";
    public static final String SOURCE_TYPE = "source_type";
    public static final String REF_HTML = "ref_html";
    public static final String THUMBNAIL = "thumbnail";
    public static final String CONTENT_PATH = "content_path";
    public static final String TIMESTAMP = "timestamp";
    public static final String PAGE_NUMBER = "page_number";
    public static final String ARTICLE_ID = "article_id";
    
    /**
     * Field names repeat the column strings, for example emag_id for EMAG_ID, so the mapping can
     * be read off directly.
     */
    public long id;    
    public long emag_id;
    public long page_id;
    public long resource_id;
    public int resource_type;
    public int source_type;    
    public String content_path;
    public long timestamp;

    /**
     * Leaves every field at its default: 0 for numbers and null for content_path.
     */
    public Bookmark() {
    }

    /**
     * Leaves id and timestamp at 0, so they have to be assigned separately before they mean
     * anything.
     */
    public Bookmark(long emagId, long resourceId, String contentPath, int resourceType, int sourceType, long pageId) {
        this.emag_id = emagId;
        this.resource_id = resourceId;
        this.content_path = contentPath;
        this.resource_type = resourceType;
        this.source_type = sourceType;
        this.page_id = pageId;
    }
    
    /**
     * Prints each field as a label and value pair in declaration order; a null content_path
     * appears as "null".
     */
    public String toString(){
        StringBuilder bookmarkString = new StringBuilder();
        bookmarkString.append("id: ").append(id)
                      .append(" emagId: ").append(emag_id)
                      .append(" page id: ").append(page_id)
                      .append(" resourceId: ").append(resource_id)
                      .append(" resourceType: ").append(resource_type)
                      .append(" sourceType: ").append(source_type)
                      .append(" contentPath: ").append(content_path)
                      .append(" timestamp: ").append(timestamp);
        return bookmarkString.toString();
    }
}
