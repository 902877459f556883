/*
 * Encodes, writes and reads back daily heating programs for thermostat devices through their
 * set_program, req_program and get_program properties. A day's program is a hex string: a
 * two-digit day, then six characters per period (one time byte and two temperature bytes), so six
 * periods give 38 characters and four give 26. Writes go through writeProgram and requests through
 * req_program, and getProgram confirms both by checking the get_program value, retrying after a
 * 3-second delay. The companion keeps the last req_program datapoint so that getProgram can reject
 * a get_program value older than that request.
 */
package tw.rendalia.norsatra

import android.app.Activity
import android.os.Handler
import android.support.annotation.MainThread
import android.util.Log

import com.mitenia.aylasdk.AylaDatapoint
import com.norsatra.frontier.Constants
import com.norsatra.frontier.Util
import com.norsatra.frontier.util.NorsaTraDevice

class ProgramHelper {
    /**
     * One program slot: a start time and two temperature values, each stored as one byte when
     * encoded.
     */
    class Period
    constructor(var hour: Int = 0, var minute: Int = 0, var tempInt: Int = 0, var tempDec: Int = 0) {

        // Zero-padded text, e.g. hour 6 and minute 5 give "06:05".
        val time: String
            get() = String.format("%02d:%02d", hour, minute)
    }


    /**
     * Receives null on success or the exception that ended the operation; setTypeAProgramWith
     * posts it through runOnUiThread.
     */
    interface Callback {
        @MainThread
        operator fun invoke(err: Exception?)
    }

    companion object {
        const val TAG = "ProgramHelper"
        /**
         * Type codes passed to getProgram; only TH_1252A and TH_1252C get a length check there, so
         * TH_1252B passes with any matching value longer than two characters.
         */
        const val TH_1252A = 1
        const val TH_1252B = 2
        const val TH_1252C = 3

        /**
         * Shared by all callers: getProgram reads it on every call, and it changes only through
         * setLastReqProgram.
         */
        private var lastReqProgram: AylaDatapoint<Number>? = null

        private fun getLastReqProgram(): AylaDatapoint<Number>? {
            return lastReqProgram
        }

        fun setLastReqProgram(d: AylaDatapoint<Number>?) {
            lastReqProgram = d
        }


        /**
         * Writes type to the set-device-type property; the callback gets null once the write
         * succeeds, or the exception if it fails.
         */
        fun setDeviceType(device: NorsaTraDevice, type: Int, callback: Callback?) {
            Log.d(TAG, "set device type: " + device.dsn + " " + type)

            val propName = Constants.DEVICE_PROPERTIES_KEY_SET_DEV_TYPE
            device.setProperty(propName, type,
                    { d ->
                        Log.d(TAG, "set device type: " + device.dsn + " " + type + " error")
                        callback?.invoke(null)
                    },
                    { e -> callback?.invoke(e) })
        }

        /**
         * Asks the device to publish a day's program by writing day to req_program. If the
         * property is missing it fails at once and logs the device's property names. On success
         * the callback gets the created datapoint.
         */
        private fun reqProgram(device: NorsaTraDevice, day: Int, callback: (AylaDatapoint<Number>?, Exception?) -> Unit) {
            Log.d(TAG, "req program: " + device.dsn + " " + day)

            val property = device.getProperty("req_program")
            if (property == null) {
                Log.w(TAG, "property == null, req_program not found")
                for (p in device.properties) {
                    Log.w(TAG, "list: " + p.name)
                }
                callback(null, Exception("req_program not found"))
            } else {
                device.setProperty("req_program", day,
                        { d ->
                            Log.d(TAG, "set device type: " + device.dsn + " " + day + " error")
                            @Suppress("UNCHECKED_CAST")
                            callback(d as AylaDatapoint<Number>, null)
                        },
                        { e -> callback(null, e) })
            }
        }

        /**
         * Requests a day's program, then waits for get_program to hold it, with 5 retries (up to
         * six reads, 3 s apart); type decides which length check applies.
         */
        fun reqProgramWithGetProgram(device: NorsaTraDevice
                                     , type: Int
                                     , day: Int
                                     , callback: Callback?) {
            reqProgram(device, day) { dp, e ->
                if (e != null) {
                    callback?.invoke(e)
                } else {
                    // Must be stored before getProgram runs, because getProgram compares
                    // get_program's update time with this datapoint's creation time.
                    setLastReqProgram(dp)
                    getProgram(day, device, type, 5, { err -> callback?.invoke(err) })

                }
            }
        }

        /**
         * Encodes the same periods for every day in days and writes them one day at a time,
         * reading get_program back to confirm each day before the next. The first failing day
         * stops the loop and its error is passed on, so later days are not written.
         */
        fun setTypeAProgramWith(activity: Activity, device: NorsaTraDevice, type: Int, days: List<Int>, periods: Array<Period>, callback: Callback?) {
            Log.d(TAG, "setTypeAProgramWith " + days + " period: " + periods)

            // Runs on its own thread because each day blocks on lock.await() until its write and
            // read-back finish. The latch stays open once counted down, so an answer that comes
            // before the wait is not lost.
            Thread(Runnable {

                // Written from the device callbacks and read after lock.await(); the latch's
                // countDown/await pair makes that write visible to this thread.
                var error: Exception? = null

                for (kingDay in days) {
                    val sValue = set1252ACHex(kingDay, periods)
                    Log.d(TAG, "set day $kingDay to $sValue")
                    val lock = java.util.concurrent.CountDownLatch(1)
                    writeProgram(device, sValue) { err ->
                        error = err
                        if (err != null) {
                            lock.countDown()
                        } else {
                            // Read-back with five retries; with TH_1252A it passes only at 38
                            // characters, which means six periods.
                            getProgram(kingDay, device, type, 5) { err ->
                                error = err
                                lock.countDown()
                            }
                        }
                    }

                    Log.d(TAG, "setTypeAProgramWith Block")
                    lock.await()
                    Log.d(TAG, "setTypeAProgramWith Pass")

                    if (error != null) {
                        Log.d(TAG, "set day has error, stop!! " + error!!.localizedMessage)
                        // Callback is declared @MainThread, so it is posted to the UI thread
                        // instead of being called from this worker thread.
                        activity.runOnUiThread { callback?.invoke(error) }
                        return@Runnable
                    }

                }
                Log.d(TAG, "setTypeAProgramWith OK")
                activity.runOnUiThread { callback?.invoke(null) }
            }).start()
        }

        // one byte: hour in the upper 5 bits, minute / 10 in the lower 3 bits
        private fun getTimeCommand(period: Period): String {
            // Hour and minute / 10 are padded to 5 and 3 bits so they join into exactly 8 bits;
            // e.g. 06:30 gives bits 110 and 11 before padding.
            var binHour = Integer.toBinaryString(period.hour)
            if (binHour.length != 5) {
                binHour = Util.getFormat5String(binHour)
            }

            // Integer division drops the units of the minute, so 06:35 is sent as 06:30; minutes 0
            // to 59 give 0 to 5, which fits in 3 bits.
            var binMin = Integer.toBinaryString(period.minute / 10)

            if (binMin.length != 3) {
                binMin = Util.getFormat3String(binMin)
            }

            return Util.binaryToHexString(binHour + binMin)
        }

        private fun getTempCommand(period: Period): String {
            // Each value becomes hex text padded to two characters, so for values 0 to 255 the
            // result is four characters.
            var tempInt = Util.decimal2hex(period.tempInt)
            var tempDec = Util.decimal2hex(period.tempDec)
            if (tempInt.length != 2) {
                tempInt = Util.getFormat2String(tempInt)
            }

            if (tempDec.length != 2) {
                tempDec = Util.getFormat2String(tempDec)
            }

            return tempInt + tempDec

        }


        /**
         * Builds the set_program value: the day as two decimal digits, then two time characters
         * and four temperature characters per period. Six periods give 2 + 6×6 = 38 characters and
         * four give 26, the lengths that the readers and getProgram expect.
         */
        fun set1252ACHex(kingDay: Int, periods: Array<Period>): String {
            var sValue = String.format("%02d", kingDay)
            for (pr in periods) {
                val time = getTimeCommand(pr)

                val temp = getTempCommand(pr)

                sValue += time + temp
            }
            return sValue
        }

        /**
         * Parses the get_program value into six periods. Returns null when the property is
         * missing, the length is not 38 or the leading day does not match. Period i starts at 2 +
         * 6i: one time byte, then the two temperature bytes, kept as tempInt and tempDec.
         */
        fun readTH_1252A_PROG(device: NorsaTraDevice, day: Int): Array<Period>? {
            val response = device.getProperty("get_program")
            var periods: Array<Period>? = null

            if (response == null) {
                Log.w(TAG, "property == null, get_program not found")
                for (p in device.properties) {
                    Log.w(TAG, "list: " + p.name)
                }

            }else {
                val value = response.value as String

                if (value.length != 38) {
                    Log.d(TAG, "readTH_1252A_PROG (P6) without length 38")
                } else {
                    if (value.substring(0, 2).toInt(16) != day) {
                        Log.w(TAG, "response.substring(0,2).toInt(16) != day")
                    } else {
                        periods = Array(6) { Period() }

                        for (i in 0..5) {
                            val base = i * 6

                            // getTime reads this result as 8 binary digits.
                            val timeBinary = Util.getFormat8String(value.substring(base + 2, base + 4))

                            val time = getTime(timeBinary)

                            val startTemp = Util.hex2decimal(value.substring(base + 4, base + 6))
                            val endTemp = Util.hex2decimal(value.substring(base + 6, base + 8))
                            periods[i] = Period(time[0], time[1], startTemp, endTemp)
                        }
                    }
                }
            }
            return periods
        }

        /**
         * Same layout as readTH_1252A_PROG but with four periods, so a valid value has 2 + 4×6 =
         * 26 characters.
         */
        fun readTH_1252C_PROG(device: NorsaTraDevice, day: Int): Array<Period>? {
            val response = device.getProperty("get_program")
            var periods: Array<Period>? = null

            if (response == null) {
                Log.w(TAG, "property == null, get_program not found")
                for (p in device.properties) {
                    Log.w(TAG, "list: " + p.name)
                }

            }else {
                val value = response.value as String

                if (value.length != 26) {
                    Log.d(TAG, "readTH_1252C_PROG (P4) without length 26")
                } else {
                    if (value.substring(0, 2).toInt(16) != day) {
                        Log.w(TAG, "response.substring(0,2).toInt(16) (" + value.substring(0, 2).toInt(16) + ") != day (" + day + ")")
                    } else {
                        periods = Array(4) { Period() }

                        for (i in 0..3) {
                            val base = i * 6

                            val timeBinary = Util.getFormat8String(value.substring(base + 2, base + 4))

                            val time = getTime(timeBinary)

                            val startTemp = Util.hex2decimal(value.substring(base + 4, base + 6))
                            val endTemp = Util.hex2decimal(value.substring(base + 6, base + 8))
                            periods[i] = Period(time[0], time[1], startTemp, endTemp)
                        }
                    }
                }
            }
            return periods
        }

        /**
         * Splits the 8 bits back: the first 5 give the hour, the last 3 the tens of minutes.
         * Appending "0" multiplies by ten, so 00110011 gives hour 6 and minute 30.
         */
        private fun getTime(timeBinary: String): IntArray {
            val time = IntArray(2)

            val hour = Integer.valueOf(timeBinary.substring(0, 5), 2)
            val min = Integer.valueOf(timeBinary.substring(5), 2)

            time[0] = hour
            time[1] = Integer.parseInt(min.toString() + "0")
            return time
        }

        /**
         * Single attempt: a failed check goes straight to the callback.
         */
        private fun getProgram(day: Int, device: NorsaTraDevice, type: Int, callback: (Exception?) -> Unit) {
            getProgram(day, device, type, 0, callback)
        }


        /**
         * Checks the get_program value and calls back with null once it matches the request.
         * Checks run in order: staleness, length above two, day prefix, type length. Each later
         * check runs only while no error is set, except the length check, which replaces a
         * staleness error. A failure with retries left schedules another attempt, but a missing
         * property fails at once without retry.
         */
        internal fun getProgram(day: Int, device: NorsaTraDevice, type: Int, retryCount: Int, callback: (Exception?) -> Unit) {

            Log.d(TAG, "getProgram with typecode: " + type)

            val response = device.getProperty("get_program")

            if (response == null) {
                Log.w(TAG, "property == null, get_program not found")
                for (p in device.properties) {
                    Log.w(TAG, "list: " + p.name)
                }
                callback(Exception("get_program not found"))

            } else {
                val value = response.value as String

                var error: Exception? = null
                val lastReq = getLastReqProgram()
                //check for dp update time
                if (lastReq != null) {
                    // A value last updated before the req_program datapoint was created belongs to
                    // an earlier request.
                    if (lastReq.createdAt.after(response.dataUpdatedAt)) {
                        error = Exception("old data")
                    }
                }
                if (value.length <= 2) {
                    Log.d(TAG, "length <= 2, skip " + value.length)
                    error = Exception("length <= 2, skip " + value.length)
                } else {

                    Log.d(TAG, "result: " + value)

                    val subString = value.substring(0, 2)
                    // Day 3 must give the prefix "03".
                    val expect = String.format("%02d", day)
                    if (error == null && subString != expect) {
                        error = Exception("substring " + subString + " expect: " + expect)
                    }
                }

                if (error == null && type == TH_1252A) {
                    if (value.length != 38) {
                        Log.d(TAG, "TH_1252A_PROG (P6) without length 38, got " + value.length)
                        error = Exception("TH_1252A_PROG (P6) without length 38, got " + value.length)
                    }
                } else if (error == null && type == TH_1252C) {
                    if (value.length != 26) {
                        Log.d(TAG, "TH_1252C_PROG (P4) without length 26, got " + value.length)
                        error = Exception("TH_1252C_PROG (P4) without length 26, got " + value.length)
                    }

                }
                if (error != null && retryCount != 0) {
                    Log.d(TAG, "set retry $retryCount")
                    // Handler() binds to the calling thread's Looper, so the retry runs on that
                    // thread, and that thread must have one. Each retry waits 3000 ms; with
                    // retryCount 5 there are at most six reads over about 15 s.
                    Handler().postDelayed({
                        Log.d(TAG, "start retry $retryCount")
                        getProgram(day, device, type, retryCount - 1, callback)

                    }, 3000)

                } else {
                    callback(error)
                }
            }
        }


        /**
         * Writes an encoded day string, as built by set1252ACHex, to set_program; the callback
         * gets null on success or the failure. It does not confirm what the device stored;
         * setTypeAProgramWith does that with getProgram.
         */
        fun writeProgram(device: NorsaTraDevice, value: String, callback: (Exception?) -> Unit) {

            Log.d(TAG, "writeProgram: " + value)


            val propName = "set_program"
            Log.d(TAG, "pro: $propName dp: $value")
            device.setProperty("set_program", value
                    , { d -> callback(null) }
                    , { e -> callback(e) })
        }
    }
}
