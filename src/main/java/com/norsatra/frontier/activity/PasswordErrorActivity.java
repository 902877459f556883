/*
 * Takes a password for the device whose MAC arrives in the deviceMac extra and waits for a
 * broadcast reporting the outcome. The confirm button accepts input longer than three characters,
 * shows a progress dialog and starts a thread that only sleeps in two-second steps until
 * isReadStatus is set or the activity is destroyed. mGattUpdateReceiver, registered only between
 * onResume and onPause, sets that flag. On the data-available action it saves the password under
 * the MAC and opens MainActivity; on the error action it dismisses the dialog and shows the
 * password toast. Back and cancel both lead to DeviceActivity.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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
public class PasswordErrorActivity extends Activity {

    private ImageButton cancelImageButton;
    private ImageButton confirmImageButton;
    private CustomEditText passwordEditText;
    /**
     * Key under which an accepted password is saved.
     */
    private String deviceMac;
    private SharedPreferences preferences;
    /**
     * Last confirmed entry; the receiver saves this value.
     */
    private String text;
    private ProgressDialog progressDialog;
    /**
     * Set by the receiver on either action, which ends the waiting loop.
     */
    private boolean isReadStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.password_error);
        Crashlytics.log("enter PasswordErrorActivity");
        Crashlytics.setString("now screen", "PasswordErrorActivity");
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("PasswordErrorActivity"));
        deviceMac = getIntent().getStringExtra("deviceMac");
        preferences = getSharedPreferences("sharedPreferences",
                Context.MODE_PRIVATE);
        // One dialog is created here and reused for every attempt.
        progressDialog = Util.getProgressDialog(this,
                getString(R.string.connect), false);
        findViewsById();
        setOnListener();
    }

    private void findViewsById() {
        cancelImageButton = (ImageButton) findViewById(R.id.cancel_image_button);
        confirmImageButton = (ImageButton) findViewById(R.id.confirm_image_button);
        passwordEditText = (CustomEditText) findViewById(R.id.password_edit_text);
    }

    private void setOnListener() {
        cancelImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordErrorActivity.this.onBackPressed();
            }
        });
        confirmImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before each attempt so that a result from an earlier attempt does not
                // end the new wait.
                isReadStatus = false;
                text = passwordEditText.getText().toString().trim();
                // Trimmed input needs at least four characters; shorter input only shows a toast.
                if (text.length() > 3) {
                    progressDialog.show();
                    // 等待广播返回结果
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // isDestroyed stops the loop once the activity is gone, so the thread
                            // ends even if no broadcast arrives.
                            while (!isReadStatus && !isDestroyed()) {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                } else {
                    Toast.makeText(PasswordErrorActivity.this, R.string.toast_password, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                isReadStatus = true;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(deviceMac, text);
                // commit writes the preference synchronously before the screen changes.
                editor.commit();
                // A showing dialog marks an attempt in progress; if it was already dismissed, e.g.
                // by an error broadcast, the user is asked to retry instead.
                boolean isSendStart = progressDialog.isShowing();
                if (isSendStart) {
                    try {
                        // Waits 500 ms on the receiving thread before switching to MainActivity.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Intent mainIntent = new Intent(PasswordErrorActivity.this,
                            MainActivity.class);
                    startActivity(mainIntent);
                    progressDialog.dismiss();
                    finish();
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(PasswordErrorActivity.this,
                            R.string.retry, Toast.LENGTH_SHORT)
                            .show();
                }
            } else if ("com.example.bluetooth.le.ACTION_ERROR".equals(action)) {
                isReadStatus = true;// 捕获到事件,中断等待
                progressDialog.dismiss();
                Log.d("PasswordErrorActivity", "passwrod error Toast receiver:");
                Toast.makeText(PasswordErrorActivity.this, R.string.toast_password, Toast.LENGTH_SHORT)
                        .show();

            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_ERROR");
        return intentFilter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so broadcasts are handled only while this screen is in the
        // foreground; one sent while paused is not received.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back opens DeviceActivity rather than returning to the previous screen, and this screen
        // is closed.
        Intent intent = new Intent(PasswordErrorActivity.this,
                DeviceActivity.class);
        startActivity(intent);
        finish();
    }

}
