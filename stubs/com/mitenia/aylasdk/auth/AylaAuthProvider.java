// Stand-in for the vendor SDK: a way of signing in to the cloud.
package com.mitenia.aylasdk.auth;

import com.mitenia.aylasdk.cloud.AylaCloud;
import com.mitenia.aylasdk.error.AylaError;

public interface AylaAuthProvider {
    AylaAuthorization authenticate(AylaCloud cloud) throws AylaError;
}
