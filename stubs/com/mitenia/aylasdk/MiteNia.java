// Stand-in for the vendor SDK's entry point: initialisation, the login manager and the signed-in
// sessions by name. The cloud behind it is the in-process stand-in AylaCloud.
package com.mitenia.aylasdk;

import com.mitenia.aylasdk.cloud.AylaCloud;

import java.util.HashMap;
import java.util.Map;

public class MiteNia {
    private static MiteNia instance;
    private final AylaSystemSettings settings;
    private final AylaLoginManager loginManager = new AylaLoginManager(this);
    final Map<String, AylaSessionManager> sessions;

    private MiteNia(AylaSystemSettings settings, Map<String, AylaSessionManager> sessions) {
        this.settings = settings;
        this.sessions = sessions;
    }

    public static synchronized void initialize(AylaSystemSettings settings) {
        instance = new MiteNia(settings, instance == null ? new HashMap<>() : instance.sessions);
    }

    public static MiteNia sharedInstance() {
        return instance;
    }

    public AylaSystemSettings getSystemSettings() {
        return settings;
    }

    AylaCloud cloud() {
        return AylaCloud.of(settings.serviceLocation);
    }

    public AylaLoginManager getLoginManager() {
        return loginManager;
    }

    public AylaSessionManager getSessionManager(String sessionName) {
        return sessions.get(sessionName);
    }
}
