/*
 * Splash screen. It removes saved Wi-Fi networks that MyApplication reports as targets, then opens
 * LoginActivity after a delay. A duplicate launcher instance that is not the task root finishes at
 * once. Otherwise the delayed message is posted immediately if write-storage permission is
 * granted, or after a rationale dialog or a permission request, and each of their outcomes posts
 * it. LoginHandler handles that message through a weak reference, and onDestroy clears pending
 * messages.
 */
package com.norsatra.frontier.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;

import java.lang.ref.WeakReference;
import java.util.List;

public class LogoActivity extends Activity {
    /**
     * The delay in milliseconds used on every path that schedules the move to login.
     */
    private static Integer HANDLER_DELAYED_TIME = 2000;
    private static String TAG = "LogoActivity";
    /**
     * The handler is created with this instance, so a later message acts on the activity that
     * posted it.
     */
    private Handler handler = new LoginHandler(LogoActivity.this);
    private final static int REQUEST_WRITE_PERMISSION = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.logo);

        Crashlytics.log("enter LogoActivity");
        Crashlytics.setString("now screen", "LogoActivity");
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("LogoActivity"));

        // Runs before the duplicate check, so even an instance that finishes at once removes the
        // matching profiles.
        clearNorsaTraWifiProfile();

        // finish a duplicate launcher instance that is not the task root
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();

        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            handler.sendEmptyMessageDelayed(0, HANDLER_DELAYED_TIME);

        } else {
            Log.d(TAG, "no write permission");
            Crashlytics.log("no write permission");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d(TAG, "SDK >= M");
                // true when the user has denied the permission before without choosing not to be
                // asked again, so an explanation is shown first.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(this)
                            .setMessage("We need write permission for log events.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int i) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int i) {
                                    handler.sendEmptyMessageDelayed(0, HANDLER_DELAYED_TIME);
                                }
                            })
                            .setOnCancelListener(dialogInterface -> handler.sendEmptyMessageDelayed(0, HANDLER_DELAYED_TIME))
                            .show();
                } else
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
            } else {
                Log.d(TAG, "SDK < M");
                // Below M, ActivityCompat still delivers onRequestPermissionsResult, so that
                // callback schedules the move here as well.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION: {
                // An empty result array, which happens when the request is interrupted, is treated
                // like a denial. A denial is only logged, and the move to login is still
                // scheduled.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "no write permission, user denied");
                    Crashlytics.log("no write permission, user denied");
                }

                handler.sendEmptyMessageDelayed(0, HANDLER_DELAYED_TIME);

                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending message with code 0, so a destroyed splash screen does not start
        // LoginActivity later.
        handler.removeMessages(0);
    }

    /**
     * Each configured network whose SSID isTargetWifi accepts is removed by its networkId, and
     * saveConfiguration then persists the list. A null list skips the loop and the save.
     */
    public void clearNorsaTraWifiProfile() {
        Log.d(TAG, "clearNorsaTraWifiProfile");

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            if (configs != null) {
                for (WifiConfiguration config : configs) {
                    Log.d(TAG, "config: " + config);
                    Log.d(TAG, "testing " + config.SSID + " result: " + ((MyApplication) getApplication()).isTargetWifi(config.SSID));
                    if (((MyApplication) getApplication()).isTargetWifi(config.SSID)) {
                        Log.d(TAG, "remove: " + config.SSID);
                        wifiManager.removeNetwork(config.networkId);
                    }
                }
                wifiManager.saveConfiguration();
            }
        }
    }

    /**
     * Static and holding only a weak reference, so a pending message does not keep the activity in
     * memory. The message is dropped if the activity has already been collected.
     */
    static class LoginHandler extends Handler {
        private WeakReference<LogoActivity> activityRef;

        LoginHandler(LogoActivity activity) {
            activityRef = new WeakReference<LogoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LogoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Any message opens LoginActivity and finishes the splash, so going back does not
            // return to it.
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
