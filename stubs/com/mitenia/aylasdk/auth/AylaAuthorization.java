// Stand-in for the vendor SDK: the tokens a sign-in returns.
package com.mitenia.aylasdk.auth;

public class AylaAuthorization {
    private final String accessToken;
    private final String refreshToken;

    public AylaAuthorization(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
}
