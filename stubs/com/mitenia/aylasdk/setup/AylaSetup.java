// Stand-in for the vendor SDK's Wi-Fi setup of a new device. The phone's side is Android's
// WifiManager; the device's side is the thermostat stand-in, whose access point is the one the
// phone joined and which sees the phone's other scanned networks.
package com.mitenia.aylasdk.setup;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.android.volley.Response;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaSessionManager;
import com.mitenia.aylasdk.cloud.AylaCloud;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

import java.util.ArrayList;
import java.util.List;

public class AylaSetup {
    private final WifiManager wifiManager;
    private final AylaSessionManager session;
    private String originalSsid;
    private String deviceSsid;
    private String deviceDsn;
    private boolean scanned;

    public AylaSetup(Context context, AylaSessionManager session) {
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.session = session;
    }

    private static String strip(String ssid) {
        return ssid == null ? null : ssid.replace("\"", "");
    }

    private List<ScanResult> phoneScan() {
        List<ScanResult> results = wifiManager.getScanResults();
        return results == null ? new ArrayList<>() : results;
    }

    private ScanResult inRange(String ssid) {
        for (ScanResult result : phoneScan()) {
            if (strip(result.SSID).equals(strip(ssid))) return result;
        }
        return null;
    }

    private AylaSetupDevice setupDevice() throws AylaError {
        if (deviceDsn == null) {
            throw new AylaError(AylaError.ErrorType.InvalidArgument, "not connected to a device");
        }
        return new AylaSetupDevice(deviceDsn);
    }

    /**
     * timeoutSeconds is ignored in this stub. The listener gets whatever scan results the phone
     * already holds right after startScan, not results gathered over up to that many seconds.
     */
    public void scanAPsWithRegex(int timeoutSeconds, String regex, Response.Listener<ScanResult[]> listener, ErrorListener errorListener) {
        wifiManager.startScan();
        AylaCloud.answer(() -> {
            List<ScanResult> matching = new ArrayList<>();
            for (ScanResult result : phoneScan()) {
                if (strip(result.SSID).matches(regex)) matching.add(result);
            }
            return matching.toArray(new ScanResult[0]);
        }, listener, errorListener);
    }

    /**
     * timeoutSeconds is ignored here. The outcome depends only on whether the SSID appears in the
     * phone's current scan results, and the stub reports success at once without waiting for the
     * join to finish.
     */
    public void connectToNewDevice(String ssid, int timeoutSeconds, Response.Listener<AylaSetupDevice> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            if (inRange(ssid) == null) {
                throw new AylaError(AylaError.ErrorType.Timeout, "Timed out joining " + ssid);
            }
            originalSsid = strip(wifiManager.getConnectionInfo().getSSID());
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + strip(ssid) + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiManager.enableNetwork(wifiManager.addNetwork(config), true);
            deviceSsid = strip(ssid);
            deviceDsn = "AC000W" + deviceSsid.substring(deviceSsid.lastIndexOf('-') + 1).toUpperCase();
            session.getCloud().device(deviceDsn);
            return setupDevice();
        }, listener, errorListener);
    }

    public void startDeviceScanForAccessPoints(Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            setupDevice();
            scanned = true;
            return new AylaAPIRequest.EmptyResponse();
        }, listener, errorListener);
    }

    /** The networks the device sees: the phone's scanned networks other than device access points. */
    public void fetchDeviceAPsWithRegex(String regex, Response.Listener<AylaWifiScanResults> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            setupDevice();
            if (!scanned) {
                throw new AylaError(AylaError.ErrorType.InvalidArgument, "the device has not scanned");
            }
            List<AylaWifiScanResults.Result> list = new ArrayList<>();
            for (ScanResult scan : phoneScan()) {
                if (strip(scan.SSID).matches(regex)) continue;
                AylaWifiScanResults.Result result = new AylaWifiScanResults.Result();
                result.ssid = strip(scan.SSID);
                result.signal = scan.level;
                result.security = security(scan.capabilities);
                list.add(result);
            }
            AylaWifiScanResults results = new AylaWifiScanResults();
            results.results = list.toArray(new AylaWifiScanResults.Result[0]);
            return results;
        }, listener, errorListener);
    }

    private static String security(String capabilities) {
        if (capabilities == null) return "None";
        if (capabilities.contains("WPA2")) return "WPA2 Personal AES";
        if (capabilities.contains("WPA")) return "WPA Personal";
        if (capabilities.contains("WEP")) return "WEP";
        return "None";
    }

    private static boolean keyFits(String security, String key) {
        int length = key == null ? 0 : key.length();
        if (security.startsWith("WPA")) return length >= 8 && length <= 63;
        if (security.equals("WEP")) return length == 5 || length == 13 || length == 10 || length == 26;
        return true;
    }

    /**
     * timeoutSeconds is ignored in this stub. Whether the device joins is decided at once from the
     * phone's scan results and the key length.
     */
    public void connectDeviceToService(String ssid, String password, String setupToken, Double latitude, Double longitude,
                                       int timeoutSeconds, Response.Listener<AylaWifiStatus> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            AylaSetupDevice device = setupDevice();
            ScanResult network = inRange(ssid);
            String security = network == null ? "WPA2 Personal AES" : security(network.capabilities);
            if (network == null || !keyFits(security, password)) {
                throw new AylaError(AylaError.ErrorType.InvalidArgument, "InvalidKey: the device could not join " + ssid);
            }
            session.getCloud().deviceOnline(device.getDsn(), setupToken);
            return new AylaWifiStatus(device.getDsn());
        }, listener, errorListener);
    }

    /**
     * timeoutSeconds is ignored here. The listener is answered without waiting for the phone to
     * rejoin its original network.
     */
    public void reconnectToOriginalNetwork(int timeoutSeconds, Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            if (originalSsid != null) {
                for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
                    if (originalSsid.equals(strip(config.SSID))) wifiManager.enableNetwork(config.networkId, true);
                }
            }
            return new AylaAPIRequest.EmptyResponse();
        }, listener, errorListener);
    }

    public void confirmDeviceConnected(int timeoutSeconds, String dsn, String setupToken, Response.Listener<AylaSetupDevice> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            if (!session.getCloud().hasSeen(dsn, setupToken)) {
                throw new AylaError(AylaError.ErrorType.Timeout, "Timed out waiting for " + dsn + " to connect to the cloud");
            }
            return new AylaSetupDevice(dsn);
        }, listener, errorListener);
    }

    public void exitSetup(Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            deviceDsn = null;
            deviceSsid = null;
            scanned = false;
            return new AylaAPIRequest.EmptyResponse();
        }, listener, errorListener);
    }
}
