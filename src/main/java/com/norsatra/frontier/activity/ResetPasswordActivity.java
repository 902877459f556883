/*
 * Sets a new account password using a reset token passed in the launching intent under "token".
 * The reset button checks the token, then both password fields, and only then calls
 * resetPasswordWithToken. That method also requires network reachability and no logged-in account
 * before it shows a spinner and calls AccountManager.resetPassword. On success it clears the
 * token, logs the event, sets LoginActivity's static resetPasswordWithTokenConfirmed flag and
 * opens the login screen. On failure it shows the error and stays open.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.util.AccountManager;
import com.norsatra.frontier.util.AylaSystemUtils;
import com.norsatra.frontier.view.CustomButton;
import com.norsatra.frontier.view.CustomEditText;
import com.norsatra.frontier.view.SafeProgressDialog;

public class ResetPasswordActivity extends Activity {

    private CustomEditText edittextResetPasswordInput;
    private CustomEditText edittextResetConfirmPasswordInput;
    private CustomButton buttonResetPassword;

    private SafeProgressDialog mProgress;
    /**
     * Read once in onCreate. It is set to empty after a successful reset, so a later press is
     * treated like a missing token.
     */
    private String token;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.reset_password);
        Crashlytics.log("enter ResetPasswordActivity");
        Crashlytics.setString("now screen", "ResetPasswordActivity");
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("ResetPasswordActivity"));

        findViews();
        setViewListener();
        token = getIntent().getStringExtra("token");
    }

    private void setViewListener(){
        buttonResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing or empty token cannot be used, so the user goes to the login screen
                // and this screen closes.
                if (TextUtils.isEmpty(token)) {
                    Toast.makeText(ResetPasswordActivity.this,
                            R.string.forgot_error_token_invalid, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
                String password = edittextResetPasswordInput.getText().toString();
                String confirmPassword = edittextResetConfirmPasswordInput.getText().toString();
                // Checks stop at the first failure: an empty field, then a first password under 6
                // characters, then a mismatch. A 5-character password gets the same message as an
                // empty one. Nothing is trimmed.
                if(TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword)) {
                    Toast.makeText(ResetPasswordActivity.this,
                            R.string.sign_password_ver_is_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                if(password.length() < 6) {
                    edittextResetPasswordInput.requestFocus();
                    Toast.makeText(ResetPasswordActivity.this,
                            R.string.sign_password_ver_is_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The comparison is exact and case-sensitive. Focus moves to the confirm field for
                // retyping.
                if(!password.equals(confirmPassword)) {
                    edittextResetConfirmPasswordInput.requestFocus();
                    Toast.makeText(ResetPasswordActivity.this,R.string.sign_password_confirm_ver_is_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                resetPasswordWithToken(password);
            }
        });
    }
    private void findViews(){
        edittextResetPasswordInput = (CustomEditText) findViewById(R.id.edittext_reset_password_input);
        edittextResetConfirmPasswordInput = (CustomEditText) findViewById(R.id.edittext_reset_confirm_password_input);
        buttonResetPassword = (CustomButton)findViewById(R.id.button_reset_password);
    }

    private void resetPasswordWithToken(String password) {
        // These checks run only after the field checks pass. If one fails, a toast appears and no
        // spinner is shown.
        if(!AylaSystemUtils.networkIsReachable(this)) {
            String infoMsg = getString(R.string.forgot_error_service_unreachable);
            Toast.makeText(this, infoMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        // The reset is refused while AccountManager reports a login; the no-logout message is
        // shown instead.
        if(AccountManager.getInstance().isLogin()) {
            String infoMsg = getString(R.string.forgot_error_no_logout);
            Toast.makeText(this, infoMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        mProgress = new SafeProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getResources().getText(R.string.progress_loading));
        mProgress.setCancelable(false);
        mProgress.show();
        AccountManager.getInstance().resetPassword(token, password, result -> {
                    // success
                    mProgress.dismiss();
                    token = "";
                    // Writes one entry such as "I, amca.signin, resetPasswordWithToken:Successful,
                    // resetPasswordWithToken_handler".
                    AylaSystemUtils.saveToLog(String.format("%s, %s, %s:%s, %s",
                            "I", "amca.signin",
                            "resetPasswordWithToken", "Successful",
                            "resetPasswordWithToken_handler"));
                    String infoMsg = getString(R.string.forgot_confirm_success);
                    Toast.makeText(this, infoMsg, Toast.LENGTH_LONG).show();
                    // The static flag is set before LoginActivity is started, so it is already
                    // true when that screen is created.
                    LoginActivity.resetPasswordWithTokenConfirmed = true;
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }, error -> {
                    // error
                    mProgress.dismiss();
                    Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
        );
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The spinner is dismissed whenever the screen leaves the foreground. The null check
        // covers the case where no request was ever started.
        if(mProgress != null && mProgress.isShowing()){
            mProgress.dismiss();
        }
    }
}
