/*
 * Runs the Wi-Fi onboarding of a device through one shared SetupManager. It checks location
 * permission and Wi-Fi, scans for device access points, joins a device's access point, sends it
 * home network credentials, returns the phone to its earlier network, confirms the device reached
 * the service and registers it. One lazily built AylaSetup is kept in _aylaSetup and reused by
 * each step until complete drops it. setupDevice and setupToken carry state between steps:
 * connectToNewDevice fills setupDevice and makeDeviceConnectToHomeAccessPoints creates setupToken,
 * and confirmDeviceConnected and registerDevice read both. Results reach caller lambdas as a
 * (value, error) pair, and Crashlytics logs and keys trace each step.
 */
package tw.rendalia.norsatra

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.support.v4.content.ContextCompat
import android.util.Log

import com.android.volley.Response
import com.mitenia.aylasdk.AylaAPIRequest
import com.mitenia.aylasdk.AylaDevice
import com.mitenia.aylasdk.MiteNia
import com.mitenia.aylasdk.error.AppPermissionError
import com.mitenia.aylasdk.error.AylaError
import com.mitenia.aylasdk.error.ErrorListener
import com.mitenia.aylasdk.error.InternalError
import com.mitenia.aylasdk.setup.AylaRegistrationCandidate
import com.mitenia.aylasdk.setup.AylaSetup
import com.mitenia.aylasdk.setup.AylaSetupDevice
import com.mitenia.aylasdk.setup.AylaWifiScanResults
import com.mitenia.aylasdk.setup.AylaWifiStatus
import com.mitenia.aylasdk.util.ObjectUtils
import com.crashlytics.android.Crashlytics
import com.norsatra.frontier.util.AccountManager

import kotlin.jvm.JvmStatic

/**
 * Setup state lives in the fields of one object, so callers use the shared instance below; a
 * separately constructed SetupManager would keep its own _aylaSetup, setupDevice and setupToken.
 */
class SetupManager() {
    /**
     * Created on demand by getAylaSetup and set back to null by both outcomes of complete, so the
     * next flow starts with a fresh setup object.
     */
    private var _aylaSetup: AylaSetup? = null
    /**
     * Set by a successful connectToNewDevice and cleared when its retries run out and by complete.
     * makeDeviceConnectToHomeAccessPoints, confirmDeviceConnected and registerDevice report an
     * error and stop while it is null.
     */
    var setupDevice: AylaSetupDevice? = null
    /**
     * Random token of length 8, made in makeDeviceConnectToHomeAccessPoints and sent with the
     * credentials. confirmDeviceConnected and registerDevice pass the same field, so it must stay
     * unchanged between those steps.
     */
    var setupToken: String? = null

    /**
     * Timeouts in seconds, handed to the matching SDK calls below.
     */
    private val scanDeviceAPTimeoutSecond = 15
    private val connectToNewDeviceAPTimeoutSecond = 10
    private val connectToServiceTimeoutSecond = 60
    private val reconnectToOriginalNetworkTimeoutSecond = 30
    private val confirmDeviceConnectedTimeoutSecond = 10

    /**
     * Holds the quote-stripped SSID from the latest isDeviceWiFi check that did not match the
     * device pattern, and stays empty until such a check runs. clearDeviceWiFiProfile also runs
     * that check on saved networks, so it can leave a saved SSID here rather than the live one.
     */
    var lastHomeWifi: String = ""

    companion object {
        /**
         * The pattern is "NorsaTra-" followed by 12 hex digits. It is used both for the SDK scans and
         * for local SSID checks in isDeviceWiFi. It is a var, so changing it affects all of these
         * from then on.
         */
        var DEVICE_SSID_REGEX = "^KingI-[0-9A-Fa-f]{12}"
        private val TAG = "SetupManager"

        /**
         * Kotlin's lazy defaults to synchronized initialization, so the single instance is built
         * on first access and then shared.
         */
        @JvmStatic
        val instance : SetupManager by lazy {
            SetupManager()
        }
    }

    /**
     * Binds the setup object to the session manager named by AccountManager.sessionName. The
     * context is used only when the object is created; later calls return the cached object
     * whatever context they pass.
     */
    fun getAylaSetup(context: Context): AylaSetup {
        Crashlytics.log("getAylaSetup")
        if (_aylaSetup == null) {
            Crashlytics.log("getAylaSetup create new")

            val aylaSession = MiteNia.sharedInstance().getSessionManager(AccountManager.sessionName)
            _aylaSetup = AylaSetup(context, aylaSession)
        }
        Crashlytics.log("getAylaSetup return")
        return _aylaSetup!!
    }

    /**
     * Reports failure through the callback and returns without scanning when coarse location
     * permission is missing or the active network is not Wi-Fi. Otherwise it scans for up to
     * scanDeviceAPTimeoutSecond seconds using DEVICE_SSID_REGEX, and the callback gets either the
     * results or the error.
     */
    fun scanForDeviceAccessPoints(context: Context, callback: (Array<ScanResult>?, AylaError?) -> Unit) {
        Crashlytics.log("scanForDeviceAccessPoints")
        // 要先取得手機位置權限，才可以抓到 scanForDeviceAccessPoints 的結果
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Crashlytics.log("no ACCESS_COARSE_LOCATION permission")
            callback(null, AppPermissionError(Manifest.permission.ACCESS_COARSE_LOCATION))
            return
        }

        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        Log.d(TAG, "networkInfo: ${networkInfo}")
        logCurrentSSID(context)

        // 要同時符合兩個條件
        // 1. 有 networkInfo，代表，有連上網路的動作
        // 2. networkInfo.type = ConnectivityManager.TYPE_WIFI，代表是 Wi-Fi
        if (networkInfo == null || networkInfo.type != ConnectivityManager.TYPE_WIFI) {
            Crashlytics.log("not connect on Wi-Fi")
            // The Wi-Fi case reuses AppPermissionError, carrying a user message instead of a
            // permission name.
            callback(null, AppPermissionError("Please connect on home Wi-Fi."))
            return
        }

        try {
            getAylaSetup(context).scanAPsWithRegex(
                scanDeviceAPTimeoutSecond,
                DEVICE_SSID_REGEX,
                Response.Listener<Array<ScanResult>> { response ->
                    Log.d(TAG, "scanForDeviceAccessPoints success")
                    Crashlytics.log("scanForDeviceAccessPoints success")
                    callback(response, null)
                },
                ErrorListener { error ->
                    Log.d(TAG, "scanForDeviceAccessPoints failure: ${error.toString()}")
                    Crashlytics.log("scanForDeviceAccessPoints failure: ${error.toString()}")
                    callback(null, error)
                }
            )
        } catch (error: InternalError) {
            callback(null, error)
        }
    }

    /**
     * Runs two chained SDK requests: the device is first told to start its access point scan, and
     * only after that succeeds are the results fetched with DEVICE_SSID_REGEX. A failure in either
     * request ends the chain and reaches the callback once, with a log line naming the step.
     */
    fun scanForHomeAccessPoints(context: Context, callback: (AylaWifiScanResults?, AylaError?) -> Unit) {
        Crashlytics.log("scanForHomeAccessPoints")
        getAylaSetup(context).startDeviceScanForAccessPoints(
            Response.Listener<AylaAPIRequest.EmptyResponse> {
                getAylaSetup(context).fetchDeviceAPsWithRegex(
                    DEVICE_SSID_REGEX,
                    Response.Listener<AylaWifiScanResults> { response ->
                        Crashlytics.log("scanForHomeAccessPoints success")
                        callback(response, null)
                    },
                    ErrorListener { error ->
                        Crashlytics.log("fetchDeviceAPsWithRegex failure: ${error.toString()}")
                        callback(null, error)
                    }
                )
            },
            ErrorListener { error ->
                Crashlytics.log("startDeviceScanForAccessPoints failure: ${error.toString()}")
                callback(null, error)
            }
        )
    }

    /**
     * Needs setupDevice from connectToNewDevice. Latitude and longitude come from getLocation and
     * are passed as null when no location is available; the service wait is
     * connectToServiceTimeoutSecond.
     */
    fun makeDeviceConnectToHomeAccessPoints(context: Context, ssid: String, password: String, callback: (AylaWifiStatus?, AylaError?) -> Unit) {
        Crashlytics.log("makeDeviceConnectToHomeAccessPoints")
        Log.d(TAG, "makeDeviceConnectToHomeAccessPoints")
        logCurrentSSID(context)

        if (setupDevice == null) {
            Crashlytics.log("setup device is null when setup")
            Crashlytics.logException(Exception("setup device is null when setup"))
            callback(null, AylaError(AylaError.ErrorType.InvalidArgument, "setup device is null when setup"))
            return;
        }

        val location = getLocation(context)

        // Each call overwrites the token, so the following confirm and register steps must come
        // after the latest call.
        this.setupToken = ObjectUtils.generateRandomToken(8)

        getAylaSetup(context).connectDeviceToService(
            ssid, password
            , this.setupToken,
            location?.latitude, location?.longitude,
            connectToServiceTimeoutSecond,
            Response.Listener<AylaWifiStatus> { response ->
                callback(response, null)
            },
            ErrorListener{ error ->
                Log.d(TAG, "setup fail")
                callback(null, error)
            }
        )
    }

    /**
     * Starts with a retry count of 5. Each failure lowers it by one and tries again, and only a
     * failure at 0 is reported, so there are up to 6 attempts in all.
     */
    fun connectToNewDevice(context: Context, ssid: String, callback: (AylaSetupDevice?, AylaError?) -> Unit) {
        connectToNewDeviceInner(context, ssid, 5, callback)
    }

    private fun connectToNewDeviceInner(context: Context, ssid: String, retryCount: Int, callback: (AylaSetupDevice?, AylaError?) -> Unit) {
        Crashlytics.log("connectToNewDevice ${ssid}")
        Log.d(TAG, "connectToNewDevice ${ssid}")
        logCurrentSSID(context)

        // Recomputed on every attempt, so the duration keys measure only the latest attempt, not
        // the whole retry sequence.
        val startTime = System.currentTimeMillis()

        Crashlytics.setLong("connect_new_device_network_start_time_millis", startTime)

        getAylaSetup(context).connectToNewDevice(ssid, connectToNewDeviceAPTimeoutSecond,
            Response.Listener<AylaSetupDevice> { response ->
                Log.d(TAG, "connect device success")
                logCurrentSSID(context)

                val endTime = System.currentTimeMillis()
                Crashlytics.setLong("connect_new_device_network_success_time_millis", endTime)
                Crashlytics.setLong("connect_new_device_network_time_millis", endTime - startTime)

                Crashlytics.log("connectToNewDevice success during: ${endTime - startTime}")
                Crashlytics.log("connectToNewDevice success")
                Log.d(TAG, "connectToNewDevice success")
                // Stored before the callback runs, so code in the callback can move on to steps
                // that read setupDevice.
                this.setupDevice = response
                callback(response, null)
            },
            ErrorListener { error ->
                Log.d(TAG, "connect device failure")
                logCurrentSSID(context)

                val endTime = System.currentTimeMillis()
                Crashlytics.setLong("connect_new_device_network_failure_time_millis", endTime)
                Crashlytics.setLong("connect_new_device_network_time_millis", endTime - startTime)

                Crashlytics.log("connectToNewDevice failure during: ${endTime - startTime}")
                Crashlytics.log("connectToNewDevice failure: ${error}")
                Log.d(TAG, "connectToNewDevice failure: ${error}")

                // Retries start at once with no delay. Errors from earlier attempts are only
                // logged, and the callback runs once, either on the first success or after the
                // last failure.
                if (retryCount != 0) {
                    Log.d(TAG, "retry count: ${retryCount}")
                    connectToNewDeviceInner(context, ssid, retryCount - 1, callback)
                }
                else {
                    // Clears any device kept from an earlier flow, so the steps that need it
                    // report errors rather than use a stale device.
                    this.setupDevice = null
                    callback(null, error)
                }
            }
        )
    }

    /**
     * Asks the SDK to move the phone back to the network it used before joining the device access
     * point, waiting up to reconnectToOriginalNetworkTimeoutSecond seconds. Success is signalled
     * by callback(null). Failure records only the end time, not the duration.
     */
    fun reconnectToOriginalNetwork(context: Context, callback: (AylaError?) -> Unit) {
        Crashlytics.log("reconnectToOriginAP")
        Log.d(TAG, "reconnectToOriginAP")
        logCurrentSSID(context)

        val startTime = System.currentTimeMillis()
        Crashlytics.setLong("reconnect_origin_network_start_time_millis", startTime)

        getAylaSetup(context).reconnectToOriginalNetwork(
            reconnectToOriginalNetworkTimeoutSecond,
            Response.Listener<AylaAPIRequest.EmptyResponse> {
                val endTime = System.currentTimeMillis()
                Crashlytics.setLong("reconnect_origin_network_success_time_millis", endTime)
                Crashlytics.setLong("reconnect_origin_network_time_millis", endTime - startTime)

                Crashlytics.log("reconnectToOriginAP success during: ${endTime - startTime}")
                Log.d(TAG, "reconnectToOriginAP success")
                callback(null)
            },
            ErrorListener { error ->
                val endTime = System.currentTimeMillis()
                Crashlytics.setLong("reconnect_origin_network_failure_time_millis", endTime)

                Crashlytics.log("reconnectToOriginAP failure: ${error.toString()}")
                Log.d(TAG, "reconnectToOriginAP failure: ${error.toString()}")
                callback(error)
            }
        )
    }

    /**
     * Needs setupDevice. It sends the device's dsn together with setupToken, passed as it stands
     * even when null, and waits up to confirmDeviceConnectedTimeoutSecond seconds.
     */
    fun confirmDeviceConnected(context: Context, callback: (AylaSetupDevice?, AylaError?) -> Unit) {
        Crashlytics.log("confirmDeviceConnected")
        Log.d(TAG, "confirmDeviceConnected")

        val aylaSetup = getAylaSetup(context)
        if (setupDevice == null) {
            Log.w(TAG, "setupDevice is null")
            Crashlytics.logException(Exception("setupDevice is null"))
            callback(null, AylaError(AylaError.ErrorType.InvalidArgument, "setupDevice is null"))
            return
        }

        aylaSetup.confirmDeviceConnected(
            confirmDeviceConnectedTimeoutSecond,
            setupDevice!!.dsn, setupToken,
            Response.Listener<AylaSetupDevice> { device ->
                Crashlytics.log("confirmDeviceConnected success")
                Log.d(TAG, "confirmDeviceConnected success")
                callback(device, null)
            },
            ErrorListener { error ->
                Crashlytics.log("confirmDeviceConnected failure: ${error.toString()}")
                Log.d(TAG, "confirmDeviceConnected failure")
                callback(null, error)
            }
        )
    }

    /**
     * Registration goes through the session's device manager, not the setup object, using an
     * AP-mode candidate built from setupDevice and setupToken. A null setupDevice is reported with
     * ErrorType.AylaError, while other steps use InvalidArgument.
     */
    fun registerDevice(context: Context, callback: (AylaDevice?, AylaError?) -> Unit) {
        Crashlytics.log("registerDevice")
        Log.d(TAG, "registerDevice")

        val aylaSession = MiteNia.sharedInstance().getSessionManager(AccountManager.sessionName)
        val deviceManager = aylaSession.getDeviceManager()
        val registration = deviceManager.getAylaRegistration()

        if (setupDevice == null) {
            callback(null, AylaError(AylaError.ErrorType.AylaError, "setup device is null"))
            return
        }

        val candi = AylaRegistrationCandidate(setupDevice!!)
        candi.setSetupToken(setupToken)
        candi.setRegistrationType(AylaDevice.RegistrationType.APMode)
        val location = getLocation(context)
        // Kotlin's toString on a null Double? gives the text "null", so without a location both
        // coordinates are set to "null".
        candi.setLatitude(location?.latitude.toString())
        candi.setLongitude(location?.longitude.toString())

        registration.registerCandidate(
            candi,
            Response.Listener<AylaDevice> { response ->
                Crashlytics.log("registerDevice success")
                Log.d(TAG, "registerDevice success")
                callback(response, null)
            },
            ErrorListener { error ->
                Crashlytics.log("confirmDeviceConnected failure: ${error.toString()}")
                Log.d(TAG, "confirmDeviceConnected failure")
                callback(null, error)
            }
        )
    }

    /**
     * Clears the token and device first, then removes saved device networks, then asks the SDK to
     * exit setup. _aylaSetup is dropped on success and failure alike, so the next getAylaSetup
     * builds a new object, and a failed exit still leaves no device or token behind.
     */
    fun complete(context: Context, callback: (AylaError?) -> Unit) {
        Crashlytics.log("exit setup")

        this.setupToken = null
        this.setupDevice = null

        clearDeviceWiFiProfile(context)

        getAylaSetup(context).exitSetup(
            Response.Listener<AylaAPIRequest.EmptyResponse> {
                Crashlytics.log("exit setup success")
                Log.d(TAG, "exit setup success")
                _aylaSetup = null
                callback(null)
            },
            ErrorListener { error ->
                Crashlytics.log("exit setup failure: ${error.toString()}")
                Log.d(TAG, "exit setup failure")
                _aylaSetup = null
                callback(error)
            }
        )
    }

    /**
     * Picks the best enabled provider for default criteria and returns its cached last fix, which
     * may be null. Only SecurityException from missing permission is caught and turned into null.
     */
    private fun getLocation(context: Context): Location? {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var location: Location?
        try {
            location = lm.getLastKnownLocation(lm.getBestProvider(Criteria(), true))
            Log.d(TAG, "got location")

        } catch (e: SecurityException) {
            Log.d(TAG, "user no permit location permission.")
            Crashlytics.log("user no permit location permission.")
            location = null
        }
        return location
    }

    /**
     * Same as complete, under the name callers use to abandon setup.
     */
    fun exitSetup(context: Context, callback: (AylaError?) -> Unit) {
        complete(context, callback)
    }

    /**
     * Writes the SSID as the platform reports it, to logcat, to the now_ssid Crashlytics key and
     * to the Crashlytics log.
     */
    fun logCurrentSSID(context: Context) {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        Log.d(TAG, "now ssid: ${wifiInfo.getSSID()}")
        Crashlytics.setString("now_ssid", wifiInfo.getSSID())
        Crashlytics.log("now ssid: ${wifiInfo.getSSID()}")
    }

    /**
     * Returns false when the reported SSID is null. Otherwise it defers to isDeviceWiFi, which
     * also updates lastHomeWifi or the last_device_wifi key.
     */
    fun isUnderDeviceWiFi(context: Context): Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        logCurrentSSID(context)

        if (wifiInfo.getSSID() == null) {
            Crashlytics.log("wifiInfo.ssid is null")
            return false
        }
        return isDeviceWiFi(context, wifiInfo.getSSID())
    }

    private fun isDeviceWiFi(context: Context, input: String): Boolean {
        // Android reports SSIDs wrapped in double quotes, so the quotes are stripped first.
        // Regex.matches needs the whole string to match. For example, "\"NorsaTra-0A1B2C3D4E5F\""
        // becomes NorsaTra-0A1B2C3D4E5F and matches, but NorsaTra-0A1B2C3D4E5F-x does not.
        val replaced = input.replace("\"", "")

        // The pattern is compiled on each call from the current DEVICE_SSID_REGEX.
        val matches = Regex(SetupManager.DEVICE_SSID_REGEX).matches(replaced)
        Log.d(TAG, "isUnderDeviceWiFi: now ssid: ${replaced},  result: ${matches}")

        // Each check records its result: a match goes to the last_device_wifi key, and any other
        // SSID becomes lastHomeWifi.
        if (matches) {
            Crashlytics.setString("last_device_wifi", replaced)
        } else {
            lastHomeWifi = replaced
            Crashlytics.setString("last_home_wifi", replaced)
        }
        return matches
    }

    /**
     * Walks the saved Wi-Fi configurations, skipping the loop when the list is null, and disables
     * and then removes each whose SSID matches the device pattern by its networkId. Because
     * isDeviceWiFi runs twice per entry, once inside the log line, each non-matching saved SSID is
     * written to lastHomeWifi, and the last one in list order stays there.
     */
    fun clearDeviceWiFiProfile(context: Context) {
        Log.d(TAG, "clearNorsaTraWifiProfile")
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val list = wifiManager.configuredNetworks

        if (list != null) {
            for (config in list) {
                Log.d(TAG, "config: ${config}")
                Log.d(TAG,"testing ${config.SSID} result: ${isDeviceWiFi(context, config.SSID)}")
                if (isDeviceWiFi(context, config.SSID)) {
                    Log.d(TAG, "remove: ${config.SSID}")
                    wifiManager.disableNetwork(config.networkId)
                    wifiManager.removeNetwork(config.networkId)
                }
                // Runs for every entry after the match check, whether or not that entry was just
                // removed.
                wifiManager.updateNetwork(config)
            }
        }
    }
}
