// Stand-in for the vendor SDK: the networks a device sees.
package com.mitenia.aylasdk.setup;

public class AylaWifiScanResults {
    public static class Result {
        public String ssid;
        public int signal;
        public String security;
    }

    public Result[] results;
}
