/*
 * Stand-in for Flurry's analytics agent: sessions, errors and events are written to the log and
 * nothing is sent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Each call here becomes one line under the tag FlurryAgent, at error level only for onError.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started: " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session ended");
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.e(TAG, errorClass + " error " + errorId + ": " + message);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Log.i(TAG, (timed ? "timed event started: " : "event: ") + eventId + " " + parameters);
    }

    public static void endTimedEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "timed event ended: " + eventId + " " + parameters);
    }
}
