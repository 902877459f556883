/*
 * Reaches the Ayla device manager of the session named by AccountManager.sessionName through a
 * lazily created singleton. Results come back through SuccessListener and ErrorListener.
 * getDeviceList answers at once when the manager is Ready and otherwise registers a state listener
 * that answers on the first Ready. deleteDevice forwards to the SDK unregister call.
 */
package com.norsatra.frontier.util

import com.android.volley.Response
import com.mitenia.aylasdk.AylaAPIRequest
import com.mitenia.aylasdk.AylaDeviceManager
import com.mitenia.aylasdk.MiteNia

class DeviceManager private constructor() {
    companion object {
        private var TAG = DeviceManager::class.java.simpleName
        private var sessionName: String = "xxx"
        @JvmStatic
        val instance: DeviceManager  by lazy { DeviceManager() }
    }

    private fun getDeviceManager(): AylaDeviceManager? {
        // The manager is looked up on every call rather than cached, so it follows the current
        // session; a missing session gives null.
        val session = MiteNia.sharedInstance().getSessionManager(AccountManager.sessionName)
        return session?.deviceManager
    }

    fun getDeviceList(successListener: SuccessListener<List<NorsaTraDevice>>?,
                      errorListener: ErrorListener?
                      ) {
        val deviceManager = getDeviceManager()
        if (deviceManager == null) {
            // errorListener is called only when no manager is found; the other branches use only
            // successListener.
            errorListener?.onError(Exception("Cannot get device manager"))
        } else if (deviceManager.state == AylaDeviceManager.DeviceManagerState.Ready) {
            successListener?.let {
                // Each Ayla device is wrapped in a NorsaTraDevice. A null successListener drops the
                // list.
                it.onSuccess(deviceManager.devices.map {  NorsaTraDevice(it) })
            }
        } else {
            // Wait until the device manager is ready, then deliver the list once
            val mgrListener = object: DeviceManagerListener() {
                override fun deviceManagerStateChanged(oldState: AylaDeviceManager.DeviceManagerState?, newState: AylaDeviceManager.DeviceManagerState?) {
                    // States other than Ready are ignored, and the listener stays registered until
                    // Ready arrives.
                    if (newState == AylaDeviceManager.DeviceManagerState.Ready) {
                        successListener?.let {
                            it.onSuccess(deviceManager.devices.map {  NorsaTraDevice(it) })
                        }
                        deviceManager.removeListener(this)
                    }
                }
            }
            deviceManager.addListener(mgrListener)
        }
    }
    fun deleteDevice(device: NorsaTraDevice,
                     successListener: SuccessListener<Void>?,
                     errorListener: ErrorListener?) {

        // The SDK's empty response becomes onSuccess() with no value, and SDK errors pass to
        // errorListener unchanged. If a listener is null, its result is dropped.
        device.aylaDevice.unregister(Response.Listener<AylaAPIRequest.EmptyResponse> {
            successListener?.onSuccess()
        }, com.mitenia.aylasdk.error.ErrorListener { e ->
            errorListener?.onError(e)
        })
    }
}
