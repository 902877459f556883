// Stand-in for the vendor's IoT cloud (a server that commands devices): one in-process instance
// per service location, keeping accounts, sessions, devices and shares in memory. There is no
// mail server: each mail is written to android.util.Log, where a user of this stand-in reads the
// token or code in it. Every answer reaches its listener later on the main thread.
package com.mitenia.aylasdk.cloud;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Response;
import com.mitenia.aylasdk.AylaEmailTemplate;
import com.mitenia.aylasdk.AylaShare;
import com.mitenia.aylasdk.AylaSystemSettings;
import com.mitenia.aylasdk.AylaUser;
import com.mitenia.aylasdk.auth.AylaAuthorization;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;
import com.mitenia.aylasdk.util.ObjectUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AylaCloud {
    public interface Call<T> {
        T run() throws AylaError;
    }

    private static final Map<AylaSystemSettings.ServiceLocation, AylaCloud> CLOUDS = new EnumMap<>(AylaSystemSettings.ServiceLocation.class);
    private static final String TAG = "AylaCloud";

    private static class Account {
        final String email;
        String password;
        boolean confirmed;

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> confirmTokens = new HashMap<>();
    private final Map<String, String> resetTokens = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Thermostat> devices = new HashMap<>();
    private final Map<String, String> onlineTokens = new HashMap<>();
    private final List<AylaShare> shares = new ArrayList<>();
    private int nextShareId = 1;

    public static synchronized AylaCloud of(AylaSystemSettings.ServiceLocation location) {
        AylaCloud cloud = CLOUDS.get(location);
        if (cloud == null) {
            cloud = new AylaCloud();
            CLOUDS.put(location, cloud);
        }
        return cloud;
    }

    /** Runs call later on the main thread and hands its result or error to the listeners. */
    public static <T> void answer(Call<T> call, Response.Listener<T> listener, ErrorListener errorListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            T result;
            try {
                result = call.run();
            } catch (AylaError error) {
                if (errorListener != null) errorListener.requestDidFail(error);
                return;
            }
            if (listener != null) listener.onResponse(result);
        });
    }

    private static AylaError refused(AylaError.ErrorType type, String body) {
        return new AylaError(type, body);
    }

    public void checkApp(String appId, String appSecret) throws AylaError {
        if (appId == null || appId.isEmpty() || appSecret == null || appSecret.isEmpty()) {
            throw refused(AylaError.ErrorType.InvalidArgument, "{\"error\":\"app_id and app_secret are required\"}");
        }
    }

    private void mail(String to, AylaEmailTemplate template, String what, String token) {
        Log.i(TAG, "mail to " + to + " template " + (template == null ? null : template.emailTemplateId)
                + " subject \"" + (template == null ? null : template.emailSubject) + "\": " + what + " " + token);
    }

    private Account account(String email) throws AylaError {
        Account account = email == null ? null : accounts.get(email.toLowerCase());
        if (account == null) {
            throw refused(AylaError.ErrorType.ServerError, "{\"errors\":{\"email\":[\"not found\"]}}");
        }
        return account;
    }

    public synchronized void signUp(AylaUser user, AylaEmailTemplate template) throws AylaError {
        String email = user.getEmail() == null ? "" : user.getEmail().toLowerCase();
        if (accounts.containsKey(email)) {
            throw refused(AylaError.ErrorType.ServerError, "{\"errors\":{\"email\":[\"has already been taken\"]}}");
        }
        if (user.getPassword() == null || user.getPassword().length() < 6) {
            throw refused(AylaError.ErrorType.InvalidArgument, "{\"errors\":{\"password\":[\"is too short (minimum is 6 characters)\"]}}");
        }
        accounts.put(email, new Account(email, user.getPassword()));
        resendConfirmation(email, template);
    }

    public synchronized void resendConfirmation(String email, AylaEmailTemplate template) throws AylaError {
        Account account = account(email);
        if (account.confirmed) {
            throw refused(AylaError.ErrorType.InvalidArgument, "{\"error\":\"account is already confirmed\"}");
        }
        String token = ObjectUtils.generateRandomToken(20);
        confirmTokens.put(token, account.email);
        mail(account.email, template, "confirmation token", token);
    }

    public synchronized void confirmSignUp(String token) throws AylaError {
        String email = confirmTokens.remove(token);
        if (email == null) {
            throw refused(AylaError.ErrorType.InvalidArgument, "{\"error\":\"Invalid confirmation token\"}");
        }
        accounts.get(email).confirmed = true;
    }

    public synchronized void requestPasswordReset(String email, AylaEmailTemplate template) throws AylaError {
        Account account = account(email);
        String code = ObjectUtils.generateRandomToken(8);
        resetTokens.put(code, account.email);
        mail(account.email, template, "password reset code", code);
    }

    public synchronized void resetPassword(String newPassword, String token) throws AylaError {
        String email = resetTokens.get(token);
        if (email == null) {
            throw refused(AylaError.ErrorType.InvalidArgument, "{\"error\":\"Invalid reset password token\"}");
        }
        if (newPassword == null || newPassword.length() < 6) {
            throw refused(AylaError.ErrorType.InvalidArgument, "{\"errors\":{\"password\":[\"is too short (minimum is 6 characters)\"]}}");
        }
        resetTokens.remove(token);
        accounts.get(email).password = newPassword;
    }

    private AylaAuthorization session(String email) {
        String access = ObjectUtils.generateRandomToken(32);
        String refresh = ObjectUtils.generateRandomToken(32);
        accessTokens.put(access, email);
        refreshTokens.put(refresh, access);
        return new AylaAuthorization(access, refresh);
    }

    public synchronized AylaAuthorization signIn(String email, String password) throws AylaError {
        Account account = email == null ? null : accounts.get(email.toLowerCase());
        if (account == null || !account.password.equals(password)) {
            throw refused(AylaError.ErrorType.AuthError, "{\"error\":\"Invalid email or password.\"}");
        }
        if (!account.confirmed) {
            throw refused(AylaError.ErrorType.AuthError, "{\"error\":\"You have to confirm your account before continuing.\"}");
        }
        return session(account.email);
    }

    /**
     * Exchanges a refresh token, once, for a new session: the old access and refresh tokens are
     * dropped, and a token already used or signed out is refused.
     */
    public synchronized AylaAuthorization refresh(String refreshToken) throws AylaError {
        String access = refreshTokens.remove(refreshToken);
        String email = access == null ? null : accessTokens.remove(access);
        if (email == null) {
            throw refused(AylaError.ErrorType.AuthError, "{\"error\":\"Your access token is invalid\"}");
        }
        return session(email);
    }

    /** Signs in the account linked to an identity of another sign-in service, made on first use. */
    public synchronized AylaAuthorization signInLinked(String service, String identity) throws AylaError {
        String email = identity.toLowerCase();
        Account account = accounts.get(email);
        if (account == null) {
            account = new Account(email, ObjectUtils.generateRandomToken(16));
            account.confirmed = true;
            accounts.put(email, account);
            Log.i(TAG, "made the account for " + service + " identity " + identity);
        }
        return session(account.email);
    }

    /** A server auth code of the Google sign-in stand-in names the Google account it was issued for. */
    public AylaAuthorization signInGoogle(String serverAuthCode) throws AylaError {
        if (serverAuthCode == null || !serverAuthCode.startsWith("4/")) {
            throw refused(AylaError.ErrorType.AuthError, "{\"error\":\"invalid Google server auth code\"}");
        }
        return signInLinked("google", serverAuthCode.substring(2));
    }

    public synchronized void signOut(AylaAuthorization authorization) {
        accessTokens.remove(authorization.getAccessToken());
        refreshTokens.remove(authorization.getRefreshToken());
    }

    public synchronized String emailFor(String accessToken) throws AylaError {
        String email = accessTokens.get(accessToken);
        if (email == null) {
            throw refused(AylaError.ErrorType.AuthError, "{\"error\":\"Your access token is invalid\"}");
        }
        return email;
    }

    /** The thermostat whose setup access point has this DSN; it exists before it is registered. */
    public synchronized Thermostat device(String dsn) {
        Thermostat thermostat = devices.get(dsn);
        if (thermostat == null) {
            thermostat = new Thermostat(dsn);
            devices.put(dsn, thermostat);
        }
        return thermostat;
    }

    /** The device has joined a network and reported to the cloud with its setup token. */
    public synchronized void deviceOnline(String dsn, String setupToken) {
        device(dsn).online = true;
        onlineTokens.put(dsn, setupToken);
    }

    public synchronized boolean hasSeen(String dsn, String setupToken) {
        return setupToken != null && setupToken.equals(onlineTokens.get(dsn));
    }

    public synchronized Thermostat register(String dsn, String setupToken, String email) throws AylaError {
        Thermostat thermostat = devices.get(dsn);
        if (thermostat == null || !hasSeen(dsn, setupToken)) {
            throw refused(AylaError.ErrorType.ServerError, "{\"error\":\"device not found or not online\"}");
        }
        if (thermostat.ownerEmail != null && !thermostat.ownerEmail.equals(email)) {
            throw refused(AylaError.ErrorType.ServerError, "{\"error\":\"device is already registered\"}");
        }
        thermostat.ownerEmail = email;
        return thermostat;
    }

    public synchronized void unregister(String dsn, String email) throws AylaError {
        Thermostat thermostat = devices.get(dsn);
        if (thermostat == null || !email.equals(thermostat.ownerEmail)) {
            throw refused(AylaError.ErrorType.ServerError, "{\"error\":\"only the owner can unregister a device\"}");
        }
        thermostat.ownerEmail = null;
        thermostat.online = false;
        onlineTokens.remove(dsn);
        shares.removeIf(share -> share.getResourceId().equals(dsn));
    }

    /** The account's own devices, then those shared to it. */
    public synchronized List<Thermostat> devicesFor(String email) {
        List<Thermostat> list = new ArrayList<>();
        for (Thermostat thermostat : devices.values()) {
            if (email.equals(thermostat.ownerEmail)) list.add(thermostat);
        }
        for (AylaShare share : shares) {
            if (share.getUserEmail().equalsIgnoreCase(email) && !list.contains(devices.get(share.getResourceId()))) {
                list.add(devices.get(share.getResourceId()));
            }
        }
        return list;
    }

    public synchronized AylaShare createShare(String ownerEmail, AylaShare share) throws AylaError {
        Thermostat thermostat = devices.get(share.getResourceId());
        if (thermostat == null || !ownerEmail.equals(thermostat.ownerEmail)) {
            throw refused(AylaError.ErrorType.ServerError, "{\"error\":\"only the owner can share a device\"}");
        }
        if (!accounts.containsKey(share.getUserEmail().toLowerCase()) || share.getUserEmail().equalsIgnoreCase(ownerEmail)) {
            throw refused(AylaError.ErrorType.ServerError, "{\"errors\":{\"user_email\":[\"is not a user of this service\"]}}");
        }
        AylaShare stored = new AylaShare(share.getResourceId(), share.getUserEmail().toLowerCase(), String.valueOf(nextShareId++), ownerEmail);
        shares.add(stored);
        return stored;
    }

    public synchronized void deleteShare(String ownerEmail, String id) throws AylaError {
        if (!shares.removeIf(share -> share.getId().equals(id) && share.getOwnerEmail().equals(ownerEmail))) {
            throw refused(AylaError.ErrorType.ServerError, "{\"error\":\"share not found\"}");
        }
    }

    public synchronized List<AylaShare> ownedShares(String ownerEmail) {
        List<AylaShare> list = new ArrayList<>();
        for (AylaShare share : shares) {
            if (share.getOwnerEmail().equals(ownerEmail)) list.add(share);
        }
        return list;
    }
}
