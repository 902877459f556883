// Stand-in for the vendor SDK: the signed-in account's devices, own and shared, as the cloud
// lists them.
package com.mitenia.aylasdk;

import com.mitenia.aylasdk.cloud.AylaCloud;
import com.mitenia.aylasdk.cloud.Thermostat;
import com.mitenia.aylasdk.setup.AylaRegistration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one AylaDevice per DSN, made again when the cloud returns a different Thermostat, and
 * getDevices reads the cloud's list on each call. The constructor queues a first listing that sets
 * the state to Ready; an invalid token logs and yields an empty list.
 */
public class AylaDeviceManager {
    public enum DeviceManagerState { Uninitialized, FetchingDeviceList, Ready, Error }

    public interface DeviceManagerListener {
        void deviceManagerStateChanged(DeviceManagerState oldState, DeviceManagerState newState);
    }

    private final AylaSessionManager session;
    private final Map<String, AylaDevice> devices = new HashMap<>();
    private final List<DeviceManagerListener> listeners = new ArrayList<>();
    private DeviceManagerState state = DeviceManagerState.FetchingDeviceList;

    AylaDeviceManager(AylaSessionManager session) {
        this.session = session;
        AylaCloud.answer(() -> getDevices(), list -> setState(DeviceManagerState.Ready),
                error -> setState(DeviceManagerState.Error));
    }

    private void setState(DeviceManagerState newState) {
        DeviceManagerState oldState = state;
        state = newState;
        for (DeviceManagerListener listener : new ArrayList<>(listeners)) {
            listener.deviceManagerStateChanged(oldState, newState);
        }
    }

    public AylaSessionManager getSessionManager() {
        return session;
    }

    public DeviceManagerState getState() {
        return state;
    }

    /** The devices the cloud lists for this account now; a device keeps one object per session. */
    public synchronized List<AylaDevice> getDevices() {
        List<AylaDevice> list = new ArrayList<>();
        try {
            String email = session.userEmail();
            for (Thermostat thermostat : session.cloud.devicesFor(email)) {
                AylaDevice device = devices.get(thermostat.dsn);
                if (device == null || device.thermostat != thermostat) {
                    device = new AylaDevice(session, thermostat);
                    devices.put(thermostat.dsn, device);
                }
                list.add(device);
            }
        } catch (com.mitenia.aylasdk.error.AylaError e) {
            AylaLog.e("AylaDeviceManager", e.toString());
        }
        return list;
    }

    public void addListener(DeviceManagerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DeviceManagerListener listener) {
        listeners.remove(listener);
    }

    public AylaRegistration getAylaRegistration() {
        return new AylaRegistration(session);
    }
}
