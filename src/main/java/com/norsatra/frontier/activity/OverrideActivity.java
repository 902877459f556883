/*
 * Lets the user adjust a temperature passed in as two string extras, then returns it to the caller
 * as one int built from hex digits. onCreate picks Celsius or Fahrenheit limits and step from the
 * isCelsius extra. It then binds views, wires listeners and shows the starting value, in that
 * order, because setDefaultTemp writes to views that findViewsById looks up. The plus and minus
 * buttons change the shared field defaultTemp by one step per tap, or repeatedly from a background
 * thread during a long press, whose changes reach the screen through handler. Confirm splits
 * defaultTemp into whole and fractional digits, encodes them with getTempCommand and finishes with
 * RESULT_OK.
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

// 覆盖默认温度界面
public class OverrideActivity extends Activity {

    /**
     * Limits and step start as Celsius values and are overwritten in onCreate: 5 to 35 in 0.5
     * steps, or 40 to 95 in steps of 1 for Fahrenheit.
     */
    private double MAX_TEMP = 35;// 设置最大温度
    private double MIN_TEMP = 5;// 设置最小温度
    private double TEMP_ADD = 0.5;// 每点击一次温度增加值
    /**
     * Pause in milliseconds between steps while a button is held, so a held button moves about ten
     * steps per second.
     */
    private static Integer ADD_SLEEP_TIME = 100;// 长按后时间递增速度
    private ImageButton cancelImageButton;
    private ImageButton confirmImageButton;
    private ImageButton plusImageButton;
    private ImageButton minusImageButton;
    /**
     * Set by a long press and cleared on release, on cancel, or by the loop itself at the limit;
     * the background loop reads it on every pass.
     */
    private volatile boolean isAutoAdd;// 是否执行长按加的效果
    private volatile boolean isAutoMinus;// 是否执行长按减的效果
    /**
     * Current temperature, written from the UI thread by taps and from the long-press threads, and
     * read back when confirming.
     */
    private volatile double defaultTemp;
    private CustomTextView startTempCustomTextView;// 开始温度
    private CustomTextView endTempCustomTextView;// 结束温度
    private CustomTextView defaultStartTempCustomTextView;// 默认开始温度
    private CustomTextView defaultEndTempCustomTextView;// 默认结束温度
    private String celsius = "℃";
    private boolean isCelsius = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.override);
        Crashlytics.log("enter OverrideActivity");
        Crashlytics.setString("now screen", "OverrideActivity");
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("OverrideActivity"));
        // Defaults to Celsius when the caller passes no isCelsius extra.
        isCelsius = getIntent().getBooleanExtra("isCelsius",true);
        if (!isCelsius) {
            celsius = "℉";
            MAX_TEMP = 95;
            MIN_TEMP = 40;
            TEMP_ADD = 1;
        } else {
            celsius = "℃";
            MAX_TEMP = 35;
            MIN_TEMP = 5;
            TEMP_ADD = 0.5;
        }
        findViewsById();
        setOnListener();
        setDefaultTemp();
    }

    // 取得预设的默认温度
    // ex.18.5->18=startTemp 5=endTemp
    private void setDefaultTemp() {
        String defaultStartTemp = getIntent().getStringExtra("startTemp");
        String defaultEndTemp = getIntent().getStringExtra("endTemp");
        // Both extras must be digit strings that form a valid number; e.g. "18" and "5" give
        // "18.5" and 18.5.
        defaultTemp = Double.valueOf(defaultStartTemp + "." + defaultEndTemp);
        // Splitting the double's own string form normalises the value: 18.5 gives ["18","5"], and
        // a whole value such as 72 prints as 72.0 and gives ["72","0"], so index 1 exists.
        String[] tempArray = ("" + defaultTemp).split("\\.");
        String start = tempArray[0];
        String end;
        // Celsius shows the fraction, e.g. ".5℃"; Fahrenheit steps by whole degrees, so only the
        // unit is shown.
        if (isCelsius) {
            end = "." + tempArray[1] + celsius;
        } else {
            end = celsius;
        }
        startTempCustomTextView.setText(start);
        endTempCustomTextView.setText(end);
        // The default views keep the starting value for reference; showTemp later updates only the
        // two live views.
        defaultStartTempCustomTextView.setText(start);
        defaultEndTempCustomTextView.setText(end);
    }

    private void findViewsById() {
        cancelImageButton = (ImageButton) findViewById(R.id.cancel_image_button);
        confirmImageButton = (ImageButton) findViewById(R.id.confirm_image_button);
        plusImageButton = (ImageButton) findViewById(R.id.plus_image_button);
        minusImageButton = (ImageButton) findViewById(R.id.minus_image_button);
        startTempCustomTextView = (CustomTextView) findViewById(R.id.start_temperature_text_view);
        endTempCustomTextView = (CustomTextView) findViewById(R.id.end_temperature_text_view);
        defaultStartTempCustomTextView = (CustomTextView) findViewById(R.id.default_start_temperature_text_view);
        defaultEndTempCustomTextView = (CustomTextView) findViewById(R.id.default_end_temperature_text_view);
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

                // Re-derives the whole and fractional parts from defaultTemp; e.g. 19.0 gives
                // getTempCommand(19, 0) and 18.5 gives getTempCommand(18, 5).
                String[] tempArray = ("" + defaultTemp).split("\\.");
                String command = getTempCommand(Integer.parseInt(tempArray[0]),Integer.parseInt(tempArray[1]));
                Intent it = new Intent();
                // The command string is parsed as base 16, so the caller receives the joined hex
                // digits as a single int.
                it.putExtra(Constants.MAIN_RESULTS_DATA_KEY, Integer.parseInt(command,16));
                OverrideActivity.this.setResult(Activity.RESULT_OK, it);
                finish();

            }
        });
        plusImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks before stepping, so from 34.5 one tap reaches 35 and further taps do
                // nothing; 0.5 and 1 are exact in binary, so the sum stays exact when the start
                // ends in .0 or .5.
                if (defaultTemp < MAX_TEMP) {
                    defaultTemp = defaultTemp + TEMP_ADD;
                    showTemp();
                }
            }
        });
        plusImageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Ends a long-press run when the finger lifts or the gesture is cancelled;
                // returning false lets the button still handle its click and long-click.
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
                // The flag is set before the thread starts so the loop's first check passes;
                // returning true consumes the long press, so no extra tap step is added on
                // release.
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

    // 长按后温度递增
    private void autoAdd() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs until release clears the flag or the limit is reached; each pass adds one
                // step, then asks handler to redraw, since views may only be changed on the UI
                // thread.
                while (isAutoAdd) {
                    if (!(defaultTemp >= MAX_TEMP)) {
                        defaultTemp = defaultTemp + TEMP_ADD;
                        handler.sendEmptyMessage(0);
                        try {
                            Thread.sleep(ADD_SLEEP_TIME);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Once at or above MAX_TEMP the loop clears its flag and exits.
                        isAutoAdd = false;
                        break;
                    }
                }

            }
        }).start();
    }

    // 将温度整数部分与小数部分转为十六进制指令
    private static String getTempCommand(int startTemp, int endTemp) {
        // Each part is converted to hex by Util; any result whose length isn't 2 is passed through
        // Util.getFormat2String, and the parts are joined with the whole number first.
        String hexStartTemp = Util.decimal2hex(startTemp);
        String hexEndTemp = Util.decimal2hex(endTemp);
        if (hexStartTemp.length() != 2) {
            hexStartTemp = Util.getFormat2String(hexStartTemp);
        }
        if (hexEndTemp.length() != 2) {
            hexEndTemp = Util.getFormat2String(hexEndTemp);
        }
        return hexStartTemp + hexEndTemp;
    }

    // 长按后温度递减
    private void autoMinus() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Mirrors autoAdd, using isAutoMinus and stopping at or below MIN_TEMP.
                while (isAutoMinus) {
                    if (!(defaultTemp <= MIN_TEMP)) {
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

    /**
     * Created during construction on the UI thread, so handleMessage runs there and can update
     * views; the message contents are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showTemp();
        }
    };

    private void showTemp() {
        // Same split as setDefaultTemp, applied only to the live views.
        String[] tempArray = ("" + defaultTemp).split("\\.");
        startTempCustomTextView.setText(tempArray[0]);
        if (isCelsius) {
            endTempCustomTextView.setText("." + tempArray[1] + celsius);
        } else {
            endTempCustomTextView.setText(celsius);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result, so the caller sees RESULT_CANCELED; the cancel button
        // routes here as well.
        finish();
    }

}
