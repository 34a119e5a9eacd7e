/*
 * Names the settings keys and holds the hotzones icon value read under them.
 */
package com.welderel.pressmatrix.android.jsonentity;

public class Settings {
    public static final String KEY_SETTINGS = "settings";
    public static final String KEY_HOTZONES_ICON = "hotzones_icon";
   
    public String mHotzonesIcon;
}
