// Stand-in for the vendor SDK: a device reached over Bluetooth LE. It connects GATT to the
// Bluetooth device, hands the GATT callbacks to the methods below and reads the queued
// characteristics one at a time, each read's callback taking the next.
package com.mitenia.aylasdk.localdevice.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.android.volley.Response;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaLog;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AylaBLEDevice extends AylaDevice {
    private static final String LOG_TAG = "AylaBLEDevice";
    protected BluetoothDevice _bluetoothDevice;
    protected BluetoothGatt _bluetoothGatt;
    protected List<BluetoothGattCharacteristic> _characteristicsToFetch;
    private final Map<UUID, Response.Listener<BluetoothGattCharacteristic>> reads = new HashMap<>();
    private final Map<UUID, Response.Listener<BluetoothGattCharacteristic>> writes = new HashMap<>();

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            AylaBLEDevice.this.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            AylaBLEDevice.this.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Response.Listener<BluetoothGattCharacteristic> listener = writes.remove(characteristic.getUuid());
            if (listener != null && status == BluetoothGatt.GATT_SUCCESS) listener.onResponse(characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            AylaBLEDevice.this.onCharacteristicChanged(gatt, characteristic);
        }
    };

    public AylaBLEDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        _bluetoothDevice = bluetoothDevice;
    }

    public void connectLocal(Context context) {
        _bluetoothGatt = _bluetoothDevice.connectGatt(context, false, gattCallback);
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        fetchCharacteristics();
    }

    protected void fetchCharacteristics() {
        _characteristicsToFetch = getCharacteristicsToFetch();
        fetchNextCharacteristic();
    }

    protected void fetchNextCharacteristic() {
        if (_characteristicsToFetch == null || _characteristicsToFetch.isEmpty()) {
            onCharacteristicsFetched();
        } else if (!_bluetoothGatt.readCharacteristic(_characteristicsToFetch.remove(0))) {
            fetchNextCharacteristic();
        }
    }

    protected void onCharacteristicsFetched() {
        _characteristicsToFetch = null;
        AylaLog.d(LOG_TAG, "characteristics fetched");
    }

    protected List<BluetoothGattCharacteristic> getCharacteristicsToFetch() {
        return new ArrayList<>();
    }

    protected AylaAPIRequest readCharacteristic(BluetoothGattCharacteristic characteristic, Response.Listener<BluetoothGattCharacteristic> responseListener, ErrorListener errorListener) {
        reads.put(characteristic.getUuid(), responseListener);
        if (!_bluetoothGatt.readCharacteristic(characteristic)) {
            reads.remove(characteristic.getUuid());
            errorListener.requestDidFail(new AylaError(AylaError.ErrorType.InvalidArgument, "could not read " + characteristic.getUuid()));
        }
        return new AylaAPIRequest();
    }

    protected AylaAPIRequest writeCharacteristic(BluetoothGattCharacteristic characteristic, Response.Listener<BluetoothGattCharacteristic> responseListener, ErrorListener errorListener) {
        writes.put(characteristic.getUuid(), responseListener);
        if (!_bluetoothGatt.writeCharacteristic(characteristic)) {
            writes.remove(characteristic.getUuid());
            errorListener.requestDidFail(new AylaError(AylaError.ErrorType.InvalidArgument, "could not write " + characteristic.getUuid()));
        }
        return new AylaAPIRequest();
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Response.Listener<BluetoothGattCharacteristic> listener = reads.remove(characteristic.getUuid());
        if (listener != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) listener.onResponse(characteristic);
        } else if (_characteristicsToFetch != null) {
            fetchNextCharacteristic();
        }
    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        AylaLog.d(LOG_TAG, "changed " + characteristic.getUuid());
    }
}
