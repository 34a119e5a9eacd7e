package com.welderel.pressmatrix.android.database.entity.internal;

/**
 * The special interests entity: one link of the special interests list
 */
public class SpecialInterests {
    /** The entity's name */
    public static final String TABLE = "specialinterests";

    /** The entity's fields */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String ICON_URI = "icon_uri";
    public static final String ACTION = "action";
    public static final String URI = "uri";

    public long mId;
    public String mName;
    public String mIconUri;
    /** bit 0 clear: open the uri in the internal browser; set: hand it to the system (ACTION_VIEW) */
    public int mAction;
    public String mUri;
}
