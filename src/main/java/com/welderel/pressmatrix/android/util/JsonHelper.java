/*
 * Reads optional fields from org.json objects by a requested class, returning a default value in
 * place of an exception when the field is missing; the constants name JSON fields for callers.
 */
package com.welderel.pressmatrix.android.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {

    public static final String KEY_URL = "url";
    public static final String AUTHORIZATION_REQUIRED = "authorization_required";
    public static final String KEY_EDITIONS = "editions";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_ADVERTISING = "advertising";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_TEMPLATE = "template";



    /**
     * Only the seven listed classes are accepted, compared by equals, so a primitive class such as
     * int.class does not match Integer.class and throws IllegalArgumentException; missing fields
     * yield null for JSONObject and JSONArray, 0 for the numeric types and false for Boolean.
     */
    public static <T> T opt(JSONObject jObj, String name, Class<T> type) {
        T result = null;
        if (type.equals(JSONObject.class)) {
            result = (T) jObj.optJSONObject(name);
        } else if (type.equals(JSONArray.class)) {
            result = (T) jObj.optJSONArray(name);
        } else if (type.equals(String.class)) {
            result = (T) jObj.optString(name, "");// EMPTY STRING!!!
        } else if (type.equals(Integer.class)) {
            result = (T) Integer.valueOf(jObj.optInt(name, 0));
        } else if (type.equals(Long.class)) {
            result = (T) Long.valueOf((jObj.optLong(name, 0)));
        } else if (type.equals(Double.class)) {
            result = (T) Double.valueOf((jObj.optDouble(name, 0)));
        } else if (type.equals(Boolean.class)) {
            result = (T) Boolean.valueOf((jObj.optBoolean(name, false)));
        } else {
            throw new IllegalArgumentException("Unsupported type " + type.toString());
        }
        return result;
    }

}
