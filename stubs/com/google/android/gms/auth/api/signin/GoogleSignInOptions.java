// Stand-in for Google sign-in: what the sign-in asks for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);
    final String serverClientId;

    GoogleSignInOptions(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    public static class Builder {
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId);
        }
    }
}
