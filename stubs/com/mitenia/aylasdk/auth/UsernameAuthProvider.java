// Stand-in for the vendor SDK: sign-in with email and password.
package com.mitenia.aylasdk.auth;

import com.mitenia.aylasdk.cloud.AylaCloud;
import com.mitenia.aylasdk.error.AylaError;

/**
 * Passes the credentials to AylaCloud.signIn when authenticating.
 */
public class UsernameAuthProvider implements AylaAuthProvider {
    private final String email;
    private final String password;

    public UsernameAuthProvider(String email, String password) {
        this.email = email;
        this.password = password;
    }

    @Override
    public AylaAuthorization authenticate(AylaCloud cloud) throws AylaError {
        return cloud.signIn(email, password);
    }
}
