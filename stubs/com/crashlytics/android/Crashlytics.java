// Stand-in for the Crashlytics crash-reporting service: every call is written to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Nothing is recorded as a non-fatal report here; the real Crashlytics queues the throwable
     * for upload, while this stub only prints it.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setLong(String key, long value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "user email = " + email);
    }
}
