/*
 * Nothing leaves the device here and the API key is ignored, unlike Flurry, which reports sessions
 * and events to its servers.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stands in for the Flurry analytics agent: sessions and events are only logged.
 */
public final class FlurryAgent {

	private static final String LOG_TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(LOG_TAG, "onStartSession " + context);
	}

	public static void onEndSession(Context context) {
		Log.d(LOG_TAG, "onEndSession " + context);
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		Log.d(LOG_TAG, "logEvent " + eventName + " " + parameters);
	}

	public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
		Log.d(LOG_TAG, "logEvent " + eventName + " " + parameters + " timed=" + timed);
	}

	public static void endTimedEvent(String eventName) {
		Log.d(LOG_TAG, "endTimedEvent " + eventName);
	}
}
