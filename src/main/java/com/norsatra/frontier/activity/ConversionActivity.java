/*
 * Lets the user pick Celsius or Fahrenheit and writes the choice to the device's
 * temperature-format property. The radio buttons start from the isCelsius extra. Confirm shows a
 * blocking spinner and sends the property through myApplication.device2. On success the screen
 * closes; on error it stays open and shows a toast. The click handler, the two callbacks and
 * onPause all share the spinner field.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.Constants;
import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.view.SafeProgressDialog;

/**
 * Switches the device between Celsius and Fahrenheit, starting from the isCelsius extra.
 */
public class ConversionActivity extends Activity {
    private RadioButton celsiusRadioButton;
    private RadioButton fahrenheitRadioButton;
    private ImageButton cancelImageButton;
    private ImageButton confirmImageButton;
    private SafeProgressDialog mProgress;
    private MyApplication myApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.conversion);

        Crashlytics.log("enter ConversionActivity");
        Crashlytics.setString("now screen", "ConversionActivity");
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("ConversionActivity"));

        myApplication = (MyApplication) getApplication();
        // A missing extra defaults to Celsius.
        boolean isCelsius = getIntent().getBooleanExtra(Constants.INTENT_IS_CELSIUS, true);
        findViewsById();
        setOnListener();
        // Both buttons are set explicitly, to opposite values, so exactly one starts checked
        // whatever the layout marks by default.
        celsiusRadioButton.setChecked(isCelsius);
        fahrenheitRadioButton.setChecked(!isCelsius);
    }

    private void findViewsById() {
        celsiusRadioButton = (RadioButton) findViewById(R.id.celsius_radio_button);
        fahrenheitRadioButton = (RadioButton) findViewById(R.id.fahrenheit_radio_button);
        cancelImageButton = (ImageButton) findViewById(R.id.cancel_image_button);
        confirmImageButton = (ImageButton) findViewById(R.id.confirm_image_button);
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
                // A new dialog is built on each click and replaces the field, so onPause and the
                // callbacks dismiss the most recent one.
                mProgress = new SafeProgressDialog(ConversionActivity.this);
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgress.setMessage(getResources().getText(R.string.load));
                // Not cancelable, so the user cannot back out of the spinner while the property
                // request is pending.
                mProgress.setCancelable(false);
                mProgress.show();
                // Any state other than Celsius checked sends the Fahrenheit constant.
                String format = celsiusRadioButton.isChecked() ? Constants.TEMPERATURE_CELSIUS : Constants.TEMPERATURE_CONVERSION_FAHRENHEIT;
                myApplication.device2.setProperty(Constants.DEVICE_PROPERTIES_KEY_SYS_TEMP_FORMAT, format,
                        obj -> {
                            // On success the spinner is hidden and the screen closes, with no
                            // result set for the caller.
                            mProgress.dismiss();
                            finish();
                        }, error -> {
                            // On failure the screen stays open so the user can confirm again; the
                            // toast shows the error's message.
                            mProgress.dismiss();
                            Toast.makeText(ConversionActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        });
            }
        });
    }

    @Override
    protected void onPause() {
        // Dismissing on pause keeps a showing dialog from outliving the activity's window. The
        // null check covers a pause that comes before any confirm click.
        super.onPause();
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }
}
