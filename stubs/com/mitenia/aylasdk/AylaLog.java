// Stand-in for the vendor SDK's logger: writes to android.util.Log at or above the console level.
package com.mitenia.aylasdk;

import android.util.Log;

public class AylaLog {
    public enum LogLevel { Verbose, Debug, Info, Warning, Error, None }

    private static LogLevel consoleLevel = LogLevel.Error;

    public static void setConsoleLogLevel(LogLevel level) {
        consoleLevel = level;
    }

    public static void d(String tag, String message) {
        if (consoleLevel.compareTo(LogLevel.Debug) <= 0) Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        if (consoleLevel.compareTo(LogLevel.Error) <= 0) Log.e(tag, message);
    }
}
