// Stand-in for the vendor SDK: sign-in, sign-up and password requests, answered by the cloud
// stand-in later on the main thread.
package com.mitenia.aylasdk;

import com.android.volley.Response;
import com.mitenia.aylasdk.auth.AylaAuthProvider;
import com.mitenia.aylasdk.auth.AylaAuthorization;
import com.mitenia.aylasdk.cloud.AylaCloud;
import com.mitenia.aylasdk.error.ErrorListener;

/**
 * Each request checks the settings' app id and secret on the location's cloud, then does its work,
 * both inside AylaCloud.answer so either failure reaches the error listener. signIn stores a new
 * AylaSessionManager under sessionName, replacing any with that name.
 */
public class AylaLoginManager {
    private final MiteNia sdk;

    AylaLoginManager(MiteNia sdk) {
        this.sdk = sdk;
    }

    private AylaCloud cloud() throws com.mitenia.aylasdk.error.AylaError {
        AylaSystemSettings settings = sdk.getSystemSettings();
        AylaCloud cloud = sdk.cloud();
        cloud.checkApp(settings.appId, settings.appSecret);
        return cloud;
    }

    public void signIn(AylaAuthProvider provider, String sessionName, Response.Listener<AylaAuthorization> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            AylaCloud cloud = cloud();
            AylaAuthorization authorization = provider.authenticate(cloud);
            sdk.sessions.put(sessionName, new AylaSessionManager(sdk, sessionName, cloud, authorization));
            return authorization;
        }, listener, errorListener);
    }

    public void signUp(AylaUser user, AylaEmailTemplate template, Response.Listener<AylaUser> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            cloud().signUp(user, template);
            return user;
        }, listener, errorListener);
    }

    public void confirmSignUp(String token, Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            cloud().confirmSignUp(token);
            return new AylaAPIRequest.EmptyResponse();
        }, listener, errorListener);
    }

    public void resendConfirmationEmail(String email, AylaEmailTemplate template, Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            cloud().resendConfirmation(email, template);
            return new AylaAPIRequest.EmptyResponse();
        }, listener, errorListener);
    }

    public void requestPasswordReset(String email, AylaEmailTemplate template, Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            cloud().requestPasswordReset(email, template);
            return new AylaAPIRequest.EmptyResponse();
        }, listener, errorListener);
    }

    public void resetPassword(String newPassword, String token, Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            cloud().resetPassword(newPassword, token);
            return new AylaAPIRequest.EmptyResponse();
        }, listener, errorListener);
    }
}
