// Stand-in for the vendor SDK: sign-in again with the authorization cached by an earlier sign-in.
package com.mitenia.aylasdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.mitenia.aylasdk.cloud.AylaCloud;
import com.mitenia.aylasdk.error.AylaError;

/**
 * Persists only the refresh token in private preferences; authenticate spends it once, so cache
 * each new authorization again.
 */
public class CachedAuthProvider implements AylaAuthProvider {
    private static final String PREFERENCES = "ayla_cached_auth";
    private static final String KEY_REFRESH = "refresh_token";
    private final String refreshToken;

    private CachedAuthProvider(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public static void cacheAuthorization(Context context, AylaAuthorization authorization) {
        preferences(context).edit().putString(KEY_REFRESH, authorization.getRefreshToken()).apply();
    }

    public static CachedAuthProvider getCachedProvider(Context context) {
        String refreshToken = preferences(context).getString(KEY_REFRESH, null);
        return refreshToken == null ? null : new CachedAuthProvider(refreshToken);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public AylaAuthorization authenticate(AylaCloud cloud) throws AylaError {
        return cloud.refresh(refreshToken);
    }
}
