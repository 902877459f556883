/*
 * Turns an Ayla error's message into readable text by parsing the JSON object inside it, trying an
 * "errors" map first and then a single "error" string. It also declares the success and error
 * callback types and a device-manager listener base that the device code uses.
 */
package com.norsatra.frontier.util

import com.mitenia.aylasdk.AylaDeviceManager
import com.mitenia.aylasdk.error.AylaError
import org.json.JSONArray
import org.json.JSONObject

fun AylaError.getDetailMessage(): String? {
    return try {
        // The JSON is the span from the first '{' to the last '}'. A null message, a missing brace
        // or bad JSON throws, and the catch then returns the raw message.
        val startIndex = message!!.indexOfFirst { c -> c == '{' }
        val endIndex = message!!.indexOfLast { c -> c == '}' }
        val substring: String = message!!.slice(startIndex..endIndex)

        val json = JSONObject(substring)
        when {
            json.has("errors") -> {
                val errors = json.getJSONObject("errors")
                var result = ""
                // Each key whose value is a JSONArray adds one line with its first entry, or
                // "unknown" if the array is empty, so {"email":["is taken"]} yields "email: is
                // taken\n". Keys whose values are not arrays are skipped.
                errors.keys().forEach {
                    val arrayMessage = errors[it]
                    if (arrayMessage is JSONArray) {
                        if (arrayMessage.length() == 0) {
                            result += "$it: unknown\n"
                        } else {
                            result += "$it: ${arrayMessage.getString(0)}\n"
                        }
                    }
                }
                result
            }
            json.has("error") -> {
                json.getString("error")
            }
            else -> {
                ""
            }
        }
    } catch (e: Exception) {
        message
    }
}

interface SuccessListener<T> {
    /**
     * obj defaults to null, so callers with no value can call onSuccess().
     */
    fun onSuccess(obj: T? = null)
}

interface ErrorListener {
    fun onError(error: Exception)
}

/**
 * Ignores device-manager events until a listener overrides the ones it needs.
 */
abstract class DeviceManagerListener : AylaDeviceManager.DeviceManagerListener {
    override fun deviceManagerStateChanged(oldState: AylaDeviceManager.DeviceManagerState?, newState: AylaDeviceManager.DeviceManagerState?) {}
}
