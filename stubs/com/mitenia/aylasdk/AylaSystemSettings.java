// Stand-in for the vendor SDK: the settings the SDK is initialised with.
package com.mitenia.aylasdk;

import android.content.Context;

/**
 * Plain fields; serviceLocation picks which in-process cloud MiteNia uses.
 */
public class AylaSystemSettings {
    public enum ServiceType { Field, Development, Staging, Demo }

    public enum ServiceLocation { USA, China, Europe }

    public interface DeviceDetailProvider {
        String[] getManagedPropertyNames(AylaDevice device);
    }

    public String appId;
    public String appSecret;
    public ServiceType serviceType = ServiceType.Field;
    public ServiceLocation serviceLocation = ServiceLocation.USA;
    public Context context;
    public DeviceDetailProvider deviceDetailProvider;
    public boolean allowDSS;
    public boolean allowOfflineUse;
    public int defaultNetworkTimeoutMs;
}
