/*
 * Lets the user pick a day within the next year and an hour, then starts VacationActivity with the
 * chosen Calendar and the start and end strings it was given. onCreate reads the intent extras,
 * binds the views, attaches listeners, limits the date picker and fills the pickers from the
 * current time. The hour comes from a NumberPicker and an AM/PM label, which the listeners keep in
 * step as the picker wraps. The TimePicker's minute is held at zero. Confirm and back both start
 * VacationActivity and finish this one; back sends dateType 4 and no date.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.view.CustomTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerActivity extends Activity {

    private static final String FLAG_12H_AM = "AM";// hard code 12 hour flag
    private static final String FLAG_12H_PM = "PM";// hard code 12 hour flag
    // time_picker
    private TimePicker timePicker;
    // date_picker
    private DatePicker datePicker;
    // number_picker
    private NumberPicker numberPicker;
    // 12 hour flag
    private CustomTextView text12hFlag;
    private ImageButton cancelImageButton;
    private ImageButton confirmImageButton;
    /**
     * Set while the time listener changes the TimePicker itself, so the callbacks those changes
     * trigger are let through and not corrected again.
     */
    private boolean mIgnoreEvent = false;
    private String TAG = "DatePickerActivity";
    /**
     * The dateType extra from the launching intent, defaulting to 0; confirm passes it back
     * unchanged.
     */
    private int type;
    /**
     * Not read here; both strings are passed back to VacationActivity on confirm and on back.
     */
    private String startDateText, endDateText;           // 开始、结束时间
    private SimpleDateFormat simpleDateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.date_picker);
        Log.d(TAG,"date_picker");

        Crashlytics.log("enter DatePickerActivity");
        Crashlytics.setString("now screen","DatePickerActivity");
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("DatePickerActivity"));
        type = getIntent().getIntExtra("dateType",0);
        startDateText = getIntent().getStringExtra("startDateValue");
        endDateText = getIntent().getStringExtra("endDateValue");

        // Must run before setOnListener and before the picker setup below, because both use the
        // view fields it assigns.
        findViewsById();
        setOnListener();

        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");        // 设置日历起始时期和终止日期
        // Formatting today and parsing it back gives midnight today, so today is the earliest day
        // that can be picked.
        String firstDate = simpleDateFormat.format(new Date().getTime());
        int yearTemp = Integer.parseInt(firstDate.split("-")[0]);
        int monthTemp = Integer.parseInt(firstDate.split("-")[1]);
        int dayTemp = Integer.parseInt(firstDate.split("-")[2]);
        try {
            datePicker.setMinDate(simpleDateFormat.parse(firstDate).getTime());
            // The upper bound is the same month and day one year later. The rebuilt string has no
            // zero padding, but it still parses because the pattern's fields are split by dashes.
            datePicker.setMaxDate(simpleDateFormat.parse((yearTemp + 1) + "-" + monthTemp + "-" + dayTemp).getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(0);
        // Calendar.HOUR runs from 0 to 11 and AM_PM is 1 after noon. At 15:00 this gives 3 and PM;
        // at noon it gives 0 and PM.
        int temp_12h = calendar.get(Calendar.HOUR);
        int type_12h = calendar.get(Calendar.AM_PM);
        numberPicker.setValue(temp_12h);
        if(type_12h == 1) {
            text12hFlag.setText(FLAG_12H_PM);
        }else{
            text12hFlag.setText(FLAG_12H_AM);
        }

        setPickerMode();

        // Stops the keyboard from editing the picker's inner fields, so values change only by
        // stepping.
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        ((ViewGroup) timePicker.getChildAt(0)).getChildAt(2);

        // keep the minute at zero: stepping past it moves to the next hour instead
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Log.d(TAG,"getcurrent Hour:" + hourOfDay + "min:" + minute);
                if (!mIgnoreEvent) {
                    // A minute of 1 can only come from stepping up from the held 0. The minute
                    // goes back to 0 and the hour moves on, so 9:00 stepped up becomes 10:00.
                    if(1 == minute) {
                        mIgnoreEvent = true;
                        view.setCurrentMinute(0);
                        view.setCurrentHour(hourOfDay + 1);
                        mIgnoreEvent = false;
                    } else if(59 == minute) {
                        mIgnoreEvent = true;
                        view.setCurrentMinute(0);
                        mIgnoreEvent = false;
                    }
                }
            }
        });
    }

    /**
     * set date Picker mode
     */
    private void setPickerMode() {
        datePicker.setCalendarViewShown(false);
    }

    /**
     * find views
     */
    private void findViewsById() {
        // find text_12h_flag
        text12hFlag = (CustomTextView) findViewById(R.id.text_12h_flag);
        // find date_picker
        datePicker = (DatePicker) findViewById(R.id.date_picker);
        // find time_picker
        timePicker = (TimePicker) findViewById(R.id.time_picker);
        // find number_picker
        numberPicker = (NumberPicker) findViewById(R.id.number_picker);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setMaxValue(23);
        numberPicker.setMinValue(0);

        // find cancel_image_button
        cancelImageButton = (ImageButton) findViewById(R.id.cancel_image_button);
        // find confirm_image_button
        confirmImageButton = (ImageButton) findViewById(R.id.confirm_image_button);
    }

    /**
     * set listeners
     */
    private void setOnListener() {
        // cancel on click listener
        cancelImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes through the same path as the back key.
                onBackPressed();
            }
        });
        // confirm on click listener
        confirmImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear focus
                datePicker.clearFocus();
                timePicker.clearFocus();
                numberPicker.clearFocus();
                // result
                Calendar calendar = Calendar.getInstance();
                // DatePicker months start at 0, like Calendar.MONTH, so no offset is needed.
                calendar.set(Calendar.YEAR, datePicker.getYear());
                calendar.set(Calendar.MONTH, datePicker.getMonth());
                calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                // Turns the label and value into a 24-hour hour: 3 PM gives 15, 12 PM stays 12, 12
                // AM gives 0 and 7 AM stays 7.
                int hour12h = numberPicker.getValue();
                if (text12hFlag.getText().toString().equals(FLAG_12H_PM)) {
                    hour12h = hour12h < 12 ? hour12h + 12 : hour12h;
                } else {
                    hour12h = hour12h == 12 ? 0 : hour12h;
                }
                // mix date
                calendar.set(Calendar.HOUR_OF_DAY, hour12h);
                // The minute and second are forced to 0, to match the whole-hour choice the
                // pickers allow.
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                // The result is sent by starting a new VacationActivity, not by setResult. The
                // Calendar travels as a Serializable extra.
                Intent intent = new Intent(DatePickerActivity.this,VacationActivity.class);
                intent.putExtra("date",calendar);
                intent.putExtra("dateType",type);
                intent.putExtra("startDateValue",startDateText);
                intent.putExtra("endDateValue",endDateText);
                startActivity(intent);
                finish();
            }
        });
        // set number on value changed listener
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The picker's range is 0 to 23, but the shown value is kept between 1 and 12.
                // Stepping up to 13 resets it to 1 and keeps the label. Stepping down to 0 jumps
                // to 12. Reaching 12 on the way up flips PM to AM, so 11 PM becomes 12 AM. Falling
                // to 11 from 12 flips back, so 12 AM becomes 11 PM.
                if (text12hFlag.getText().toString().equals(FLAG_12H_PM)) {
                    if (newVal > oldVal) {
                        if (newVal > 12) {
                            picker.setValue(newVal - 12);
                            text12hFlag.setText(FLAG_12H_PM);
                        } else {
                            if (newVal == 12) {
                                text12hFlag.setText(FLAG_12H_AM);
                            } else {
                                text12hFlag.setText(FLAG_12H_PM);
                            }
                        }
                    } else {
                        if (newVal == 0) {
                            picker.setValue(12);
                        } else {
                            if (newVal == 11) {
                                text12hFlag.setText(FLAG_12H_AM);
                            } else {
                                text12hFlag.setText(FLAG_12H_PM);
                            }
                        }
                    }
                } else {
                    // Same rules as the PM branch, with AM and PM swapped: 11 AM up becomes 12 PM,
                    // and 12 PM down becomes 11 AM.
                    if (newVal > oldVal) {
                        if (newVal > 12) {
                            picker.setValue(newVal - 12);
                            text12hFlag.setText(FLAG_12H_AM);
                        } else {
                            if (newVal == 12) {
                                text12hFlag.setText(FLAG_12H_PM);
                            } else {
                                text12hFlag.setText(FLAG_12H_AM);
                            }
                        }
                    } else {
                        if (newVal == 0) {
                            picker.setValue(12);
                        } else {
                            if (newVal == 11) {
                                text12hFlag.setText(FLAG_12H_PM);
                            } else {
                                text12hFlag.setText(FLAG_12H_AM);
                            }
                        }
                    }
                }
            }
        });
        // text 12h flag on Click
        text12hFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label only toggles AM/PM; the number shown stays the same.
                if (text12hFlag.getText().toString().equals(FLAG_12H_AM)) {
                    text12hFlag.setText(FLAG_12H_PM);
                } else {
                    text12hFlag.setText(FLAG_12H_AM);
                }
            }
        });
    }

    /**
     * Does not call super. It replaces this screen with VacationActivity and sends the fixed
     * dateType 4 in place of the type it received.
     */
    @Override
    public void onBackPressed() {
        // cancel the date picker
        Intent intent = new Intent(this, VacationActivity.class);
        intent.putExtra("dateType",4);
        intent.putExtra("startDateValue",startDateText);
        intent.putExtra("endDateValue",endDateText);
        startActivity(intent);
        finish();
    }
}
