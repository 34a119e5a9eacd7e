package com.welderel.pressmatrix.android.database.entity.internal;

/**
 * The POI entity: the single row that tells where the POI data comes from and how far it got.
 */
public class Poi {
    /** The entity's name */
    public static final String TABLE = "poi";

    /** The entity's fields */
    public static final String ID = "id";
    public static final String URI = "uri";
    public static final String TIMESTAMP = "timestamp";
    public static final String STATUS = "status";

    public int mId;
    public String mUri;
    public long mTimestamp;
    /** 0 after an upsert; -1 when preparing the data failed */
    public int mStatus;
}
