/*
 * A radio-group picker that hands a boost level back to its caller through the activity result.
 * onCreate inflates the layout, logs the screen, then finds the views and wires the two buttons.
 * Confirm maps the checked radio button to a level, sets RESULT_OK with it and finishes. Cancel
 * and back both finish without setting a result.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.Constants;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;

/**
 * Picks boost level 1, 2 or 3. Confirm returns the level as a decimal String under
 * Constants.MAIN_RESULTS_DATA_KEY; cancel returns nothing.
 */
public class BoostActivity extends Activity {
    private RadioGroup boostRadioGroup;
    private ImageButton cancelImageButton;
    private ImageButton confirmImageButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.boost);

        Crashlytics.log("enter BoostActivity");
        Crashlytics.setString("now screen", "BoostActivity");
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("BoostActivity"));

        findViewsById();
        setOnListener();
    }

    private void findViewsById() {
        boostRadioGroup = (RadioGroup) findViewById(R.id.boost_radio_group);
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
                int checked = boostRadioGroup.getCheckedRadioButtonId();
                // Any id other than the 3 and 2 buttons gives "1", including the -1 that comes
                // back when nothing is checked. For example, with boost_2 checked the level is
                // "2".
                String level = checked == R.id.boost_3_radio_button ? "3" : checked == R.id.boost_2_radio_button ? "2" : "1";
                Intent it = new Intent();
                it.putExtra(Constants.MAIN_RESULTS_DATA_KEY, level);
                setResult(Activity.RESULT_OK, it);
                finish();
            }
        });
    }

    /**
     * Finishing without setResult leaves the result at Android's default RESULT_CANCELED with no
     * data, so the caller can tell cancel from confirm.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
