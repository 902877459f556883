// Stand-in for the vendor SDK: a device as one session sees it. Its properties and state are the
// thermostat stand-in's (cloud/Thermostat); BLE setup devices extend it with no thermostat.
package com.mitenia.aylasdk;

import com.android.volley.Response;
import com.mitenia.aylasdk.change.Change;
import com.mitenia.aylasdk.cloud.AylaCloud;
import com.mitenia.aylasdk.cloud.Thermostat;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Wraps one Thermostat for one session: getters read its fields and property map, and the request
 * methods pass their work to AylaCloud.answer with the caller's listeners. checkAccess fails a
 * request with AylaError when the session's token is no longer valid or the cloud no longer lists
 * the thermostat for the account, as after unregistering or unsharing. Listeners sit on the
 * thermostat as Watcher entries and are removed by identity.
 */
public class AylaDevice {
    public enum ConnectionStatus { Online, Offline }

    public enum RegistrationType { SameLan, ButtonPush, APMode, Display, DSN, Node, None }

    public interface DeviceChangeListener {
        void deviceChanged(AylaDevice device, Change change);

        void deviceError(AylaDevice device, AylaError error);

        void deviceLanStateChanged(AylaDevice device, boolean lanModeEnabled, AylaError error);
    }

    private final AylaSessionManager session;
    final Thermostat thermostat;
    protected String dsn;
    protected String lanIp;
    protected String registrationType;

    protected AylaDevice() {
        this(null, null);
    }

    AylaDevice(AylaSessionManager session, Thermostat thermostat) {
        this.session = session;
        this.thermostat = thermostat;
        if (thermostat != null) {
            dsn = thermostat.dsn;
            registrationType = RegistrationType.APMode.name();
        }
    }

    public String getDsn() { return dsn; }
    public void setDsn(String dsn) { this.dsn = dsn; }
    public String getLanIp() { return lanIp; }
    public void setLanIp(String lanIp) { this.lanIp = lanIp; }
    public String getRegistrationType() { return registrationType; }
    public String getOemModel() { return thermostat.oemModel; }

    public List<AylaProperty> getProperties() {
        return new ArrayList<>(thermostat.properties.values());
    }

    public AylaProperty getProperty(String name) {
        return thermostat.properties.get(name);
    }

    @SuppressWarnings("unchecked")
    public <T extends AylaProperty> AylaAPIRequest fetchPropertiesCloud(String[] names, Response.Listener<T[]> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            checkAccess();
            List<AylaProperty> found = new ArrayList<>();
            for (String name : names) {
                if (thermostat.properties.containsKey(name)) found.add(thermostat.properties.get(name));
            }
            return (T[]) found.toArray(new AylaProperty[0]);
        }, listener, errorListener);
        return new AylaAPIRequest();
    }

    private String checkAccess() throws AylaError {
        String email = session.userEmail();
        if (!session.cloud.devicesFor(email).contains(thermostat)) {
            throw new AylaError(AylaError.ErrorType.ServerError, "{\"error\":\"device not found\"}");
        }
        return email;
    }

    public AylaAPIRequest updateProductName(String name, Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            checkAccess();
            return new AylaAPIRequest.EmptyResponse();
        }, listener, errorListener);
        return new AylaAPIRequest();
    }

    public AylaAPIRequest unregister(Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            session.cloud.unregister(dsn, checkAccess());
            return new AylaAPIRequest.EmptyResponse();
        }, listener, errorListener);
        return new AylaAPIRequest();
    }

    public boolean amOwner() {
        try {
            return session.userEmail().equals(thermostat.ownerEmail);
        } catch (AylaError e) {
            return false;
        }
    }

    public AylaShare shareWithEmail(String email, String operation, String roleName, String startAt, String endAt) {
        return new AylaShare(dsn, email);
    }

    public AylaAPIRequest fetchTimeZone(Response.Listener<AylaTimeZone> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            checkAccess();
            AylaTimeZone timeZone = new AylaTimeZone();
            timeZone.tzId = thermostat.timeZone;
            return timeZone;
        }, listener, errorListener);
        return new AylaAPIRequest();
    }

    public ConnectionStatus getConnectionStatus() {
        return thermostat.online ? ConnectionStatus.Online : ConnectionStatus.Offline;
    }

    /** There is no local network to the device here: every request goes through the cloud. */
    public boolean isLanModeActive() {
        return false;
    }

    /** The thermostat stand-in pushes each change to the listeners, so there is nothing to poll. */
    public void startPolling() {
    }

    public void stopPolling() {
    }

    public void addListener(DeviceChangeListener listener) {
        thermostat.listeners.add(new Thermostat.Watcher(this, listener));
    }

    public void removeListener(DeviceChangeListener listener) {
        thermostat.listeners.removeIf(watcher -> watcher.listener == listener);
    }

    public void stopLanSession() {
    }
}
