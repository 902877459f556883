/*
 * Writes a device's temperature format back to it, then sets the device clock once fresh device
 * info arrives. setClock clears the per-dsn flag, writes the unit and records when that write
 * succeeded. It then refetches the device info, and a successful fetch calls onDatainfoUpdate.
 * That method runs on a new thread and calls sendSetClock only when the flag is still false and
 * the info is no older than the recorded time. sendSetClock sets the flag and writes the clock
 * value that TimezoneHelper computes.
 */
package tw.rendalia.norsatra

import android.util.Log
import com.crashlytics.android.Crashlytics
import com.norsatra.frontier.Constants
import com.norsatra.frontier.moudle.DeviceDetail
import com.norsatra.frontier.util.NorsaTraDevice
import java.util.Date

class SetClockHelper {

    companion object {
        val TAG = "SetClockHelper"
        /**
         * Per-dsn time at which the format write succeeded; device info updated before this moment
         * is treated as stale.
         */
        var startTime = hashMapOf<String, Date>()
        /**
         * Per-dsn flag that becomes true once a clock send has begun in the current setClock
         * round, and is reset to false by setClock.
         */
        var flags = hashMapOf<String, Boolean>()


        fun setClock(device: NorsaTraDevice, callback: ((Exception?) -> Void?)?) {
            Log.d(TAG, "setClock")
            val dsn = device.dsn
            // Reopens the round first, so a later info update for this dsn may send the clock
            // again.
            clearSetClockFlag(dsn)
            // Without device info the current unit is unknown, so the callback gets an error.
            val info = device.getProperty(Constants.DEVICE_PROPERTIES_KEY_GET_DEVICE_INFO)?.value as String?
            if (info == null) {
                callback?.invoke(Exception("device info not found"))
                return
            }
            val deviceDetail = DeviceDetail()
            deviceDetail.setDeviceDetailByResponseString(info)
            val currentUnit = deviceDetail.getTempFormat()
            // Writes the unit the device already reports; only the success block starts the timing
            // and the refetch.
            device.setProperty(Constants.DEVICE_PROPERTIES_KEY_SYS_TEMP_FORMAT, currentUnit, {
                startTime[dsn] = Date()
                Log.d(TAG, "sendReqDeviceInfo Success, now: " + startTime)
                Crashlytics.log("sendReqDeviceInfo Success, now: " + startTime)
                // A failed fetch is only logged, and the callback below still reports success
                // because it follows the format write, not the fetch.
                device.fetchProperties(listOf(Constants.DEVICE_PROPERTIES_KEY_GET_DEVICE_INFO), { onDatainfoUpdate(device) }, {
                    Log.d(TAG, "fetch device info failure")
                })
                callback?.invoke(null)
            }, {
                callback?.invoke(it)
            })
        }

        fun onDatainfoUpdate(device: NorsaTraDevice) {
            Log.d(TAG, "onDatainfoUpdate")
            // The check and the send hold one lock, so two updates cannot both find the clock unsent.
            Thread { synchronized(this) {
                val dsn = device.dsn
                if (isSendSetClock(dsn)) {
                    Log.d(TAG, "onDatainfoUpdate skip " + dsn)
                    return@Thread
                }
                val start = startTime[dsn]
                val property = device.getProperty(Constants.DEVICE_PROPERTIES_KEY_GET_DEVICE_INFO)
                val updateAt = property?.dataUpdatedAt
                if (start == null || updateAt == null) {
                    Log.d(TAG, "start == null || updateAt == null")
                    Crashlytics.log("onDatainfoUpdate: start == null || updateAt == null")
                    return@Thread
                }
                Log.d(TAG, "updateAt: $updateAt, (${property?.lastUpdateSource}), startAt: $start")
                // Equal times count as fresh, so info updated at the very instant of the start
                // still sends the clock.
                if (!updateAt.before(start)) {
                    sendSetClock(device)
                }
            } }.start()
        }

        fun sendSetClock(device: NorsaTraDevice) {
            Log.d(TAG, "sendSetClock")
            val dsn = device.dsn
            // Set before the asynchronous timezone request and while onDatainfoUpdate holds the
            // lock, so a later update in this round is skipped even if the request is pending or
            // fails.
            setSetClockFlag(dsn)
            TimezoneHelper.getTimezone(device, { v ->
                device.setProperty(Constants.DEVICE_PROPERTIES_KEY_SET_CLOCK, v,
                        { Log.d(TAG, "complete set clock") },
                        { Log.d(TAG, "set clock failure") })
            }, {
                Log.d(TAG, "get timezone failure")
                Crashlytics.log("get timezone failure")
            })
        }

        private fun clearSetClockFlag(dsn: String) {
            Log.d(TAG, "clearSetClockFlag for $dsn")
            flags[dsn] = false
        }

        private fun setSetClockFlag(dsn: String) {
            Log.d(TAG, "setSetClockFlag for $dsn")
            flags[dsn] = true
        }

        internal fun isSendSetClock(dsn: String): Boolean {
            // A dsn that setClock never reset reads as already sent, so updates for it do nothing.
            return flags[dsn] ?: true
        }
    }
}
