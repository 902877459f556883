// Stand-in for the vendor SDK: the device's report after it joined the home network.
package com.mitenia.aylasdk.setup;

public class AylaWifiStatus {
    private final String dsn;

    public AylaWifiStatus(String dsn) {
        this.dsn = dsn;
    }

    public String getDsn() {
        return dsn;
    }
}
