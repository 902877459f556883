/*
 * Collects a new password twice, checks it, and returns to SettingActivity, carrying back the
 * extras it was started with. onCreate stores five string extras, binds the views and attaches
 * listeners. Both cancel and a successful confirm go through onBackPressed, which rebuilds the
 * settings intent. On confirm, the only work done is validation and a toast.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.view.CustomEditText;

@Deprecated
@SuppressWarnings("deprecation")
public class EditPasswordActivity extends Activity {
    /**
     * Kept only so onBackPressed can hand them back to SettingActivity unchanged; none is shown or
     * edited here.
     */
    private String deviceName;
    private String startTemp;
    private String endTemp;
    private String calibrationState;
    private String setUpValue;

    private ImageButton cancelImageButton;
    private ImageButton confirmImageButton;
    private CustomEditText passwordEditText;
    private CustomEditText passwordConfirmEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.displayStatusBar(getWindow());

        setContentView(R.layout.edit_password);
        Crashlytics.log("enter EditPasswordActivity");
        Crashlytics.setString("now screen", "EditPasswordActivity");
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("EditPasswordActivity"));

        Intent intent = getIntent();
        deviceName = intent.getStringExtra("deviceName");
        startTemp = intent.getStringExtra("startTemp");
        endTemp = intent.getStringExtra("endTemp");
        calibrationState = intent.getStringExtra("calibrationState");
        setUpValue = intent.getStringExtra("setUpValue");


        findViewsById();
        setOnListener();
    }

    private void findViewsById() {
        cancelImageButton = (ImageButton) findViewById(R.id.cancel_image_button);
        confirmImageButton = (ImageButton) findViewById(R.id.confirm_image_button);
        passwordEditText = (CustomEditText) findViewById(R.id.password_edit_text);
        passwordConfirmEditText = (CustomEditText) findViewById(R.id.password_confirm_edit_text);
    }

    private void setOnListener() {
        cancelImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        confirmImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = passwordEditText.getText().toString().trim();
                String confirm_pwd = passwordConfirmEditText.getText().toString().trim();

                // Both trimmed entries must be equal and longer than three characters, so at least
                // four; the empty-string tests are already implied by the length test. For example
                // "abcd" twice passes, while "abc" twice, or "abcd" with "abce", shows the error
                // toast and keeps the screen open.
                if (pwd.equals(confirm_pwd) && !"".equals(pwd) && !"".equals(confirm_pwd) && pwd.length()>3 && confirm_pwd.length()>3) {
                    Toast.makeText(EditPasswordActivity.this, R.string.toast_password_successful, Toast.LENGTH_LONG).show();
                    onBackPressed();
                } else {
                    Toast.makeText(EditPasswordActivity.this, R.string.toast_password, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Starts SettingActivity with the stored extras, then finishes this activity so it leaves
        // the back stack.
        Intent intent = new Intent(EditPasswordActivity.this, SettingActivity.class);
        intent.putExtra("deviceName", deviceName);
        intent.putExtra("startTemp", startTemp);
        intent.putExtra("endTemp",endTemp);
        intent.putExtra("calibrationState", calibrationState);
        intent.putExtra("setUpValue", setUpValue);
        startActivity(intent);
        finish();
    }
}
