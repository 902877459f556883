/*
 * Wraps a cloud SDK device so callers can read, write and refresh its properties, rename it and
 * manage its shares through the app's own SuccessListener and ErrorListener callbacks. Each public
 * method forwards to the device or to a session manager looked up from the SDK singleton. It turns
 * the Volley Response.Listener and the SDK error listener into those callbacks, passing null where
 * the SDK response holds nothing the caller uses. Internal overloads wrap Kotlin lambdas in the
 * listener interfaces and then delegate.
 */
package com.norsatra.frontier.util

import android.util.Log
import com.android.volley.Response
import com.mitenia.aylasdk.AylaAPIRequest
import com.mitenia.aylasdk.AylaDatapoint
import com.mitenia.aylasdk.AylaDevice
import com.mitenia.aylasdk.MiteNia
import com.mitenia.aylasdk.AylaProperty
import com.mitenia.aylasdk.AylaShare
import com.mitenia.aylasdk.error.ErrorListener as AylaErrorListener

class NorsaTraDevice(val aylaDevice: AylaDevice) {
    companion object {
        /**
         * The setter is private, so only this class can change the log tag.
         */
        var TAG = "NorsaTraDevice"
            private set
    }
    @JvmField
    val dsn = aylaDevice.dsn
    @JvmField
    val oemModel = aylaDevice.oemModel
    @JvmField
    val properties = aylaDevice.properties

    /**
     * Unlike the properties field, this reads the device on every call, with an unchecked cast to
     * List<AylaProperty<Any>>.
     */
    fun getProperties(): List<AylaProperty<Any>> = aylaDevice.properties as List<AylaProperty<Any>>

    // Triggers a cloud refresh of the property and returns the currently cached value
    fun getProperty(propertyName: String): AylaProperty<Any>? {
        // Both listeners are empty and the method returns without waiting, so the value returned
        // can come from before this refresh finishes.
        aylaDevice.fetchPropertiesCloud(arrayOf<String>(propertyName),
                Response.Listener<Array<AylaProperty<Any>>> { },
                AylaErrorListener { })
        return aylaDevice.getProperty(propertyName)
    }

    /**
     * Wraps the Kotlin lambdas in listener objects so callers can pass plain functions to the
     * overload below.
     */
    internal fun setProperty(propertyName: String, propertyValue: Any,
                    successListener: (AylaDatapoint<Any>?) -> Unit,
                    errorListener: (Exception) -> Unit) = setProperty(propertyName,
            propertyValue,
            object : SuccessListener<AylaDatapoint<Any>> {
                override fun onSuccess(obj: AylaDatapoint<Any>?) { successListener(obj) }
            },
            object : ErrorListener {
                override fun onError(error: Exception) { errorListener(error) }
            })

    fun setProperty(propertyName: String, propertyValue: Any,
                    successListener: SuccessListener<AylaDatapoint<Any>>,
                    errorListener: ErrorListener?) {
        Log.d(TAG, "setProperty($propertyName): " + propertyValue)
        val prop = aylaDevice.getProperty(propertyName)
        // An unknown name is reported at once through errorListener without any cloud call; if
        // errorListener is null, the failure is silent.
        if (prop == null) {
            errorListener?.onError(Exception("Cannot find property: "
                    + propertyName))
        } else {
            prop.createDatapointCloud(
                    propertyValue,
                    null,
                    Response.Listener<AylaDatapoint<Any>> { response -> successListener?.onSuccess(response) },
                    AylaErrorListener { error -> errorListener?.onError(error) }
            )
        }
    }

    fun setProductName(productName: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        // The SDK reply is an empty response, so success is reported with null.
        aylaDevice.updateProductName(productName,
                Response.Listener<AylaAPIRequest.EmptyResponse> { response -> successListener?.onSuccess(null) },
                AylaErrorListener { error -> errorListener?.onError(error) })
    }

    /**
     * Wraps the lambdas in listener objects; the success lambda takes no argument because the
     * overload below reports only null.
     */
    internal fun fetchProperties(propertyName: List<String>, successListener: () -> Unit, errorListener: (Exception) -> Unit) =
            fetchProperties(propertyName,
                    object : SuccessListener<Void> {
                        override fun onSuccess(obj: Void?) { successListener() }
                    },
                    object : ErrorListener {
                        override fun onError(error: Exception) { errorListener(error) }
                    })
    fun fetchProperties(propertyNames: List<String>, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        // The fetched property array is discarded; callers read the refreshed values from the
        // device afterwards.
        aylaDevice.fetchPropertiesCloud(propertyNames.toTypedArray(),
                Response.Listener<Array<AylaProperty<Any>>> { response -> successListener?.onSuccess(null) },
                AylaErrorListener { error -> errorListener?.onError(error) })
    }

    fun amOwner(): Boolean = aylaDevice.amOwner()

    fun shareWith(account: String, operation: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        // The share object is built before the session check, so it is created even when the
        // method then fails.
        val share = aylaDevice.shareWithEmail(account, operation, null, "", "")
        val sessionManager = getSessionManager()
        // With no session manager, the error is raised at once and no request is sent.
        if (sessionManager == null) {
            errorListener?.onError(Exception("Session manager is null"))
        } else {
            sessionManager.createShare(share, null,
                    Response.Listener<AylaShare> { response -> successListener?.onSuccess(null) },
                    AylaErrorListener { error -> errorListener?.onError(error) })
        }
    }

    fun deleteShare(shareId: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        val sessionManager = getSessionManager()
        if (sessionManager == null) {
            errorListener?.onError(Exception("Session manager is null"))
        } else {
            sessionManager.deleteShare(shareId,
                    Response.Listener<AylaAPIRequest.EmptyResponse> { response -> successListener?.onSuccess(null) },
                    AylaErrorListener { error -> errorListener?.onError(error) })
        }
    }

    fun getShareList(successListener: SuccessListener<List<AylaShare>>?, errorListener: ErrorListener?) {
        val sessionManager = getSessionManager()
        if (sessionManager == null) {
            errorListener?.onError(Exception("Session manager is null"))
        } else {
            // Converts the SDK array into a Kotlin List before handing it to the caller.
            sessionManager.fetchOwnedShares(
                    Response.Listener<Array<AylaShare>> { response -> successListener?.onSuccess(response.toList()) },
                    AylaErrorListener { error -> errorListener?.onError(error) })
        }
    }

    /**
     * Looked up again on every call by AccountManager.sessionName; a null result makes each share
     * method report an error.
     */
    private fun getSessionManager() = MiteNia.sharedInstance().getSessionManager(AccountManager.sessionName)
}
