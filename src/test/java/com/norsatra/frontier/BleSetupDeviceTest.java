/*
 * Checks that the BLE setup device reads a peripheral only when the peripheral offers the Wi-Fi
 * configuration service. Each test builds fake GATT services with service and hands them to
 * discover. discover connects the device through Robolectric's Bluetooth shadows and fires the
 * connection callback. The test then inspects the DSN and the setup-token characteristic the
 * device kept.
 */
package com.norsatra.frontier;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.mitenia.aylasdk.setup.AylaBLESetupDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleSetupDeviceTest {

    /**
     * Builds a primary service with one readable characteristic per UUID, in the order given; with
     * no characteristic UUIDs the service is empty.
     */
    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristic : characteristics) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            // Only the DSN characteristic carries the serial text that the first test compares
            // with getDsn; every other characteristic holds the single byte 1, so none is left
            // without a value.
            c.setValue(characteristic.equals(AylaBLESetupDevice.DSN) ? "AC000W000123456".getBytes(StandardCharsets.UTF_8) : new byte[]{1});
            service.addCharacteristic(c);
        }
        return service;
    }

    /** Connects to a peripheral that offers these services and lets it discover them. */
    private static AylaBLESetupDevice discover(String address, BluetoothGattService... services) {
        BluetoothDevice bluetoothDevice = ShadowBluetoothDevice.newInstance(address);
        AylaBLESetupDevice device = new AylaBLESetupDevice(bluetoothDevice, -60, new byte[0]);
        device.connectLocal(RuntimeEnvironment.getApplication());
        // connectLocal must already have opened a GATT connection here, otherwise the shadow's
        // list is empty and get(0) throws.
        BluetoothGatt gatt = Shadows.shadowOf(bluetoothDevice).getBluetoothGatts().get(0);
        for (BluetoothGattService service : services) {
            Shadows.shadowOf(gatt).addDiscoverableService(service);
        }
        // The services are registered before the connection is announced, so they already exist if
        // discovery runs in response to it.
        Shadows.shadowOf(gatt).notifyConnection(bluetoothDevice.getAddress());
        return device;
    }

    @Test
    public void discoveredServicesEndWithTheDsnRead() {
        AylaBLESetupDevice device = discover("00:11:22:33:44:55",
                service(AylaBLESetupDevice.SERVICE_AYLA_GATT, AylaBLESetupDevice.DSN),
                service(AylaBLESetupDevice.SERVICE_AYLA_WIFI_CONFIG, AylaBLESetupDevice.SCAN,
                        AylaBLESetupDevice.SCAN_RESULTS, AylaBLESetupDevice.STATUS, AylaBLESetupDevice.CONNECT),
                service(AylaBLESetupDevice.SERVICE_AYLA_CONNECTIVITY, AylaBLESetupDevice.SETUP_TOKEN));

        // Both values are already in place when discover returns, so the discovery and the DSN
        // read ran to their end inside notifyConnection.
        assertEquals("AC000W000123456", device.getDsn());
        assertEquals(AylaBLESetupDevice.SETUP_TOKEN, device.getSetupTokenCharacteristic().getUuid());
    }

    @Test
    public void aPeripheralWithoutTheWifiConfigServiceIsNotRead() {
        AylaBLESetupDevice device = discover("00:11:22:33:44:66",
                service(AylaBLESetupDevice.SERVICE_AYLA_GATT, AylaBLESetupDevice.DSN),
                service(AylaBLESetupDevice.SERVICE_AYLA_CONNECTIVITY, AylaBLESetupDevice.SETUP_TOKEN));

        // Without the Wi-Fi config service neither the DSN nor the setup-token characteristic is
        // kept, even though the services that hold them are offered.
        assertNull(device.getDsn());
        assertNull(device.getSetupTokenCharacteristic());
    }
}
