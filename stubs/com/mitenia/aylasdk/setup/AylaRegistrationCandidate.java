// Stand-in for the vendor SDK: a device to register to the signed-in account.
package com.mitenia.aylasdk.setup;

import com.mitenia.aylasdk.AylaDevice;

public class AylaRegistrationCandidate {
    final String dsn;
    String setupToken;
    AylaDevice.RegistrationType registrationType;
    String latitude;
    String longitude;

    public AylaRegistrationCandidate(AylaSetupDevice device) {
        dsn = device.getDsn();
    }

    public void setSetupToken(String setupToken) { this.setupToken = setupToken; }
    public void setRegistrationType(AylaDevice.RegistrationType type) { registrationType = type; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
}
