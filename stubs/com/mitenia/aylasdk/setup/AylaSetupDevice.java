// Stand-in for the vendor SDK: the new device the phone joined during Wi-Fi setup.
package com.mitenia.aylasdk.setup;

public class AylaSetupDevice {
    private final String dsn;

    public AylaSetupDevice(String dsn) {
        this.dsn = dsn;
    }

    public String getDsn() {
        return dsn;
    }
}
