/*
 * Collects an email address and asks AccountManager to resend the account confirmation email to
 * it. The send button validates the trimmed input, shows a spinner that cannot be cancelled, and
 * calls resendEmail. The success callback dismisses the spinner, shows a success toast and closes
 * the screen. The error callback dismisses the spinner and shows the error message, leaving the
 * screen open for another try. Both callbacks rely on showProgress having set mProgress first.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.util.AccountManager;
import com.norsatra.frontier.view.CustomEditText;
import com.norsatra.frontier.view.SafeProgressDialog;

import tw.rendalia.norsatra.EmailChecker;

public class ResendEmailActivity extends Activity {

    private CustomEditText editTextEmailInput;
    private Button btnSend;

    private SafeProgressDialog mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.resend_email_activity);
        Crashlytics.log("enter ResendEmailActivity");
        Crashlytics.setString("now screen", "ResendEmailActivity");
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("ResendEmailActivity"));

        initView();
    }

    private void initView() {
        editTextEmailInput = (CustomEditText) findViewById(R.id.edittext_resend_email_input);
        btnSend = (Button) findViewById(R.id.button_resend_email_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation stops at the first failure. An empty or spaces-only entry gets the
                // empty message; otherwise text that EmailChecker rejects gets the format message.
                // Either way, no request is sent.
                boolean isVer = true;
                String email = editTextEmailInput.getText().toString();
                if (TextUtils.isEmpty(email.trim())) {
                    isVer = false;
                    Toast.makeText(ResendEmailActivity.this, R.string.sign_account_ver_is_null,
                            Toast.LENGTH_SHORT).show();
                } else if (!EmailChecker.Companion.isEmail(email.trim())) {
                    isVer = false;
                    Toast.makeText(ResendEmailActivity.this, R.string.sign_account_ver_is_not_email,
                            Toast.LENGTH_SHORT).show();
                }

                if (isVer) {
                    // 顯示進度條
                    showProgress();
                    // Surrounding spaces are dropped from the address that is sent, matching what
                    // was validated.
                    resendEmail(email.trim());
                }
            }
        });
    }

    /**
     * 顯示進度條
     */
    private void showProgress() {
        // Each send creates a new dialog and replaces the reference in mProgress.
        mProgress = new SafeProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getResources().getText(R.string.progress_loading));
        mProgress.setCancelable(false);
        mProgress.show();
    }

    private void resendEmail(String email) {
        AccountManager.getInstance()
                .resendConfirmationEmail(this, email, (result) -> {
                    mProgress.dismiss();
                    String aMsg = getString(R.string.sign_success);
                    // The application context keeps the toast from depending on this activity,
                    // which finishes on the next step.
                    Toast.makeText(getApplicationContext(),
                            aMsg, Toast.LENGTH_SHORT).show();
                    finish();
                }, (error -> {
                    mProgress.dismiss();
                    Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }));
    }

}
