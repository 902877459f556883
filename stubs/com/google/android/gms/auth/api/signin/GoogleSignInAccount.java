// Stand-in for Google sign-in: the signed-in Google account and the server auth code issued for it.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String serverAuthCode;

    public GoogleSignInAccount(String email, String serverAuthCode) {
        this.email = email;
        this.serverAuthCode = serverAuthCode;
    }

    public String getEmail() { return email; }
    public String getServerAuthCode() { return serverAuthCode; }
}
