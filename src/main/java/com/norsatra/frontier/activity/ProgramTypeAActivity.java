/*
 * Lets the user pick one of two program layouts for the device in the application's device2 field,
 * then switches the device to match. onCreate reads the type code and unit flag from the launching
 * intent, highlights the button and period image for the current type, and wires the buttons. Each
 * program button shows a blocking dialog and calls ProgramHelper.setDeviceType asynchronously. On
 * success it opens the matching setting screen and finishes; on failure it shows an error alert.
 * The show, dismiss and alert helpers share the single loadingAlert field.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;

import org.jetbrains.annotations.Nullable;

import tw.rendalia.norsatra.ProgramHelper;

public class ProgramTypeAActivity extends Activity {

    /**
     * Type code from the intent; the branches below handle "03" and "01". After a type change
     * succeeds, it is replaced by the matching code before the next screen starts.
     */
    private String deviceType;
    private MyApplication myApplication;
    /**
     * Sent to the next screen as the "isType" extra. It stays false unless the intent code is "03"
     * or the program 4 button succeeds.
     */
    private boolean isType4;
    /**
     * Read from the intent with true as the default, then passed on unchanged to whichever setting
     * screen opens.
     */
    private boolean isCelsius;
    private ImageButton backImageButton;
    private ImageButton program4ImageButton;
    private ImageButton program6ImageButton;
    private ImageView periodImageView;

    /**
     * The loading dialog on screen, or null. onDestroy can close whatever is left here.
     */
    AlertDialog loadingAlert = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.program_type_a);
        Crashlytics.log("enter ProgramTypeAActivity");
        Crashlytics.setString("now screen", "ProgramTypeAActivity");
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("ProgramTypeAActivity"));

        myApplication = (MyApplication) getApplication();
        // With no device, setup stops before views are looked up or given listeners, so the layout
        // shows but its buttons do nothing.
        if (myApplication.device2 == null) {
            return;
        }
        deviceType = getIntent().getStringExtra("deviceType");
        isCelsius = getIntent().getBooleanExtra("isCelsius", true);
        findViewsById();
        setOnListener();

        // Any code other than "03" or "01" leaves both buttons at their layout default and isType4
        // false.
        if ("03".equals(deviceType)) {
            program4ImageButton.setBackgroundResource(R.drawable.program_4_bright_selector);
            periodImageView.setBackgroundResource(R.drawable.period_select_4);
            isType4 = true;
        } else if ("01".equals(deviceType)){
            program6ImageButton.setBackgroundResource(R.drawable.program_6_bright_selector);
            periodImageView.setBackgroundResource(R.drawable.period_select_6);
            isType4 = false;
        }

    }

    private void findViewsById() {
        program4ImageButton = (ImageButton) findViewById(R.id.program_4_image_view);
        program6ImageButton = (ImageButton) findViewById(R.id.program_6_image_view);
        backImageButton = (ImageButton) findViewById(R.id.back_image_button);
        periodImageView = (ImageView) findViewById(R.id.period_image_view);
    }

    private void setOnListener() {
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        program4ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog cannot be cancelled, so the user waits until the callback dismisses
                // it.
                showLoading("Setting type...");
                // invoke gets a null exception on success. The dialog is dismissed before either
                // outcome is handled.
                ProgramHelper.Companion.setDeviceType(myApplication.device2, ProgramHelper.TH_1252C, new ProgramHelper.Callback() {
                    @Override
                    public final void invoke(@Nullable Exception err) {
                        dismissLoading();
                        if (err != null) {
                            showAlertWithTitle("error", err.getLocalizedMessage());
                            return;
                        }
                        Intent intent = new Intent(ProgramTypeAActivity.this, Program4SettingActivity.class);
                        // The device now has type 3, so the next screen gets "03".
                        isType4 = true;
                        deviceType = "03";
                        intent.putExtra("isType", isType4);
                        intent.putExtra("deviceType", deviceType);
                        intent.putExtra("isCelsius", isCelsius);
                        startActivity(intent);
                        // Finishing removes this chooser, so going back from the setting screen
                        // skips it.
                        finish();
                    }
                });
            }
        });
        program6ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading("Setting type...");
                // Same flow as the program 4 button, but with the other type constant,
                // Program6SettingActivity, "01" and isType false.
                ProgramHelper.Companion.setDeviceType(myApplication.device2, ProgramHelper.TH_1252A, new ProgramHelper.Callback() {
                    @Override
                    public final void invoke(@Nullable Exception err) {
                        dismissLoading();
                        if (err != null) {
                            showAlertWithTitle("error", err.getLocalizedMessage());
                            return;
                        }
                        Intent intent = new Intent(ProgramTypeAActivity.this, Program6SettingActivity.class);
                        isType4 = false;
                        deviceType = "01";
                        intent.putExtra("isType", isType4);
                        intent.putExtra("deviceType", deviceType);
                        intent.putExtra("isCelsius", isCelsius);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoading();
    }

    private void showLoading() {
        showLoading("Loading...");
    }
    /**
     * Any earlier dialog is closed first, so the field never loses a dialog that is still showing.
     */
    private void showLoading(String message) {
        if(loadingAlert != null) {
            dismissLoading();
        }
        loadingAlert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .show();
    }
    private void dismissLoading() {
        if(loadingAlert != null) {
            loadingAlert.dismiss();
            loadingAlert = null;
        }
    }
    /**
     * Shows nothing once the activity is destroyed, because a dialog cannot be shown for a window
     * that is gone. Unlike the loading dialog, this alert can be cancelled.
     */
    private void showAlertWithTitle(String title, String message) {
        if(loadingAlert != null) {
            dismissLoading();
        }
        if (isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .show();
    }
}
