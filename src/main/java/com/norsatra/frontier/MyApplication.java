/*
 * Sets up app-wide state when the process starts. onCreate enables crash reporting, creates the
 * empty device map, and resets hasChangeInLanMode and flashCount. It also passes the app id, app
 * secrets and SSID pattern from string resources to FieldManager and SetupManager, and builds the
 * settings held in systemSettings. isTargetWifi matches against the pattern read back from
 * SetupManager, so it depends on onCreate having run.
 */
package com.norsatra.frontier;

import android.app.Application;

import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaLog;
import com.mitenia.aylasdk.AylaSystemSettings;
import com.crashlytics.android.Crashlytics;
import com.norsatra.frontier.util.NorsaTraDevice;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

import tw.rendalia.norsatra.FieldManager;
import tw.rendalia.norsatra.SetupManager;

public class MyApplication extends Application {
    private static final String LOG_TAG = "MyApplication";
    private static final String TAG = "MyApplication";


    public NorsaTraDevice device2;

    public AylaDevice device;
    public AylaSystemSettings systemSettings;
    public Map<String, NorsaTraDevice> aylaDeviceMap;

    public boolean hasChangeInLanMode;

    public int flashCount;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        aylaDeviceMap = new HashMap<>();
        hasChangeInLanMode = false;
        flashCount = 0;

        FieldManager.setAppId(getString(R.string.app_id));
        FieldManager.setAppSecretUS(getString(R.string.app_secret_us));
        FieldManager.setAppSecretEU(getString(R.string.app_secret_eu));
        SetupManager.Companion.setDEVICE_SSID_REGEX(getString(R.string.ssid_prefix));

        // These settings allow no DSS and no offline use, set a 10000 ms (10 s) default network
        // timeout, and use a detail provider that names no managed properties for any device.
        AylaSystemSettings settings = new AylaSystemSettings();
        settings.allowDSS = false;
        settings.allowOfflineUse = false;
        settings.defaultNetworkTimeoutMs = 10000;
        settings.context = this;
        settings.deviceDetailProvider = new AylaSystemSettings.DeviceDetailProvider() {
            @Override
            public String[] getManagedPropertyNames(AylaDevice aylaDevice) {
                return new String[0];
            }
        };
        AylaLog.setConsoleLogLevel(AylaLog.LogLevel.Verbose);
        systemSettings = settings;
    }

    public boolean isTargetWifi(String ssid) {
            // Strip surrounding quotes from the SSID
            if (ssid.startsWith("\"")) {
                // Drops the first and last characters when the SSID starts with a quote, so an
                // SSID reported as "abc" with its quotes becomes abc; matches then requires the
                // whole name to fit the pattern.
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            return ssid.matches(SetupManager.Companion.getDEVICE_SSID_REGEX());

    }
}
