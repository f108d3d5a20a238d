package com.pelnotra.data.sdk.data;

import android.util.Log;

/**
 * The SDK's log, and one check-in day of the summary page as DataEvent reads it from the server.
 */
public final class Logger {
    private static final String TAG = "Pelnotra";

    /**
     * The day's number, e.g. "3"; the dialog sends it as "days" of the dta_check counter.
     */
    public String days;
    /**
     * The day's points as a whole number, e.g. "20".
     */
    public String points;
    /**
     * Not 0 while the day waits to be checked in; the dialog clears it after a check-in.
     */
    public int pending;

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
