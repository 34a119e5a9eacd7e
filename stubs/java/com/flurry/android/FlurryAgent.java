package com.flurry.android;

import java.util.Map;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics agent (the analytics service's client library). It sends nothing
 * anywhere: it only writes each session call and event, with its parameters, to the log under the tag
 * "FlurryAgent".
 */
public final class FlurryAgent {

	private static final String LOG_TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(LOG_TAG, "onStartSession " + context.getClass().getSimpleName() + " key=" + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.d(LOG_TAG, "onEndSession " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		logEvent(eventId, parameters, false);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.d(LOG_TAG, "logEvent " + eventId + (timed ? " (timed) " : " ") + parameters);
	}

	public static void endTimedEvent(String eventId) {
		Log.d(LOG_TAG, "endTimedEvent " + eventId);
	}
}
