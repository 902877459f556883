// Stand-in for the vendor SDK: one signed-in session, its devices and its shares.
package com.mitenia.aylasdk;

import com.android.volley.Response;
import com.mitenia.aylasdk.auth.AylaAuthorization;
import com.mitenia.aylasdk.cloud.AylaCloud;
import com.mitenia.aylasdk.error.ErrorListener;

/**
 * Holds one sign-in's cloud and tokens; userEmail resolves the access token on each call, so share
 * requests fail once it is dropped. shutDown signs out, then unmaps this session only if still
 * mapped under its name.
 */
public class AylaSessionManager {
    private final MiteNia sdk;
    private final String sessionName;
    final AylaCloud cloud;
    final AylaAuthorization authorization;
    private final AylaDeviceManager deviceManager;

    AylaSessionManager(MiteNia sdk, String sessionName, AylaCloud cloud, AylaAuthorization authorization) {
        this.sdk = sdk;
        this.sessionName = sessionName;
        this.cloud = cloud;
        this.authorization = authorization;
        this.deviceManager = new AylaDeviceManager(this);
    }

    /** The signed-in account, as long as the cloud still honours this session's token. */
    public String userEmail() throws com.mitenia.aylasdk.error.AylaError {
        return cloud.emailFor(authorization.getAccessToken());
    }

    public AylaCloud getCloud() {
        return cloud;
    }

    public AylaDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public void shutDown(Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        cloud.signOut(authorization);
        if (sdk.sessions.get(sessionName) == this) {
            sdk.sessions.remove(sessionName);
        }
        AylaCloud.answer(AylaAPIRequest.EmptyResponse::new, listener, errorListener);
    }

    public void createShare(AylaShare share, AylaEmailTemplate template, Response.Listener<AylaShare> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> cloud.createShare(userEmail(), share), listener, errorListener);
    }

    public void deleteShare(String shareId, Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            cloud.deleteShare(userEmail(), shareId);
            return new AylaAPIRequest.EmptyResponse();
        }, listener, errorListener);
    }

    public void fetchOwnedShares(Response.Listener<AylaShare[]> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> cloud.ownedShares(userEmail()).toArray(new AylaShare[0]), listener, errorListener);
    }
}
