/*
 * Stand-in for Flurry analytics (the registry's Flurry lacks the calls the app makes): each event
 * and session goes to the Android log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /** Flurry's own debug output; the stand-in has none beyond its event log. */
    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
        log("init " + context.getPackageName());
    }

    public static void onStartSession(Context context, String apiKey) {
        log("session start " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        log("session end " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        log("event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log("event " + eventId + " " + parameters);
    }

    private static void log(String message) {
        Log.i(TAG, message);
    }
}
