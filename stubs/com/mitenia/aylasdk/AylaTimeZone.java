// Stand-in for the vendor SDK: a device's time zone as the cloud reports it.
package com.mitenia.aylasdk;

public class AylaTimeZone {
    public String tzId;
}
