// Stand-in for the vendor SDK's Google sign-in: the cloud signs in the account linked to the
// Google account that the server auth code was issued for (made on first use).
package com.mitenia.aylasdk.auth;

import android.webkit.WebView;

import com.mitenia.aylasdk.cloud.AylaCloud;
import com.mitenia.aylasdk.error.AylaError;

public class GoogleOAuthProvider implements AylaAuthProvider {
    private final String serverAuthCode;

    public GoogleOAuthProvider(String serverAuthCode, WebView webView) {
        this.serverAuthCode = serverAuthCode;
    }

    @Override
    public AylaAuthorization authenticate(AylaCloud cloud) throws AylaError {
        return cloud.signInGoogle(serverAuthCode);
    }
}
