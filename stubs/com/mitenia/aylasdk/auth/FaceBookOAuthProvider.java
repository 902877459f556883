// Stand-in for the vendor SDK's Facebook sign-in. There is no Facebook here: the web view shows a
// note, and the sign-in completes for this stand-in's one Facebook identity, whose linked cloud
// account is made on first use.
package com.mitenia.aylasdk.auth;

import android.webkit.WebView;

import com.mitenia.aylasdk.cloud.AylaCloud;
import com.mitenia.aylasdk.error.AylaError;

public class FaceBookOAuthProvider implements AylaAuthProvider {
    static final String IDENTITY = "facebook.user@facebook.stand-in";

    public FaceBookOAuthProvider(WebView webView) {
        webView.loadData("<p>Signing in with Facebook</p>", "text/html", "UTF-8");
    }

    @Override
    public AylaAuthorization authenticate(AylaCloud cloud) throws AylaError {
        return cloud.signInLinked("facebook", IDENTITY);
    }
}
