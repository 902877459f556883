/*
 * Wraps a BLE peripheral during setup and finds its setup services and characteristics by fixed
 * UUIDs. When service discovery completes, onServicesDiscovered looks up three services and calls
 * fetchCharacteristics only if all three are present. fetchCharacteristics resolves the
 * characteristic handles and queues reads of scan results and DSN in the shared
 * _characteristicsToFetch list. fetchNextCharacteristic removes one entry at a time and calls
 * onCharacteristicsFetched once the list is empty. onCharacteristicRead turns a successful DSN
 * read into the device's DSN, and every characteristic getter returns null until its field has
 * been assigned.
 */
package com.mitenia.aylasdk.setup;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.android.volley.Response;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaLog;
import com.mitenia.aylasdk.error.ErrorListener;
import com.mitenia.aylasdk.localdevice.ble.AylaBLEDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Ayla BLE Setup Device provides access to the Ayla GATT, Wi-Fi config and Wi-Fi
 * connectivity services and their characteristics on a Bluetooth device during setup.
 */
public class AylaBLESetupDevice extends AylaBLEDevice {
    public static final String LOG_TAG = "AylaBLESetupDevice";

    // Ayla-specific BLE service and characteristic UUIDs

    // Ayla GATT service
    public static final UUID SERVICE_AYLA_GATT = UUID.fromString("0000FE28-0000-1000-8000-00805F9B34FB");
    // Wi-Fi config service
    public static final UUID SERVICE_AYLA_WIFI_CONFIG = UUID.fromString("1CF0FE66-3ECF-4D6E-A9FC-E287AB124B96");
    // Wi-Fi connectivity service
    public static final UUID SERVICE_AYLA_CONNECTIVITY = UUID.fromString("FCE3EC41-59B6-4873-AE36-FAB25BD59ADC");

    // Wi-Fi config service characteristics
    public static final UUID SCAN = UUID.fromString("1F80AF6D-2B71-4E35-94E5-00F854D8F16F");
    /**
     * SCAN_RESULTS is the only Wi-Fi config characteristic that the initial fetch reads; SCAN,
     * STATUS and CONNECT are only looked up and exposed through getters.
     */
    public static final UUID SCAN_RESULTS = UUID.fromString("1F80AF6E-2B71-4E35-94E5-00F854D8F16F");
    public static final UUID STATUS = UUID.fromString("1F80AF6C-2B71-4E35-94E5-00F854D8F16F");
    public static final UUID CONNECT = UUID.fromString("1F80AF6A-2B71-4E35-94E5-00F854D8F16F");
    // Wi-Fi connectivity service characteristic
    public static final UUID SETUP_TOKEN = UUID.fromString("7E9869ED-4DB3-4520-88EA-1C21EF1BA834");

    // Ayla Gatt characteristics
    public static final UUID DSN = UUID.fromString("00000001-FE28-435B-991A-F1B21BB9BCD0");

    /**
     * Service handles are assigned in onServicesDiscovered, and each stays null when the
     * peripheral does not offer that service; getCharacteristicsToFetch dereferences all three.
     */
    private BluetoothGattService _aylaGattService;
    private BluetoothGattService _aylaWifiConfigService;
    private BluetoothGattService _aylaWifiConnectivityService;

    /**
     * These are filled as a side effect of getCharacteristicsToFetch;
     * BluetoothGattService.getCharacteristic returns null for an absent characteristic, so any of
     * these can still be null after discovery.
     */
    private BluetoothGattCharacteristic _scanCharacteristic;
    private BluetoothGattCharacteristic _scanResultsCharacteristic;
    private BluetoothGattCharacteristic _statusCharacteristic;
    private BluetoothGattCharacteristic _connectCharacteristic;
    private BluetoothGattCharacteristic _setupTokenCharacteristic;

    private BluetoothGattCharacteristic _dsnCharacteristic;

    /**
     * Per-instance copies of the service UUIDs, which onServicesDiscovered uses for its lookups
     * instead of the static constants.
     */
    private UUID _service_ayla_gatt = SERVICE_AYLA_GATT;
    private UUID _service_ayla_connectivity = SERVICE_AYLA_CONNECTIVITY;
    private UUID _service_ayla_wifi_config = SERVICE_AYLA_WIFI_CONFIG;

    public AylaBLESetupDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        super(bluetoothDevice, rssi, scanRecord);
    }

    /**
     * Writes the inherited registrationType field that getRegistrationType returns.
     */
    public void setRegType(String regType) {
        registrationType = regType;
    }

    // access to raw bluetooth device
    public BluetoothDevice getBluetoothDevice() {
        return _bluetoothDevice;
    }

    @Override
    public void setLanIp(String ip) {
        this.lanIp = ip;
    }

    @Override
    public String getLanIp() {
        return this.lanIp;
    }

    @Override
    public String getRegistrationType() {
        return registrationType;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        // Looks services up on the stored _bluetoothGatt rather than the gatt argument; getService
        // yields null for a UUID the peripheral did not report.
        _aylaGattService = _bluetoothGatt.getService(_service_ayla_gatt);

        _aylaWifiConfigService =  _bluetoothGatt.getService(_service_ayla_wifi_config);

        _aylaWifiConnectivityService =  _bluetoothGatt.getService(_service_ayla_connectivity);

        // A missing service is only logged, and the method goes on, so the service listing below
        // is still written.
        if (_aylaGattService == null) {
            AylaLog.e(LOG_TAG, "Could not find Ayla GATT service!");
        }

        if (_aylaWifiConfigService == null) {
            AylaLog.e(LOG_TAG, "Could not find Ayla Wifi Config service!");
        }

        // Characteristic fetching starts only when all three services exist, because
        // getCharacteristicsToFetch reads from each of them.
        if (_aylaWifiConnectivityService == null) {
            AylaLog.e(LOG_TAG, "Could not find Ayla Wifi Connectivity service!");
        } else if (_aylaGattService != null && _aylaWifiConfigService != null) {
            // Fetch all readable device characteristics
            AylaLog.d(LOG_TAG, "Reading device characteristics...");
            fetchCharacteristics();
        }

        // Logs the UUID of every discovered service whatever the outcome above, which shows what
        // the peripheral offers when a lookup failed.
        List<BluetoothGattService> services = _bluetoothGatt.getServices();
        AylaLog.d("GattCallback", "bluetoothGatt has " + services.size() + " services:");
        for( BluetoothGattService service : services ) {
            AylaLog.d("GattCallback", service.getUuid().toString());
        }
    }

    @Override
    protected void fetchCharacteristics() {
        // Stores the queue in the shared _characteristicsToFetch field, then starts it through the
        // parent's fetchNextCharacteristic directly rather than through this class's override.
        _characteristicsToFetch = getCharacteristicsToFetch();
        super.fetchNextCharacteristic();
    }

    @Override
    protected void fetchNextCharacteristic() {
        // A null or empty queue ends the fetch, so onCharacteristicsFetched also runs when nothing
        // was queued.
        if (_characteristicsToFetch == null || _characteristicsToFetch.size() == 0) {
            AylaLog.d(LOG_TAG, "Finished fetching characteristics");
            onCharacteristicsFetched();
        } else {
            // Taking entries from the front keeps the queue order: scan results first, then DSN.
            BluetoothGattCharacteristic characteristic = _characteristicsToFetch.remove(0);
            // readCharacteristic returns false when the request cannot be started; the code then
            // moves straight to the next entry, so one failed read does not stall the chain. When
            // a read does start, nothing more happens here until a read callback arrives.
            if (!_bluetoothGatt.readCharacteristic(characteristic)) {
                AylaLog.e(LOG_TAG, "Failed to read characteristic: " + characteristic.getUuid());
                fetchNextCharacteristic();
            }
        }
    }

    /**
     * Requires all three service fields to be non-null, which onServicesDiscovered checks before
     * it calls fetchCharacteristics; the six handle fields are assigned here as a side effect.
     */
    @Override
    protected List<BluetoothGattCharacteristic> getCharacteristicsToFetch() {
        List<BluetoothGattCharacteristic> characteristicsToFetch = new ArrayList<>();

        _scanCharacteristic = _aylaWifiConfigService.getCharacteristic(SCAN);
        _scanResultsCharacteristic = _aylaWifiConfigService.getCharacteristic(SCAN_RESULTS);
        _statusCharacteristic = _aylaWifiConfigService.getCharacteristic(STATUS);
        _connectCharacteristic = _aylaWifiConfigService.getCharacteristic(CONNECT);
        _setupTokenCharacteristic = _aylaWifiConnectivityService.getCharacteristic(SETUP_TOKEN);
        _dsnCharacteristic = _aylaGattService.getCharacteristic(DSN);

        characteristicsToFetch.add(_scanResultsCharacteristic);
        characteristicsToFetch.add(_dsnCharacteristic);

        return characteristicsToFetch;
    }

    @Override
    protected AylaAPIRequest writeCharacteristic(BluetoothGattCharacteristic characteristic, Response.Listener<BluetoothGattCharacteristic> responseListener, ErrorListener errorListener) {
        return super.writeCharacteristic(characteristic, responseListener, errorListener);
    }

    @Override
    protected AylaAPIRequest readCharacteristic(BluetoothGattCharacteristic characteristic, Response.Listener<BluetoothGattCharacteristic> responseListener, ErrorListener errorListener) {
        return super.readCharacteristic(characteristic, responseListener, errorListener);
    }

    public BluetoothGattCharacteristic getScanCharacteristic() {
        return _scanCharacteristic;
    }

    public BluetoothGattCharacteristic getScanResultsCharacteristic() {
        return _scanResultsCharacteristic;
    }

    public BluetoothGattCharacteristic getConnectCharacteristic() {
        return _connectCharacteristic;
    }

    public BluetoothGattCharacteristic getStatusCharacteristic() {
        return _statusCharacteristic;
    }

    public BluetoothGattCharacteristic getSetupTokenCharacteristic() {
        return _setupTokenCharacteristic;
    }

    public BluetoothGattCharacteristic getDsnCharacteristic() {
        return _dsnCharacteristic;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The parent handles the change first, and this override only adds a log line.
        super.onCharacteristicChanged(gatt, characteristic);
        UUID uuid = characteristic.getUuid();
        AylaLog.d(LOG_TAG, "onCharacteristicChanged " + uuid);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The parent processes every read first; only a successful read whose UUID matches the DSN
        // characteristic is used here, and other or failed reads are left to the parent.
        super.onCharacteristicRead(gatt, characteristic, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(_dsnCharacteristic.getUuid())) {
                // getStringValue(0) decodes the whole value from byte offset 0 as a string, which
                // setDsn stores as the DSN that the log then prints.
                setDsn(characteristic.getStringValue(0));
                AylaLog.d(LOG_TAG, "Set DSN " + dsn);
            }
        }
    }
}
