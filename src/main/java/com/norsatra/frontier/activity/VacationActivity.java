/*
 * Lets the user pick a vacation start hour, end hour and mode, then writes them to the current
 * device as one hex command. onCreate fills the two date labels from intent extras or from the
 * current hour. The date buttons pass both labels to DatePickerActivity and close this screen. On
 * confirm, the labels are parsed back to Dates and turned into whole hours counted from the start
 * of the current hour. Those hours are packed with a two-character mode prefix into sendValue. A
 * Handler then runs two property writes in order, with the shared field aylaCallParams naming the
 * current step, and the screen closes.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.norsatra.frontier.util.NorsaTraDevice;
import com.norsatra.frontier.view.CustomTextView;
import com.norsatra.frontier.view.SafeProgressDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VacationActivity extends Activity {
    private String TAG = "VacationActivity";
    private ImageButton cancelImageButton, confirmImageButton, startDateImageButton, endDateImageButton;
    private CustomTextView startDateTextView, endDateTextView;
    /**
     * Created only on confirm, so it stays null until then; onPause and the step-two callbacks
     * check for null before dismissing it.
     */
    private SafeProgressDialog mProgress;
    private String sendValue;
    private Calendar calendar;
    private int type;
    private RadioButton antifreezeRadioButton, powerRadioButton;
    private MyApplication myApplication;
    private Message msg = new Message();
    /**
     * Names the pending property step. updatedevice_getproperties runs a branch only when this
     * field matches the name passed in, so it must be set before the Handler message is sent.
     */
    private String aylaCallParams = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.vacation);
        Crashlytics.log("enter VacationActivity");

        Crashlytics.setString("now screen", "VacationActivity");
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("VacationActivity"));
        myApplication = (MyApplication) getApplication();
        // Without device2, no views are bound and no listeners are set, so the layout shows but
        // its buttons do nothing.
        if (myApplication.device2 != null) {
            findViewsById();
            setOnListener();
            // A missing extra gives 3, the fresh-open case that fills both labels with the current
            // hour.
            type = getIntent().getIntExtra("dateType", 3);
            String startDateText = getIntent().getStringExtra("startDateValue");
            String endDateText = getIntent().getStringExtra("endDateValue");
            // Calendar picked on the date screen; it must be present for the start and end cases
            // because getStringDateBy12h reads it, and type 3 replaces it below.
            calendar = (Calendar) getIntent().getSerializableExtra("date");

            // Labels passed through from the date screen are restored first, so the branch below
            // overwrites only the one label that type selects.
            if (startDateText != null) {
                startDateTextView.setText(startDateText);
            }
            if (endDateText != null) {
                endDateTextView.setText(endDateText);
            }
            if (type == Constants.INTENT_DATE_TYPE_START) {
                startDateTextView.setText(getStringDateBy12h());
            } else if (type == Constants.INTENT_DATE_TYPE_END) {
                endDateTextView.setText(getStringDateBy12h());
            } else if (type == 3) {
                calendar = Calendar.getInstance();
                String date = getStringDateBy12h();
                startDateTextView.setText(date);
                endDateTextView.setText(date);
            }
        }
    }

    /**
     * Builds day/month/year hour:00 with the minutes dropped, the order getDate expects; the 5th
     * of March at 14:37 gives 5/3/<year> 14:00.
     */
    private String getStringDate(Calendar calendar) {
        return calendar.get(Calendar.DAY_OF_MONTH)
                + "/" + (calendar.get(Calendar.MONTH) + 1) + "/"
                + calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":00";
    }

    private String getStringDate() {
        return calendar.get(Calendar.DAY_OF_MONTH)
                + "/" + (calendar.get(Calendar.MONTH) + 1) + "/"
                + calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":00";
    }

    /**
     * The display form puts the month first, unlike getStringDate; MONTH is zero-based, hence the
     * +1, and the hour reaches Util.get12hTimeFrom24h as a string such as 14:00.
     */
    private String getStringDateBy12h() {
        return (calendar.get(Calendar.MONTH) + 1) + "/"
                + calendar.get(Calendar.DAY_OF_MONTH)
                + "/" + calendar.get(Calendar.YEAR) + " " + Util.get12hTimeFrom24h((calendar.get(Calendar.HOUR_OF_DAY)) + ":00");
    }

    private void findViewsById() {
        cancelImageButton = (ImageButton) findViewById(R.id.cancel_image_button);
        confirmImageButton = (ImageButton) findViewById(R.id.confirm_image_button);
        startDateImageButton = (ImageButton) findViewById(R.id.start_date_image_button);
        endDateImageButton = (ImageButton) findViewById(R.id.end_date_image_button);

        startDateTextView = (CustomTextView) findViewById(R.id.start_date_text_view);
        endDateTextView = (CustomTextView) findViewById(R.id.end_date_text_view);
        antifreezeRadioButton = (RadioButton) findViewById(R.id.antifreeze_radio_button);
        powerRadioButton = (RadioButton) findViewById(R.id.power_radio_button);
    }

    private void setOnListener() {
        cancelImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        confirmImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The labels are in the month-first 12-hour form, so each goes through
                // Util.get24hDateFrom12h before getDate, which reads the date part as
                // day/month/year.
                Date startDate = getDate(Util.get24hDateFrom12h(startDateTextView.getText().toString()));
                Date endDate = getDate(Util.get24hDateFrom12h(endDateTextView.getText().toString()));
                long st = startDate.getTime();
                long ed = endDate.getTime();
                // Equal times are rejected as well, and both labels carry whole hours, so the end
                // must be at least one hour after the start.
                if (ed <= st) {
                    Toast.makeText(VacationActivity.this, "start date must before end time.", Toast.LENGTH_SHORT).show();
                } else if (ed > st) {
                    Calendar nowCalendar = Calendar.getInstance();
                    // The round trip through getStringDate and getDate drops the minutes, so the
                    // offsets below are measured from the start of the current hour; at 14:37, a
                    // 16:00 start is 2 hours away.
                    Date nowDate = getDate(getStringDate(nowCalendar));
                    long nt = nowDate.getTime();
                    boolean isFreeze = antifreezeRadioButton.isChecked();
                    boolean isPower = powerRadioButton.isChecked();
                    String systemStatus;
                    // Only power checked without antifreeze gives 00; antifreeze checked, or
                    // neither checked, gives 01.
                    if (!isFreeze && isPower) {
                        systemStatus = "00";
                    } else {
                        systemStatus = "01";
                    }

                    // Start and end are sent as hours from now, 4 hex digits with the two bytes
                    // swapped. A time already past is sent as now.
                    String startStr = Integer.toHexString(getHour(Math.max(st - nt, 0)));
                    // Left-pads the hex to four digits, so 30 hours becomes 1e and then 001e. A
                    // count above 65535 needs five digits, and the negative pad length then makes
                    // substring throw.
                    String startTimeCommand = ("0000".substring(0, 4 - startStr.length())) + startStr;
                    String endStr = Integer.toHexString(getHour(Math.max(ed - nt, 0)));
                    Log.d(TAG, "endStr:" + endStr + "edhour:" + getHour(Math.max(ed - nt, 0)) + " Math:" + Math.max(ed - nt, 0));
                    String endTimeCommand = ("0000".substring(0, 4 - endStr.length())) + endStr;
                    // Ten hex characters: mode, then start, then end. With power mode, start 30 h
                    // and end 300 h, 001e and 012c are swapped to 1e00 and 2c01, giving
                    // 001e002c01.
                    String command = systemStatus + getTimeCommand(startTimeCommand) + getTimeCommand(endTimeCommand);
                    Log.d(TAG, "stt:" + startTimeCommand + "edt:" + endTimeCommand + " command:" + command);
                    sendValue = command;
                    mProgress = new SafeProgressDialog(VacationActivity.this);
                    mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgress.setMessage(getResources().getText(R.string.load));
                    mProgress.setCancelable(false);
                    mProgress.show();
                    // Set before the message is sent so the Handler routes to the vacation-write
                    // step; the message carries device2 as obj.
                    aylaCallParams = Constants.DEVICE_PROPERTIES_KEY_SET_VACATION;
                    Message message = h_updatedevice_getproerties.obtainMessage(1, myApplication.device2);
                    h_updatedevice_getproerties.sendMessage(message);
                }
            }
        });
        startDateImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goDatePickerActivity(Constants.INTENT_DATE_TYPE_START);
            }
        });
        endDateImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goDatePickerActivity(Constants.INTENT_DATE_TYPE_END);
            }
        });
        // The two mode buttons clear each other on click, so clicking leaves at most one of them
        // checked.
        antifreezeRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                powerRadioButton.setChecked(false);
            }
        });
        powerRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                antifreezeRadioButton.setChecked(false);
            }
        });
    }

    /**
     * Swaps the two byte pairs of a four-character hex string, so 012c becomes 2c01; the input
     * needs at least four characters.
     */
    private String getTimeCommand(String time) {
        char[] timeCharArray = time.toCharArray();
        return String.valueOf(timeCharArray[2]) + String.valueOf(timeCharArray[3]) + String.valueOf(timeCharArray[0]) + String.valueOf(timeCharArray[1]);
    }

    /**
     * Truncates milliseconds to whole hours: 1 h 59 min gives 1, and anything under an hour gives
     * 0.
     */
    private int getHour(long time) {
        return (int) (time / 1000 / 60 / 60);
    }

    /**
     * Reads d/M/yyyy H:mm as day, month, year and hour, then rebuilds it as yyyy-M-d H:00 for the
     * parser, so the minutes are always zeroed. It returns null when parsing fails.
     */
    private Date getDate(String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String[] dateArray = date.split(" ");
        String dateString = dateArray[0].split("/")[2] + "-" + dateArray[0].split("/")[1] + "-" + dateArray[0].split("/")[0] + " " + dateArray[1].split(":")[0] + ":" + "00";
        Date date1 = null;
        try {
            date1 = simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date1;
    }

    /**
     * Sends both current labels under the extra names onCreate reads, then finishes this screen,
     * so the labels carry over only through these extras.
     */
    private void goDatePickerActivity(int type) {
        Log.d(TAG, "goDatePickerActivity: " + type);
        Intent intent = new Intent(this, DatePickerActivity.class);
        intent.putExtra("dateType", type);
        intent.putExtra("startDateValue", startDateTextView.getText());
        intent.putExtra("endDateValue", endDateTextView.getText());
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The message's what value is ignored; the step comes from aylaCallParams, and the device
     * comes from msg.obj.
     */
    private Handler h_updatedevice_getproerties = new Handler() {
        public void handleMessage(Message msg) {
            updatedevice_getproperties((NorsaTraDevice) msg.obj, aylaCallParams);
        }
    };

    private void updatedevice_getproperties(NorsaTraDevice appdevice, String propertyName) {
        // Step one writes sendValue to the vacation property. On success it moves aylaCallParams
        // to the device-info step and calls itself again with device2.
        if (propertyName.equals(Constants.DEVICE_PROPERTIES_KEY_SET_VACATION) && aylaCallParams.contains(propertyName)) {
            // If this first step fails, the dialog closes and a toast is shown.
            appdevice.setProperty(propertyName, sendValue, obj -> {
                aylaCallParams = Constants.DEVICE_PROPERTIES_KEY_REQ_DEVICE_INFO;
                updatedevice_getproperties(myApplication.device2, aylaCallParams);
            }, error -> {
                mProgress.dismiss();
                Toast.makeText(VacationActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            });

        } else if (propertyName.equals(Constants.DEVICE_PROPERTIES_KEY_REQ_DEVICE_INFO) && aylaCallParams.contains(propertyName)) {
            // Step two writes the constant value to the device-info request property and closes
            // the screen on both success and failure, showing the error only on failure.
            appdevice.setProperty(propertyName, Constants.DEVICE_PROPERTIES_VALUE_1, obj -> {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                finish();
            }, error -> {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                finish();
                Toast.makeText(VacationActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            });
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // mProgress is null until confirm is pressed, hence the check before dismissing.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }
}
