/*
 * Maps one row of the category table in the internal database: the string constants are its table
 * and column names, and the public fields hold the row's values.
 */
package com.welderel.pressmatrix.android.database.entity.internal;

/**
 * The category entity
 */
public class Category {
    /** The entity's name */
    public static final String TABLE = "category";

    /** The entity's fields */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String COVER_URL = "cover_url";
    public static final String WEIGHT = "weight";

    public long id;
    public String name;
    public String cover_url;
    public int weight;
}
