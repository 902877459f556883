/*
 * Sets a new account password using a confirmation code the user types, instead of a token from
 * the intent. The reset button checks that all three fields are filled, that the password has at
 * least 6 characters, and that it matches its confirmation. It then calls resetPasswordWithToken,
 * which refuses while an account is logged in, shows a spinner and passes the code to
 * AccountManager.resetPassword. Success sets LoginActivity's static flag and opens the login
 * screen. Failure shows the error message and keeps the typed values.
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
import com.norsatra.frontier.view.CustomButton;
import com.norsatra.frontier.view.CustomEditText;
import com.norsatra.frontier.view.SafeProgressDialog;

public class ResetPasswordWithCodeActivity extends Activity {

    private CustomEditText edittextResetPasswordInput;
    private CustomEditText edittextResetConfirmPasswordInput;
    private CustomEditText edittextResetCodeInput;
    private CustomButton buttonResetPassword;

    private SafeProgressDialog mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.reset_password_with_code_activity);
        Crashlytics.log("enter ResetPasswordWithCodeActivity");
        Crashlytics.setString("now screen", "ResetPasswordWithCodeActivity");
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("ResetPasswordWithCodeActivity"));

        findViews();
        setViewListener();
    }

    private void setViewListener(){
        buttonResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = edittextResetPasswordInput.getText().toString();
                String confirmPassword = edittextResetConfirmPasswordInput.getText().toString();
                String confirmationCode = edittextResetCodeInput.getText().toString();
                // All three fields share one empty-input message, so a missing code is reported
                // like a missing password. Text is not trimmed, so a code of only spaces passes
                // this check.
                if(TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword) || TextUtils.isEmpty(confirmationCode)) {
                    Toast.makeText(ResetPasswordWithCodeActivity.this,
                            R.string.sign_password_ver_is_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Counts chars of the raw text: "abcde" (5) fails and "abcdef" (6) passes. The
                // message is the same as for empty input.
                if(password.length() < 6) {
                    edittextResetPasswordInput.requestFocus();
                    Toast.makeText(ResetPasswordWithCodeActivity.this,
                            R.string.sign_password_ver_is_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Focus moves to the confirm field so it can be retyped after an exact,
                // case-sensitive mismatch.
                if(!password.equals(confirmPassword)) {
                    edittextResetConfirmPasswordInput.requestFocus();
                    Toast.makeText(ResetPasswordWithCodeActivity.this,R.string.sign_password_confirm_ver_is_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                resetPasswordWithToken(password, confirmationCode);
            }
        });
    }
    private void findViews(){
        edittextResetPasswordInput = (CustomEditText) findViewById(R.id.edittext_reset_password_input);
        edittextResetConfirmPasswordInput = (CustomEditText) findViewById(R.id.edittext_reset_confirm_password_input);
        edittextResetCodeInput = (CustomEditText) findViewById(R.id.edittext_reset_code_input);
        buttonResetPassword = (CustomButton)findViewById(R.id.button_reset_password);
    }

    private void resetPasswordWithToken(String password, String confirmCode) {
        // Unlike the token screen, no network reachability check is made before the request.
        Crashlytics.log("reset password with token");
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
        // The typed code goes in the first argument, the slot where the token screen passes its
        // intent token.
        AccountManager.getInstance().resetPassword(confirmCode, password, result -> {
                    // success
                    mProgress.dismiss();
                    String infoMsg = getString(R.string.forgot_confirm_success);
                    Toast.makeText(this, infoMsg, Toast.LENGTH_LONG).show();
                    // The flag is set before LoginActivity starts, and this screen finishes so
                    // going back does not return here.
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
        // mProgress is null until a request has started, hence the null check before dismissing.
        if(mProgress != null && mProgress.isShowing()){
            mProgress.dismiss();
        }
    }
}
