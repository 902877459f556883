/*
 * A screen with two buttons, each of which starts another activity: sign-up or resending the
 * confirmation email. onCreate sets the layout and logs the screen to Crashlytics and Answers. It
 * then looks up the buttons before wiring their click listeners, because the listeners use the
 * looked-up fields.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.view.CustomButton;

/**
 * Leads to sign-up or to resending the confirmation email.
 */
public class AccountOperationActivity extends Activity {
    private CustomButton signUpButton;
    private CustomButton resendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.account_operation);

        Crashlytics.log("enter AccountOperationActivity");
        Crashlytics.setString("now screen", "AccountOperationActivity");
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("AccountOperationActivity"));

        findViewsById();
        setOnListener();
    }

    private void findViewsById() {
        signUpButton = (CustomButton) findViewById(R.id.button_account_signup);
        resendButton = (CustomButton) findViewById(R.id.button_account_resend);
    }

    /**
     * Each click starts its target with a new explicit intent and does not finish this screen, so
     * pressing back returns here.
     */
    private void setOnListener() {
        signUpButton.setOnClickListener(v -> startActivity(new Intent(this, SignUpActivity.class)));
        resendButton.setOnClickListener(v -> startActivity(new Intent(this, ResendEmailActivity.class)));
    }
}
