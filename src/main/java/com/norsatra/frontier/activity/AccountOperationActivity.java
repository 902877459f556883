package com.norsatra.frontier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;

/**
 * Leads to sign-up or to resending the confirmation email.
 */
public class AccountOperationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.account_operation);

        Crashlytics.log("enter AccountOperationActivity");
        Crashlytics.setString("now screen", "AccountOperationActivity");
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("AccountOperationActivity"));

        findViewById(R.id.button_account_signup).setOnClickListener(v -> startActivity(new Intent(this, SignUpActivity.class)));
        findViewById(R.id.button_account_resend).setOnClickListener(v -> startActivity(new Intent(this, ResendEmailActivity.class)));
    }
}
