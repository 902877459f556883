// Stand-in for the vendor SDK: registers a device that came online with its setup token to the
// signed-in account.
package com.mitenia.aylasdk.setup;

import com.android.volley.Response;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaSessionManager;
import com.mitenia.aylasdk.cloud.AylaCloud;
import com.mitenia.aylasdk.error.ErrorListener;

public class AylaRegistration {
    private final AylaSessionManager session;

    public AylaRegistration(AylaSessionManager session) {
        this.session = session;
    }

    public void registerCandidate(AylaRegistrationCandidate candidate, Response.Listener<AylaDevice> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            session.getCloud().register(candidate.dsn, candidate.setupToken, session.userEmail());
            for (AylaDevice device : session.getDeviceManager().getDevices()) {
                if (device.getDsn().equals(candidate.dsn)) return device;
            }
            return null;
        }, listener, errorListener);
    }
}
