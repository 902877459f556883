/*
 * Keeps the chosen service region (USA, Europe or China) in shared preferences and reconfigures
 * the SDK to match it. With the feature on, two image buttons each store a region, then
 * refreshRegionButtonState reads it back, fills the application's system settings with the app id
 * and a secret picked by region, reinitializes the SDK and swaps the button images. With the
 * feature off, USA is stored and the region layout is hidden. The companion's app id and secrets
 * are static state read at each refresh, so they should be set before a refresh.
 */
package tw.rendalia.norsatra

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageView

import com.mitenia.aylasdk.MiteNia
import com.mitenia.aylasdk.AylaSystemSettings
import com.norsatra.frontier.MyApplication

class FieldManager(
    private val context: Context,
    private val enableFeature: Boolean,
    private val serviceType: AylaSystemSettings.ServiceType,
    private val regionLayout: View,
    private val btnEuId: Int,
    private val btnUsId: Int,
    private val euEnableDrawableID: Int,
    private val euDisableDrawableID: Int,
    private val usEnableDrawableID: Int,
    private val usDisableDrawableID: Int
) {

    init {
        // The disabled path only stores USA and hides the layout; it does not call
        // refreshRegionButtonState, so the SDK is not initialized here.
        if (!enableFeature) {
            setFieldSetting(context, AylaSystemSettings.ServiceLocation.USA)
            regionLayout.visibility = View.GONE
        } else {
            initFieldManager()
        }
    }

    private fun initFieldManager() {
        // Each click stores the region before refreshing, because the refresh reads the region
        // back from preferences rather than taking it as an argument.
        regionLayout.findViewById<ImageView>(btnEuId).setOnClickListener {
            Log.d(TAG, "eu button did clicked")
            setFieldSetting(context, AylaSystemSettings.ServiceLocation.Europe)
            refreshRegionButtonState()
        }

        regionLayout.findViewById<ImageView>(btnUsId).setOnClickListener {
            Log.d(TAG, "us button did clicked")
            setFieldSetting(context, AylaSystemSettings.ServiceLocation.USA)
            refreshRegionButtonState()
        }

        refreshRegionButtonState()
    }

    fun refreshRegionButtonState() {
        val location = loadServiceLocation(context)

        // The cast throws if the application object is not a MyApplication.
        val app = regionLayout.context.applicationContext as MyApplication
        val settings = app.systemSettings

        settings.appId = getAppIDWithField(app)
        settings.appSecret = getAppSecretWithField(app)
        settings.serviceLocation = location

        // Europe always uses the Field service type; USA and China use the type passed to the
        // constructor.
        if (location == AylaSystemSettings.ServiceLocation.Europe) {
            settings.serviceType = AylaSystemSettings.ServiceType.Field
        } else {
            settings.serviceType = serviceType
        }

        MiteNia.initialize(settings)
        // DEFAULT_SERVICE_LOCATION is Europe, so Europe lights the EU button, while USA and China
        // both light the US button.
        if (location == DEFAULT_SERVICE_LOCATION) {
            regionLayout.findViewById<ImageView>(btnEuId).setImageResource(euEnableDrawableID)
            regionLayout.findViewById<ImageView>(btnUsId).setImageResource(usDisableDrawableID)
        } else {
            regionLayout.findViewById<ImageView>(btnEuId).setImageResource(euDisableDrawableID)
            regionLayout.findViewById<ImageView>(btnUsId).setImageResource(usEnableDrawableID)
        }
    }

    companion object {
        private var appid = ""
        @JvmStatic
        var appSecretUS = ""
        @JvmStatic
        var appSecretEU = ""

        private var SHARED_PREFERENCE_KEY = "default_tih"
        private var SERVICE_LOCATION_KEY = "SERVICE_LOCATION"
        private val DEFAULT_SERVICE_LOCATION = AylaSystemSettings.ServiceLocation.Europe
        private var TAG = "FieldManager"

        @JvmStatic
        fun setAppId(input: String) {
            appid = input
        }

        @JvmStatic
        fun loadServiceLocation(context: Context): AylaSystemSettings.ServiceLocation {
            val sp = context.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE)
            // A missing key yields the default's name, and any stored value that matches no known
            // region also falls back to Europe.
            val value = sp.getString(SERVICE_LOCATION_KEY, DEFAULT_SERVICE_LOCATION.name)
            Log.d(TAG, "loadServiceLocation: $value")
            return if (value == AylaSystemSettings.ServiceLocation.USA.name) AylaSystemSettings.ServiceLocation.USA
            else if (value == AylaSystemSettings.ServiceLocation.Europe.name) AylaSystemSettings.ServiceLocation.Europe
            else if (value == AylaSystemSettings.ServiceLocation.China.name) AylaSystemSettings.ServiceLocation.China
            else DEFAULT_SERVICE_LOCATION
        }

        @JvmStatic
        fun getAppIDWithField(context: Context): String {
            Log.d(TAG, "return app id: $appid")
            return appid
        }

        @JvmStatic
        fun getAppSecretWithField(context: Context): String {
            // For example, a stored "China" is not the default, so the US secret is returned, the
            // same as for USA.
            return if (loadServiceLocation(context) == DEFAULT_SERVICE_LOCATION) {
                Log.d(TAG, "return app secret")
                appSecretEU
            } else {
                Log.d(TAG, "return secret")
                appSecretUS
            }
        }

        @JvmStatic
        fun setFieldSetting(context: Context, location: AylaSystemSettings.ServiceLocation) {
            Log.d(TAG, "setFieldSetting: ${location.name}")
            val sp = context.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE)
            // apply updates the in-memory preferences at once, so an immediate loadServiceLocation
            // sees the new value.
            sp.edit().putString(SERVICE_LOCATION_KEY, location.name).apply()
        }
    }
}
