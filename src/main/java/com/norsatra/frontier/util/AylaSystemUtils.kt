/*
 * Static helpers that write tagged debug and error lines to the Android log, forward messages to
 * the Crashlytics log, and report whether the device has a connected active network. Every member
 * lives in the companion object and is exposed to Java as static, and none of them keeps state
 * between calls.
 */
package com.norsatra.frontier.util

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.crashlytics.android.Crashlytics

/*
 * Support methods for Ayla logging, status saving and reachability.
 */
class AylaSystemUtils {

    companion object {

        /**
         * Gets the service location.
         *
         * @return The service location.
         */
        @JvmStatic
        val serviceLocation: String
            get() = ""


        @JvmStatic
        fun logInfo(tag: String, flag: Int, time: Long, msg: String) {
            // The message is prefixed with tag, flag and time, so tag "X", flag 1, time 5 and msg
            // "m" log "X 1 5: m" under tag X.
            val output = String.format("%s %d %d: %s", tag, flag, time, msg)
            Log.d(tag, output)
        }

        @JvmStatic
        fun logError(tag: String, flag: Int, time: Long, msg: String) {
            val output = String.format("%s %d %d: %s", tag, flag, time, msg)
            Log.e(tag, output)
        }

        @JvmStatic
        fun saveToLog(msg: String) {
            Crashlytics.log(msg)
        }

        @JvmStatic
        fun networkIsReachable(context: Context): Boolean {
            // A null ConnectivityManager or no active network leaves connected false, so the
            // method reports unreachable instead of throwing.
            val mgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            var connected = false

            mgr?.activeNetworkInfo?.let {
                if (it.isConnected) {
                    connected = true
                }
            }

            return connected
        }
    }
}
