// Stand-in for Google sign-in: the outcome of the sign-in screen.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() { return account != null; }
    public String getStatus() { return account != null ? "SUCCESS" : "SIGN_IN_FAILED"; }
    public GoogleSignInAccount getSignInAccount() { return account; }
}
