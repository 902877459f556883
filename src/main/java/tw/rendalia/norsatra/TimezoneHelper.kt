/*
 * Fetches the device's time zone through its aylaDevice and packs the current local weekday and
 * time there into one Int. That Int is passed to the success block. A failed fetch calls the
 * failure block instead.
 */
package tw.rendalia.norsatra

import android.util.Log
import com.android.volley.Response
import com.mitenia.aylasdk.AylaTimeZone
import com.mitenia.aylasdk.error.ErrorListener
import com.norsatra.frontier.Constants
import com.norsatra.frontier.util.NorsaTraDevice
import java.util.Calendar
import java.util.TimeZone

class TimezoneHelper {
    companion object {
        const val TAG = "TimezoneHelper"

        /**
         * Pads values below 16 to two hex digits, e.g. 5 → "05" and 30 → "1e"; values of 256 or
         * more give three or more digits.
         */
        fun toTwoDigitalHex(v: Int): String {
            return when {
                v < 16 -> "0" + Integer.toHexString(v)
                else -> Integer.toHexString(v)
            }
        }

        fun hexToDecimal(v: String): Int {
            return Integer.parseInt(v, 16)
        }

        @JvmStatic
        fun getTimezone(device: NorsaTraDevice, successBlock: (Int) -> Unit, inFailureBlock: () -> Unit) {
            val aylaDevice = device.aylaDevice
            val requestSuccess = Response.Listener<AylaTimeZone> { tz ->
                val tzId = tz.tzId
                Log.d(TAG, "tz id: $tzId")
                val calendar = Calendar.getInstance()
                calendar.timeZone = TimeZone.getTimeZone(tzId)
                // All four fields come from one Calendar, so they describe the same moment in the
                // zone named by tzId.
                var decWeek = calendar.get(Calendar.DAY_OF_WEEK)
                val decHour = calendar.get(Calendar.HOUR_OF_DAY)
                val decMinute = calendar.get(Calendar.MINUTE)
                val decSecond = calendar.get(Calendar.SECOND)

                // Calendar numbers Sunday 1 through Saturday 7 in every locale. The shift gives
                // Monday 1 and Sunday 7 (Sunday: 1 → 0 → 7).
                decWeek--
                if (decWeek == 0) {
                    decWeek = Constants.SUNDAY
                }

                Log.d(TAG, "$decWeek,$decHour,$decMinute,$decSecond")

                val hexWeek = toTwoDigitalHex(decWeek)
                val hexHour = toTwoDigitalHex(decHour)
                val hexMinute = toTwoDigitalHex(decMinute)
                val hexSecond = toTwoDigitalHex(decSecond)

                // From high to low the bytes are week, second, minute and hour. For example,
                // Wednesday 14:05:30 gives week 4 → 3 and "03"+"1e"+"05"+"0e" = "031e050e", which
                // parses to 52299022.
                val hexValue = hexWeek + hexSecond + hexMinute + hexHour

                val decValue = hexToDecimal(hexValue)

                print("hex:" + hexValue + "), dec:" + decValue + ")")

                successBlock(decValue)
            }

            val requestError = ErrorListener { error ->
                Log.d(TAG, "error: ${error.message}")
                inFailureBlock()
            }

            // The result reaches the caller only through these two listeners, because getTimezone
            // itself returns nothing.
            aylaDevice.fetchTimeZone(requestSuccess, requestError)
        }
    }
}
