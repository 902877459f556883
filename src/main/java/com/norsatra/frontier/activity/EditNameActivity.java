/*
 * Lets the user rename the device held in MyApplication.device2. onCreate reads the launch extras,
 * binds the views, attaches listeners and pre-fills the field. A confirm tap trims the text into
 * the shared static deviceName and shows a spinner. It then starts a background product-name
 * update and posts a message to the handler. On the main thread, the handler swaps in a fresh
 * spinner and writes the name as the device-name property, finishing on success or showing the
 * error on failure.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.Constants;
import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.util.NorsaTraDevice;
import com.norsatra.frontier.view.CustomEditText;
import com.norsatra.frontier.view.SafeProgressDialog;

import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class EditNameActivity extends Activity {
    private String TAG = "EditNameActivity";
    /**
     * Static, so one value is shared across instances; updatedevice_getproerties reads it when it
     * writes the property.
     */
    public static String deviceName;
    private String startTemp;
    private String endTemp;
    private String calibrationState;
    private String setUpValue;
    private ImageButton cancelImageButton;
    private ImageButton confirmImageButton;
    private CustomEditText deviceNameCustomTextView;
    private MyApplication myApplication;
    private boolean isCelsius;
    private SafeProgressDialog mProgress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.displayStatusBar(getWindow());

        setContentView(R.layout.edit_name);
        Crashlytics.log("enter EditNameActivity");
        Crashlytics.setString("now screen", "EditNameActivity");
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("EditNameActivity"));

        myApplication = (MyApplication) getApplication();

        // With no current device nothing below runs: no view is looked up and no listener is
        // attached, so the buttons do nothing.
        if(myApplication.device2!=null){
            Intent intent = getIntent();
            deviceName = intent.getStringExtra("deviceName");

            startTemp = intent.getStringExtra("startTemp");
            endTemp = intent.getStringExtra("endTemp");
            calibrationState = intent.getStringExtra("calibrationState");
            setUpValue = intent.getStringExtra("setUpValue");
            isCelsius = getIntent().getBooleanExtra("isCelsius", true);

            findViewsById();
            setOnListener();

            // Only a non-empty name is pre-filled, and the trimmed value also replaces the static
            // field. After every "í" is removed, one fixed model string is swapped for a fixed
            // display name.
            if(!"".equals(deviceName) && deviceName!=null){
                deviceName = deviceName.trim();
                if(!"TH-1252".equals(deviceName.replaceAll("í",""))){
                    deviceNameCustomTextView.setText(deviceName.trim());
                }else{
                    deviceName = "Smart-KI";
                    deviceNameCustomTextView.setText(deviceName.trim());
                }
            }
        }
    }
    private void findViewsById() {
        cancelImageButton = (ImageButton) findViewById(R.id.cancel_image_button);
        confirmImageButton = (ImageButton) findViewById(R.id.confirm_image_button);
        deviceNameCustomTextView = (CustomEditText) findViewById(R.id.device_name_text_view);
    }

    private void setOnListener() {
        deviceNameCustomTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // An empty or blank field hides confirm, so an empty name cannot be submitted by
                // tapping it.
                if(TextUtils.isEmpty(s.toString().trim())){
                    confirmImageButton.setVisibility(View.INVISIBLE);
                }else{
                    confirmImageButton.setVisibility(View.VISIBLE);
                }
            }
        });

        cancelImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        confirmImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is stored in the shared deviceName, which both writes below
                // read.
                deviceName = deviceNameCustomTextView.getText().toString().trim();
                mProgress = new SafeProgressDialog(EditNameActivity.this);
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgress.setMessage(getResources().getText(R.string.load));
                mProgress.setCancelable(false);
                mProgress.show();

                // Two writes start back to back: this background product-name update, whose
                // callbacks are empty, and the handler message below that sets the device-name
                // property.
                new ModifyProductNameTask(myApplication.device2, deviceName).execute();

                Message message = h_updatedevice_getproerties.obtainMessage(1,myApplication.device2);
                h_updatedevice_getproerties.sendMessage(message);
            }
        });
    }
    /**
     * Static with weak references, so the task holds no reference to the activity.
     */
    static class ModifyProductNameTask extends AsyncTask<Void, Void, Void>{
        WeakReference<NorsaTraDevice> deviceRef;
        WeakReference<String> nameRef;

        ModifyProductNameTask(NorsaTraDevice device, String newName){
            this.deviceRef = new WeakReference<>(device);
            this.nameRef = new WeakReference<>(newName);
        }

        @Override
        protected Void doInBackground(Void[] params) {
            deviceRef.get().setProductName(nameRef.get(),
                    obj -> {

                    },
                    error -> {

                    });
            return null;
        }
    }
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Created along with the activity on the main thread, so handleMessage runs there and may
     * touch the dialog and views. The message's what value is ignored, and obj must be a
     * NorsaTraDevice.
     */
    private Handler h_updatedevice_getproerties = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            updatedevice_getproerties((NorsaTraDevice) msg.obj, Constants.DEVICE_PROPERTIES_KEY_SYS_DEVICE_NAME);
        }
    };
    /**
     * Needs mProgress to be non-null, which the confirm click ensures by creating it before
     * posting. The first spinner is replaced by a new one. Success closes the screen; failure
     * dismisses the spinner and shows the error text, leaving the form open to retry.
     */
    private void updatedevice_getproerties(NorsaTraDevice appdevice,String propname){
        mProgress.dismiss();
        mProgress = new SafeProgressDialog(EditNameActivity.this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getResources().getText(R.string.load));
        mProgress.setCancelable(false);
        mProgress.show();
        appdevice.setProperty(propname,deviceName,datapoint -> {
            finish();
        },aylaError -> {
            mProgress.dismiss();
            Toast.makeText(this, aylaError.getMessage(), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Dismisses a showing spinner so it is not left attached to a screen going to the background;
     * a pending write can still finish the activity later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(mProgress != null && mProgress.isShowing())
        {
            mProgress.dismiss();
        }
    }
}
