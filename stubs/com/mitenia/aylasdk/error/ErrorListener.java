// Stand-in for the vendor SDK: receives a failed request's error.
package com.mitenia.aylasdk.error;

public interface ErrorListener {
    void requestDidFail(AylaError error);
}
