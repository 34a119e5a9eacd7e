package com.google.android.gcm;

import java.util.Arrays;
import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Stand-in for the GCM push client (the push service's client library). No push service is
 * contacted: register() makes up a registration id at once and keeps it, with the
 * registered-on-server flag, in its own preferences file "com.google.android.gcm".
 */
public final class GCMRegistrar {

	private static final String LOG_TAG = "GCMRegistrar";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Every device can register with the stand-in. */
	public static void checkDevice(Context context) {
	}

	/** The stand-in needs no manifest entries. */
	public static void checkManifest(Context context) {
	}

	/** @return the kept registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = "stub-" + UUID.randomUUID();
		Log.d(LOG_TAG, "register " + Arrays.toString(senderIds) + " -> " + regId);
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).putBoolean(PROPERTY_ON_SERVER, false)
				.commit();
	}

	public static void unregister(Context context) {
		Log.d(LOG_TAG, "unregister");
		getPreferences(context).edit().remove(PROPERTY_REG_ID).remove(PROPERTY_ON_SERVER).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
