// Stand-in for Google sign-in. The sign-in intent is for Google's sign-in screen, which the
// phone's Play services would show; it carries the phone's Google account (type com.google in
// android.accounts.AccountManager) and a server auth code issued for it. Under Robolectric no such
// screen runs: whoever answers startActivityForResult hands back the result.
package com.google.android.gms.auth.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class Auth {
    public static final Object GOOGLE_SIGN_IN_API = new Object();
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
    static final String EXTRA_EMAIL = "com.google.android.gms.auth.email";
    static final String EXTRA_CODE = "com.google.android.gms.auth.server_auth_code";

    public static class GoogleSignInApi {
        public void signOut(GoogleApiClient client) {
        }

        public Intent getSignInIntent(GoogleApiClient client) {
            Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
            Account[] accounts = AccountManager.get(client.context).getAccountsByType("com.google");
            if (accounts.length > 0) {
                intent.putExtra(EXTRA_EMAIL, accounts[0].name);
                intent.putExtra(EXTRA_CODE, "4/" + accounts[0].name);
            }
            return intent;
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || data.getStringExtra(EXTRA_EMAIL) == null) {
                return new GoogleSignInResult(null);
            }
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_CODE)));
        }
    }
}
