/*
 * Runs the sign-in screen. onCreate sets up the region selector and views, shows a blocking
 * spinner, tries a cached login through AccountManager, then pre-fills the stored user name and
 * password. The user can then sign in with the typed credentials, with Google (the result comes
 * back through onActivityResult) or with Facebook (through a WebView that replaces the layout).
 * Every successful path ends in getRegisteredDevices, which opens DeviceActivity, dismisses the
 * shared mProgress dialog and finishes this activity. Deep links, handled at launch and again in
 * onNewIntent, carry either a sign-up confirmation token or a password-reset token in their query.
 */
package com.norsatra.frontier.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.mitenia.aylasdk.AylaSystemSettings;
import com.mitenia.aylasdk.error.AylaError;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.norsatra.frontier.BuildConfig;
import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.util.AccountManager;
import com.norsatra.frontier.util.AylaSystemUtils;
import com.norsatra.frontier.view.CustomButton;
import com.norsatra.frontier.view.CustomEditText;
import com.norsatra.frontier.view.SafeProgressDialog;

import tw.rendalia.norsatra.FieldManager;
import tw.rendalia.norsatra.SetupManager;

public class LoginActivity extends FragmentActivity {
    /**
     * onActivityResult compares the request code with this value and ignores any result that
     * carries a different code.
     */
    private static final int GOOGLE_LOGIN_RESULT_CODE = 1000;
    /**
     * signInCall reloads these from the text fields on each attempt, and its success callback
     * stores userName in preferences.
     */
    String userName, password;
    private CustomEditText editTextLoginAccount,
            editTextLoginPassword;
    private CustomButton buttonLogin, buttonLoginSignUp, buttonLoginForget;
    private ImageView imageLoginFacebook, imageLoginGoogle;
    String savedUserName = null;
    String savedPassword = null;
    /**
     * Static, so every instance shares it. onCreate reads it from preferences, defaulting to the
     * empty string, and a successful password login writes it back unchanged.
     */
    static String serviceLocation = null;
    /**
     * The login click handler and handleSignInResult replace this with a new dialog. Callbacks
     * dismiss whichever dialog the field holds when they run, and onPause dismisses it too.
     */
    private SafeProgressDialog mProgress;
    private GoogleApiClient googleApiClient;
    /**
     * This class only reads it, writing it to preferences under "oauthType" after a password
     * login.
     */
    private static String oauthType;
    /**
     * Assigned in onCreate to the private "use_info" file. The password-login success callback
     * writes through it, so onCreate must have run first.
     */
    static SharedPreferences sharedPreferences;
    private MyApplication myApplication = null;

    int serviceReachability;

    private static final String LOG_TAG = "LoginActivity";
    private static final String TAG = "LoginActivity";

    static final String appIdChina = "YOUR_APP_ID_CN";
    static final String appSecretChina = "YOUR_APP_SECRET_CN";

    static final String appIdUSA = "YOUR_APP_ID_US";
    static final String appSecretUSA = "YOUR_APP_SECRET_US";

    /**
     * processDeepLink compares the deep-link Uri host with these two values to pick the sign-up or
     * the reset branch.
     */
    private static final String urlSchemeSignUp = "user_sign_up_token";
    private static final String urlSchemePasswordReset = "user_reset_password_token";
    /**
     * The reset-token branch of processDeepLink runs only while this is true, and it starts out
     * false.
     */
    static boolean resetPasswordWithTokenConfirmed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.login);

        Crashlytics.log("enter LoginActivity");
        Crashlytics.setString("now screen", "LoginActivity");
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("LoginActivity"));

        // valueOf throws IllegalArgumentException if the resource string does not exactly match a
        // ServiceType constant name.
        AylaSystemSettings.ServiceType serviceType = AylaSystemSettings.ServiceType.valueOf(getString(R.string.app_service_type));
        // Binds the region layout's EU and US buttons to their highlighted and normal drawables,
        // so the region choice can be shown and changed.
        FieldManager fm = new FieldManager(getApplicationContext(), true, serviceType, findViewById(R.id.linearLayout_login_region), R.id.btn_region_eu, R.id.btn_region_us,
                R.drawable.btn_europe_h, R.drawable.btn_europe_n, R.drawable.btn_america_h, R.drawable.btn_america_n);
        // findViews must run before setViewListener, because the listeners are attached to the
        // fields it fills in.
        findViews();
        setViewListener();

        // When the application id contains this substring, the region is forced to USA and the
        // buttons are redrawn to show it.
        if (BuildConfig.APPLICATION_ID.contains("atmoz")) {
            FieldManager.setFieldSetting(this, AylaSystemSettings.ServiceLocation.USA);
            fm.refreshRegionButtonState();
        }

        if (myApplication == null) {
            myApplication = (MyApplication) getApplication();
        }
        sharedPreferences = getSharedPreferences("use_info", Context.MODE_PRIVATE);

        // This non-cancelable spinner covers the cached login below, and both of that call's
        // callbacks dismiss it.
        mProgress = new SafeProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getResources().getText(R.string.progress_loading));
        mProgress.setCancelable(false);
        mProgress.show();

        SetupManager.getInstance().clearDeviceWiFiProfile( this );

        serviceLocation = sharedPreferences.getString("serviceLocation", "");
        // A cached session that succeeds goes straight to the device list. A failure only removes
        // the spinner and leaves the login form for the user.
        AccountManager.getInstance()
                .loginByCache( this, (obj) -> {
                    Crashlytics.setString("login_with", "ayla_cache");
                    getRegisteredDevices();
                    mProgress.dismiss();
                }, (error) -> {
                    mProgress.dismiss();
                });

        // The password login's success callback removes "pps", so after such a login only the user
        // name is filled in here.
        savedUserName = sharedPreferences.getString("user", "");
        savedPassword = sharedPreferences.getString("pps", "");

        userName = savedUserName;
        password = savedPassword;

        editTextLoginAccount.setText(userName);
        editTextLoginPassword.setText(password);

        Crashlytics.setUserEmail(userName);

        // Runs last, so the views and mProgress already exist when a sign-up token is confirmed or
        // the reset screen is opened.
        processDeepLink(getIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Google sign-in result is handled here. The intent is turned into a
        // GoogleSignInResult and passed to handleSignInResult.
        if (requestCode == GOOGLE_LOGIN_RESULT_CODE) {
            Log.d(LOG_TAG, "GOOGLE_LOGIN_RESULT_CODE");
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * Calls AccountManager.login only when both fields are non-empty and the network is reachable.
     * Every failure branch dismisses mProgress, so the caller must show a dialog first.
     */
    private void signInCall() {

        userName = editTextLoginAccount.getText().toString();
        password = editTextLoginPassword.getText().toString();

        if (!userName.isEmpty() && !password.isEmpty()) {
            if (AylaSystemUtils.networkIsReachable(this)) {
                AccountManager.getInstance().login( this, userName, password,
                        (obj) -> {
                            Crashlytics.setUserEmail(userName);
                            Crashlytics.setString("login_with", "ayla_account");

                            // On success the preferences record the user name, service location, a
                            // "check1" value and oauthType, and drop "pps". apply writes them in
                            // the background before moving to the device list.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("user", userName);
                            editor.remove("pps");
                            editor.putString("serviceLocation", serviceLocation);
                            editor.putString("check1", "1");
                            editor.putString("oauthType", oauthType);
                            editor.apply();

                            getRegisteredDevices();
                        }, (error) -> {
                            mProgress.dismiss();
                            // Authentication errors show the generic wrong-input message, and any
                            // other error shows its own message text.
                            if (error instanceof AylaError && ((AylaError) error).getErrorType() == AylaError.ErrorType.AuthError)
                                Toast.makeText(this, R.string.login_input_error, Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        });
            } else {
                mProgress.dismiss();
                Toast.makeText(LoginActivity.this, R.string.login_input_error_no_connect,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(LoginActivity.this, R.string.login_input_null, Toast.LENGTH_SHORT)
                    .show();
            mProgress.dismiss();
        }
    }

    private void setViewListener() {
        buttonLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissKeyboard();

                // A new dialog is built for each tap, because signInCall dismisses mProgress on
                // every failure path.
                mProgress = new SafeProgressDialog(LoginActivity.this);
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgress.setMessage(getResources().getText(R.string.progress_loading));
                mProgress.setCancelable(false);
                mProgress.show();

                signInCall();

            }
        });

        buttonLoginSignUp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, AccountOperationActivity.class);
                startActivity(intent);
            }
        });

        buttonLoginForget.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                startActivity(intent);
            }
        });

        imageLoginGoogle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The client is built on the first tap and reused on later taps.
                if (googleApiClient == null)
                    googleApiClient = getGoogleApiClient();
                // While the client is disconnected, a tap made during an ongoing connection is
                // ignored. Otherwise a callback is registered and connect() is called, and
                // onConnected opens the account picker.
                if (!googleApiClient.isConnected()) {
                    if (googleApiClient.isConnecting())
                        return;
                    googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                            // Signing out first clears the previously chosen account, so the
                            // picker asks again instead of reusing it silently.
                            Auth.GoogleSignInApi.signOut(googleApiClient);
                            final Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                            startActivityForResult(intent, GOOGLE_LOGIN_RESULT_CODE);
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                        }
                    });
                    googleApiClient.connect();
                } else {
                    Auth.GoogleSignInApi.signOut(googleApiClient);
                    final Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                    startActivityForResult(intent, GOOGLE_LOGIN_RESULT_CODE);
                }
            }
        });

        imageLoginFacebook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();
                // Replaces the whole login layout with the OAuth WebView, which loginByFacebook
                // then drives. A failure only shows a toast and leaves the WebView on screen.
                setContentView(R.layout.activity_oauth_webview);
                WebView webView = (WebView) findViewById(R.id.webView1);

                AccountManager.getInstance()
                        .loginByFacebook( webView, (obj) -> {
                            Crashlytics.setString("login_with", "facebook");
                            getRegisteredDevices();
                        }, (error) -> {
                            Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        });
            }
        });

        findViewById(R.id.show_password).setOnClickListener((View view) -> {
            ImageView imgV = (ImageView)view;
            CustomEditText tv = (CustomEditText) findViewById(R.id.edittext_login_password);
            TransformationMethod tfm = tv.getTransformationMethod();

            // A null transformation means the password is showing as plain text. The tap then
            // masks it and shows the eye_hide icon, and otherwise it removes the mask and shows
            // eye_show.
            if( tfm == null ){
                tv.setTransformationMethod( new PasswordTransformationMethod() );
                imgV.setImageResource(R.drawable.eye_hide);
            }
            else {
                tv.setTransformationMethod(null);
                imgV.setImageResource(R.drawable.eye_show);
            }

            // Moves the cursor to the end of the text, for example to position 8 for an
            // 8-character password, after the transformation changes.
            int len = tv.getText().toString().length();
            tv.setSelection(len);
        });
    }

    /**
     * Asks for a server auth code for the google_login_app_id client and for the user's email.
     * enableAutoManage ties the client's connection to this activity's lifecycle, and a connection
     * failure is only logged.
     */
    @NonNull
    private GoogleApiClient getGoogleApiClient() {
        Log.d(TAG, "getGoogleApiClient for " + getString(R.string.google_login_app_id));
        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(getString(R.string.google_login_app_id))
                .requestEmail()
                .build();
        return new GoogleApiClient.Builder(this)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull final ConnectionResult connectionResult) {
                        Log.w(TAG, "google api onConnectionFailed");
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * A failed result or a null account only shows a toast. Otherwise a spinner is shown and the
     * account's server auth code is passed to loginByGoogle, whose failure callback dismisses the
     * spinner.
     */
    private void handleSignInResult(final GoogleSignInResult result) {
        if (!result.isSuccess()) {
            Log.d(TAG, "" + result.getStatus());
            Toast.makeText(this, "Google Login failure", Toast.LENGTH_LONG).show();
        } else {
            Log.d(TAG, "google login success");
            final GoogleSignInAccount account = result.getSignInAccount();
            if (account == null) {
                Toast.makeText(this, "Google Login failure account equal null", Toast.LENGTH_LONG).show();
            } else {

                mProgress = new SafeProgressDialog(LoginActivity.this);
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgress.setMessage(getResources().getText(R.string.progress_loading));
                mProgress.setCancelable(false);
                mProgress.show();

                AccountManager.getInstance()
                        .loginByGoogle( this, account.getServerAuthCode(), (obj) -> {
                            Crashlytics.setUserEmail(account.getEmail());
                            Crashlytics.setString("login_with", "google");
                            getRegisteredDevices();
                        }, (error) -> {
                            mProgress.dismiss();
                            Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        });
            }
        }
    }

    private void findViews() {
        editTextLoginAccount = (CustomEditText) findViewById(R.id.edittext_login_account);
        editTextLoginPassword = (CustomEditText) findViewById(R.id.edittext_login_password);

        buttonLogin = (CustomButton) findViewById(R.id.button_login);
        buttonLoginSignUp = (CustomButton) findViewById(R.id.button_login_signup);
        buttonLoginForget = (CustomButton) findViewById(R.id.button_login_forget);

        imageLoginFacebook = (ImageView) findViewById(R.id.image_login_facebook);
        imageLoginGoogle = (ImageView) findViewById(R.id.image_login_google);
    }

    /**
     * Finishing after starting DeviceActivity takes the login screen off the back stack. mProgress
     * is never null here, because onCreate always assigns it.
     */
    private void getRegisteredDevices() {
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, DeviceActivity.class);
        startActivity(intent);
        mProgress.dismiss();
        finish();
    }

    /**
     * Hides the keyboard through the account field's window token and also marks the window's
     * soft-input state as hidden.
     */
    private void dismissKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(editTextLoginAccount.getWindowToken(), 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Both outcomes dismiss mProgress (the onCreate spinner when run from a launch link) and show
     * a toast, and the user stays on the login screen.
     */
    private void confirmSignUpToken(String token) {
        Log.d("amca", "confirm signup token");


        AccountManager.getInstance()
                .confirmCode( token, (obj) -> {
                    mProgress.dismiss();
                    Toast.makeText(LoginActivity.this, R.string.sign_confirm_success, Toast.LENGTH_SHORT).show();
                }, (error) -> {
                    mProgress.dismiss();
                    Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * For a sign-up link with the query "token=abc", split("=") gives ["token","abc"] and "abc" is
     * confirmed. For "token=abc&x=1" the split gives three parts, so the invalid-params error is
     * logged instead.
     */
    private void processDeepLink(Intent intent) {
        Uri data = intent.getData();
        Log.d("amca", "data host " + (data != null ? data.getHost() : null));
        if (data != null && data.getHost().equals(urlSchemeSignUp)) {
            String query = data.getEncodedQuery();
            Log.d("amca", "query " + (query != null ? "received" : null));
            if (query != null) {
                String[] tokenInfo = query.split("=");
                if (tokenInfo.length == 2 && tokenInfo[0].equals("token")) {
                    Crashlytics.log("url: " + data.toString());
                    Crashlytics.setString(urlSchemeSignUp, tokenInfo[1]);
                    AylaSystemUtils.logInfo(LOG_TAG, 0, System.currentTimeMillis(),
                            String.format(" %s, %s:%s, %s", "amca.signin", "signUpToken", "tokenInfo[1]", "onCreate"));
                    confirmSignUpToken(tokenInfo[1]);
                } else {
                    AylaSystemUtils.logError(LOG_TAG, 0, System.currentTimeMillis(),
                            String.format("  %s, %s:%s, %s", "amca.signin", "signUpToken", "invalid params", "onCreate"));
                }
            } else {
                AylaSystemUtils.logError(LOG_TAG, 0, System.currentTimeMillis(),
                        String.format(" %s, %s:%s, %s", "amca.signin", "signUpToken", "invalid url", "onCreate"));
            }
        }
        // A valid reset token opens ResetPasswordActivity with the token in the "token" extra, and
        // this activity finishes.
        if (data != null && data.getHost().equals(urlSchemePasswordReset) && resetPasswordWithTokenConfirmed) {
            String query = data.getEncodedQuery();
            if (query != null) {
                String[] tokenInfo = query.split("=");
                if (tokenInfo.length == 2 && tokenInfo[0].equals("token")) {
                    Crashlytics.log("url: " + data.toString());
                    Crashlytics.setString("user_password_reset_token", tokenInfo[1]);
                    AylaSystemUtils.saveToLog(String.format("%s, %s, %s:%s, %s", "I", "amca.signin",
                            "passwordResetToken", "tokenInfo[1]", "onCreate"));
                    String token = tokenInfo[1];
                    Intent i = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                    i.putExtra("token", token);
                    startActivity(i);
                    finish();


                } else {
                    AylaSystemUtils.saveToLog(String.format("%s, %s, %s:%s, %s", "E", "amca.signin",
                            "passwordResetToken", "invalid params", "onCreate"));
                }
            } else {
                AylaSystemUtils.saveToLog(String.format("%s, %s, %s:%s, %s", "E", "amca.signin", "passwordResetToken",
                        "invalid url", "onCreate"));
            }

        }
    }

    /**
     * Handles links that arrive while this activity already exists. The intent goes straight to
     * processDeepLink, and getIntent() is not updated.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        processDeepLink(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes a spinner still showing when the screen is paused, for example while the Google
        // picker or another activity covers it.
        if (mProgress != null) {
            if (mProgress.isShowing()) {
                mProgress.dismiss();
            }
        }
    }
}
