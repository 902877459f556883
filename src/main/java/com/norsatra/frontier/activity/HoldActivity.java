/*
 * Lets the user pick a hold temperature with plus and minus buttons and returns it to the caller
 * as an integer command. onCreate chooses the unit, limits and step from the isCelsius extra, then
 * setDefaultTemp parses the start and end extras into defaultTemp. Taps change the value by one
 * step. A long press starts a background thread that keeps stepping until release, while the
 * handler redraws on the main thread. Confirm splits the value at its dot, encodes each part as
 * hex and returns the parsed number as the OK result.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.Constants;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.view.CustomTextView;

public class HoldActivity extends Activity {

    private CustomTextView startTempCustomTextView;
    private ImageButton cancelImageButton;
    private ImageButton confirmImageButton;
    /**
     * Celsius defaults; when isCelsius is false, onCreate switches these and the step to
     * Fahrenheit values (40 to 95 in steps of 1.0).
     */
    private double MAX_TEMP = 35;
    private double MIN_TEMP = 5;
    private static Integer ADD_SLEEP_TIME = 100;
    private double TEMP_ADD = 0.5;
    /**
     * Volatile because the repeat threads write it while the main thread reads and changes it.
     */
    private volatile double defaultTemp;
    private CustomTextView endTempCustomTextView;
    private ImageButton plusImageButton;
    private ImageButton minusImageButton;
    /**
     * Volatile so a flag cleared by the touch listener on the main thread is seen by the repeat
     * loop.
     */
    private volatile boolean isAutoAdd;
    private volatile boolean isAutoMinus;
    private String celsius = "℃";
    private boolean isCelsius = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.displayStatusBar(getWindow());

        setContentView(R.layout.hold);
        Crashlytics.log("enter HoldActivity");
        Crashlytics.setString("now screen", "HoldActivity");
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("HoldActivity"));

        isCelsius = getIntent().getBooleanExtra("isCelsius", true);

        if (!isCelsius) {
            celsius = "℉";
            MAX_TEMP = 95;
            MIN_TEMP = 40;
            TEMP_ADD = 1.0;
        }else{
            celsius = "℃";
            MAX_TEMP = 35;
            MIN_TEMP = 5;
            TEMP_ADD = 0.5;
        }

        findViewsById();
        setOnListener();
        setDefaultTemp();
    }

    private void setDefaultTemp() {
        String defaultStartTemp = getIntent().getStringExtra("startTemp");
        String defaultEndTemp = getIntent().getStringExtra("endTemp");

        // The two extras are joined as text and parsed, so "22" and "5" give 22.5; a null extra
        // becomes the text "null" and parsing throws.
        defaultTemp = Double.valueOf(defaultStartTemp + "." + defaultEndTemp);

        // The string form of a double always contains a dot, so index 1 exists: 22.5 gives "22"
        // and "5", and 72.0 gives "72" and "0". In Fahrenheit only the whole part is shown,
        // followed by the unit.
        String[] tempArray = (defaultTemp + "").split("\\.");

        String start = tempArray[0];
        String end = celsius;
        if (isCelsius) {
            end = "." + tempArray[1] + celsius;
        }

        startTempCustomTextView.setText(start);
        endTempCustomTextView.setText(end);
    }

    private void findViewsById() {
        cancelImageButton = (ImageButton) findViewById(R.id.cancel_image_button);
        confirmImageButton = (ImageButton) findViewById(R.id.confirm_image_button);
        plusImageButton = (ImageButton) findViewById(R.id.plus_image_button);
        minusImageButton = (ImageButton) findViewById(R.id.minus_image_button);
        startTempCustomTextView = (CustomTextView) findViewById(R.id.start_temperature_text_view);
        endTempCustomTextView = (CustomTextView) findViewById(R.id.end_temperature_text_view);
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
                String[] tempArray = (defaultTemp + "").split("\\.");

                // Takes the current whole and fractional parts: for 22.5 these are 22 and 5. If
                // the helpers yield "16" and "05", the command "1605" is returned as 5637.
                String command = getTempCommand(Integer.parseInt(tempArray[0]), Integer.parseInt(tempArray[1]));

                Intent it = new Intent();
                it.putExtra(Constants.MAIN_RESULTS_DATA_KEY, Integer.parseInt(command, 16));
                setResult(Activity.RESULT_OK, it);
                finish();
            }
        });

        plusImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit is checked before stepping, so from 34.5 one tap reaches 35 and
                // further taps do nothing.
                if (defaultTemp < MAX_TEMP) {
                    defaultTemp = defaultTemp + TEMP_ADD;
                    showTemp();
                }
            }
        });

        plusImageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Ends a long-press repeat when the finger lifts or the gesture is cancelled;
                // returning false lets the click and long-click listeners still receive the event.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (isAutoAdd) {
                        isAutoAdd = false;
                    }
                }
                return false;
            }
        });

        plusImageButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press so no click fires on release; the flag is
                // set before autoAdd starts its loop.
                isAutoAdd = true;
                autoAdd();
                return true;
            }
        });

        minusImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (defaultTemp > MIN_TEMP) {
                    defaultTemp = defaultTemp - TEMP_ADD;
                    showTemp();
                }
            }
        });

        minusImageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (isAutoMinus) {
                        isAutoMinus = false;
                    }
                }
                return false;
            }
        });

        minusImageButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isAutoMinus = true;
                autoMinus();
                return true;
            }
        });
    }

    /**
     * Util.decimal2hex converts each part, and any result not exactly two characters long goes
     * through Util.getFormat2String; the pieces are joined with the whole part first.
     */
    private static String getTempCommand(int startTemp, int endTemp) {
        String hexStartTemp = "";
        String hexEndTemp = "";

        hexStartTemp = Util.decimal2hex(startTemp);
        hexEndTemp = Util.decimal2hex(endTemp);

        if (hexStartTemp.length() != 2) {
            hexStartTemp = Util.getFormat2String(hexStartTemp);
        }
        if (hexEndTemp.length() != 2) {
            hexEndTemp = Util.getFormat2String(hexEndTemp);
        }

        return hexStartTemp + hexEndTemp;
    }

    /**
     * Each long press starts a new thread that steps every ADD_SLEEP_TIME (100) ms and posts to
     * handler instead of touching views. It stops when the flag is cleared or the maximum is
     * reached, clearing the flag itself in the latter case.
     */
    private void autoAdd() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isAutoAdd) {
                    if (defaultTemp < MAX_TEMP) {
                        defaultTemp = defaultTemp + TEMP_ADD;
                        handler.sendEmptyMessage(0);
                        try {
                            Thread.sleep(ADD_SLEEP_TIME);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        isAutoAdd = false;
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Mirrors autoAdd, stepping down until release or MIN_TEMP.
     */
    private void autoMinus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isAutoMinus) {
                    if (defaultTemp > MIN_TEMP) {
                        defaultTemp = defaultTemp - TEMP_ADD;
                        handler.sendEmptyMessage(0);
                        try {
                            Thread.sleep(ADD_SLEEP_TIME);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        isAutoMinus = false;
                        break;
                    }
                }
            }
        }).start();
    }

    private void showTemp() {
        // Uses the same split as setDefaultTemp, so the labels stay consistent after taps and
        // repeats.
        String[] tempArray = (defaultTemp + "").split("\\.");
        startTempCustomTextView.setText(tempArray[0]);
        if (isCelsius) {
            endTempCustomTextView.setText("." + tempArray[1] + celsius);
        } else {
            endTempCustomTextView.setText(celsius);
        }
    }

    /**
     * Bound to the main thread's looper because the activity is built there, so showTemp requests
     * from the repeat threads run where views may be updated.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showTemp();
        }
    };

    @Override
    public void onBackPressed() {
        finish();
    }
}
