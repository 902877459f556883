/*
 * Runs the settings screen for a daily program of four periods, each with a start time and a
 * temperature, for device type DEV_TYPE_C. The editing state is shared with
 * ProgramSettingActivity: programMap holds one Period array per day, dateIndex picks the day and
 * periodIndex picks the period from 1 to 4. Tapping a period image selects that period, and the
 * overridden hooks redraw the period images, the per-period text and the time slider from
 * programMap. The slider covers only the gap between the neighbouring periods, so a period cannot
 * pass the one before or after it. Views and listeners are set up only when the application's
 * device2 is non-null.
 */
package com.norsatra.frontier.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.view.CustomTextView;

import java.util.Calendar;

import tw.rendalia.norsatra.ProgramHelper;

/**
 * Fills in the four-period layout for ProgramSettingActivity; fields it uses but does not declare,
 * such as timeSeekBar, periodIndex, programMap and mProgress, are inherited.
 */
public class Program4SettingActivity extends ProgramSettingActivity {

    private static final String TAG = "Program4SettingActivity";

    /**
     * Three text views per period: start temperature, end temperature and start time.
     * reloadTempTimeView and showTime put them in arrays where index i belongs to period i + 1.
     */
    private CustomTextView period1StartTemp, period1EndTemp, period1Time,
            period2StartTemp, period2EndTemp, period2Time,
            period3StartTemp, period3EndTemp, period3Time,
            period4StartTemp, period4EndTemp, period4Time;

    /**
     * shouldSetTypeConfirmAppear compares the current deviceType against this same constant.
     */
    @Override
    int getSettingType() {
        return DEV_TYPE_C;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.displayStatusBar(getWindow());
        // The layout must be set before findViewsById runs, because findViewById searches this
        // content view.
        setContentView(R.layout.program_4_setting);
        Crashlytics.log("enter Program4SettingActivity");
        Crashlytics.setString("now screen", "Program4SettingActivity");
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Program4SettingActivity"));
        myApplication = ((MyApplication) getApplication());
        // With device2 null, no views are bound and no listeners are attached. setOnListener reads
        // the period image fields, so it has to come after findViewsById.
        if (myApplication.device2 != null) {
            findViewsById();
            setOnListener();
        }
    }

    // 所有命名為timeSeekBar的都是時間滾軸, 所有命名為tempSeekBar的都是溫度滾軸
    public void setTimeSeekBar(@Nullable ProgramHelper.Period[] program) {
        // A null program only leaves a Crashlytics note, and the slider keeps its earlier max and
        // progress.
        if (program == null) {
            Crashlytics.log("warning, setTimeSeekBar: program = null");
        } else {
            // For periods 2 to 4, nowMinute is the selected period's start in minutes after the
            // slider's opening edge. For period 1 it is minutes after midnight. A periodIndex
            // outside 1 to 4 leaves all three values at 0, which gives max 0 and progress 0.
            long timeInMillisStart = 0, timeInMillisEnd = 0, nowMinute = 0;

            // 時間滾軸每一格為十分鐘, 範圍為前後時段之間 (各留十分鐘間隔)
            if (periodIndex == 1) {
                // Period 1 runs from the fixed START_HOUR and START_MINUTE to ten minutes before
                // period 2.
                timeInMillisStart = getTimeInMillis(ProgramSettingActivity.START_HOUR, ProgramSettingActivity.START_MINUTE);
                timeInMillisEnd = getTimeInMillis(program[1].getHour(), program[1].getMinute() - 10);
                nowMinute = getNowMinute(program[0].getHour(), program[0].getMinute(), 0);
            } else if (periodIndex == 2) {
                // lastMinute is the slider's opening edge as minutes of the day. For example,
                // period 1 at 06:00 gives 360 + 10 = 370.
                timeInMillisStart = getTimeInMillis(program[0].getHour(), program[0].getMinute() + 10);
                timeInMillisEnd = getTimeInMillis(program[2].getHour(), program[2].getMinute() - 10);
                int lastMinute = program[0].getHour() * 60 + program[0].getMinute() + 10;
                nowMinute = getNowMinute(program[1].getHour(), program[1].getMinute(), lastMinute);
            } else if (periodIndex == 3) {
                timeInMillisStart = getTimeInMillis(program[1].getHour(), program[1].getMinute() + 10);
                timeInMillisEnd = getTimeInMillis(program[3].getHour(), program[3].getMinute() - 10);
                int lastMinute = program[1].getHour() * 60 + program[1].getMinute() + 10;
                nowMinute = getNowMinute(program[2].getHour(), program[2].getMinute(), lastMinute);
            } else if (periodIndex == 4) {
                // The last period opens ten minutes after period 3 and closes at the fixed
                // END_HOUR and END_MINUTE.
                timeInMillisStart = getTimeInMillis(program[2].getHour(),
                        program[2].getMinute() + 10);
                timeInMillisEnd = getTimeInMillis(ProgramSettingActivity.END_HOUR,
                        ProgramSettingActivity.END_MINUTE);
                int lastMinute = program[2].getHour() * 60 + program[2].getMinute() + 10;
                nowMinute = getNowMinute(program[3].getHour(), program[3].getMinute(),
                        lastMinute);
            }

            // The window length is counted in whole ten-minute steps, with the remainder dropped.
            // Example for period 2, with period 1 at 06:00 and period 3 at 12:00: the window runs
            // from 06:10 to 11:50, which is 340 minutes, so max is 34. If period 2 starts at
            // 08:30, nowMinute is 510 - 370 = 140 and progress is 14.
            final int timeSeekBarMax = (int) ((timeInMillisEnd - timeInMillisStart) / (1000 * 60) / 10);
            final int timeSeekBarProgress = (int) (nowMinute / 10);

            timeSeekBar.setMax(timeSeekBarMax);
            timeSeekBar.setProgress(timeSeekBarProgress);

        }
    }

    /**
     * Gives the minute of the day minus lastMinute. For example, 08:30 with lastMinute 370 gives
     * 140.
     */
    public int getNowMinute(int programHour, int programMinute, int lastMinute) {
        return programHour * 60 + programMinute - lastMinute;
    }
    /**
     * Returns today's date at the given time with seconds set to zero. The default lenient
     * Calendar carries out-of-range minutes into the hour, so minute -10 at hour 12 becomes 11:50.
     */
    public long getTimeInMillis(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }


    /**
     * Binds the inherited fields (four period images, weekday labels, both seekbars, four buttons)
     * and this class's twelve period text views from program_4_setting.
     */
    private void findViewsById() {
        period1ImageView = (ImageView) findViewById(R.id.period_1_image_view);
        period2ImageView = (ImageView) findViewById(R.id.period_2_image_view);
        period3ImageView = (ImageView) findViewById(R.id.period_3_image_view);
        period4ImageView = (ImageView) findViewById(R.id.period_4_image_view);
        mondayCustomTextView = (CustomTextView) findViewById(R.id.monday_text_view);
        tuesdayCustomTextView = (CustomTextView) findViewById(R.id.tuesday_text_view);
        wednesdayCustomTextView = (CustomTextView) findViewById(R.id.wednesday_text_view);
        thursdayCustomTextView = (CustomTextView) findViewById(R.id.thursday_text_view);
        fridayCustomTextView = (CustomTextView) findViewById(R.id.friday_text_view);
        saturdayCustomTextView = (CustomTextView) findViewById(R.id.saturday_text_view);
        sundayCustomTextView = (CustomTextView) findViewById(R.id.sunday_text_view);
        period1StartTemp = (CustomTextView) findViewById(R.id.period_1_start_temperature_text_view);
        period1EndTemp = (CustomTextView) findViewById(R.id.period_1_end_temperature_text_view);
        period1Time = (CustomTextView) findViewById(R.id.period_1_time_text_view);
        period2StartTemp = (CustomTextView) findViewById(R.id.period_2_start_temperature_text_view);
        period2EndTemp = (CustomTextView) findViewById(R.id.period_2_end_temperature_text_view);
        period2Time = (CustomTextView) findViewById(R.id.period_2_time_text_view);
        period3StartTemp = (CustomTextView) findViewById(R.id.period_3_start_temperature_text_view);
        period3EndTemp = (CustomTextView) findViewById(R.id.period_3_end_temperature_text_view);
        period3Time = (CustomTextView) findViewById(R.id.period_3_time_text_view);
        period4StartTemp = (CustomTextView) findViewById(R.id.period_4_start_temperature_text_view);
        period4EndTemp = (CustomTextView) findViewById(R.id.period_4_end_temperature_text_view);
        period4Time = (CustomTextView) findViewById(R.id.period_4_time_text_view);
        timeSeekBar = (SeekBar) findViewById(R.id.time_seekbar);
        tempSeekBar = (SeekBar) findViewById(R.id.temp_seekbar);
        backImageButton = (ImageButton) findViewById(R.id.back_image_button);
        copyImageButton = (ImageButton) findViewById(R.id.copy_image_button);
        cancelImageButton = (ImageButton) findViewById(R.id.cancel_image_button);
        confirmImageButton = (ImageButton) findViewById(R.id.confirm_image_button);
    }

    /**
     * The base listeners are attached first. Each period image then gets its 1-based number,
     * matching the values periodIndex takes.
     */
    @Override
    protected void setOnListener() {
        super.setOnListener();
        period1ImageView.setOnClickListener(new PeriodImageOnClickListener(1));
        period2ImageView.setOnClickListener(new PeriodImageOnClickListener(2));
        period3ImageView.setOnClickListener(new PeriodImageOnClickListener(3));
        period4ImageView.setOnClickListener(new PeriodImageOnClickListener(4));
    }

    /**
     * Stores the period number given at construction and passes it to setSelectedPeriodIndex on
     * every click.
     */
    private class PeriodImageOnClickListener implements View.OnClickListener {

        private int index;

        private PeriodImageOnClickListener(int in) {
            index = in;
        }

        @Override
        public void onClick(View view) {
            setSelectedPeriodIndex(index);
        }
    }

    /**
     * The selected image gets the plain drawable and every other image gets the _press variant.
     */
    @Override
    void reloadPeriodView() {

        ImageView[] views = {period1ImageView, period2ImageView, period3ImageView, period4ImageView};
        // Slots 3 and 4 use the period_5 and period_6 drawables. Positions must line up with the
        // views array.
        int[] BRsPress = {
                R.drawable.period_1_typea_press, R.drawable.period_2_typea_press,
                R.drawable.period_5_typea_press, R.drawable.period_6_typea_press
        };
        int[] BRs = {
                R.drawable.period_1_typea, R.drawable.period_2_typea,
                R.drawable.period_5_typea, R.drawable.period_6_typea
        };
        ImageView view;
        for (int i = 0; i < 4; i++) {
            view = views[i];
            if (periodIndex == i + 1) {
                view.setBackgroundResource(BRs[i]);
            } else {
                view.setBackgroundResource(BRsPress[i]);
            }
        }
    }

    @Override
    void reloadTempTimeView() {
        CustomTextView[] startTempViews = {period1StartTemp, period2StartTemp, period3StartTemp,
                period4StartTemp};
        CustomTextView[] endTempViews = {period1EndTemp, period2EndTemp, period3EndTemp,
                period4EndTemp};
        CustomTextView[] timeViews = {period1Time, period2Time, period3Time, period4Time};
        // program is indexed only when showNA is false, so at that point it must hold at least
        // four periods.
        ProgramHelper.Period[] program = programMap.get(dateIndex);
        for (int i = 0; i < startTempViews.length; i++) {
            if (showNA) {
                startTempViews[i].setText("N/A");
                // In N/A mode the end-temperature view shows a dot followed by the celsius value.
                endTempViews[i].setText(String.format(".%s", celsius));
                timeViews[i].setText("N/A");
            } else {
                showText(startTempViews[i], endTempViews[i], timeViews[i], program[i].getTempInt(),
                        program[i].getTempDec(), program[i].getTime());
            }
        }
    }

    /**
     * Updates the time text of the selected period only. Period 1 counts the offset from midnight,
     * and later periods count from ten minutes after the previous period's start.
     */
    @Override
    void showTime(int minute) {
        CustomTextView[] timeViews = {period1Time, period2Time, period3Time, period4Time};
        int sumMinute;
        if (periodIndex == 1) {
            sumMinute = minute;
        } else {
            // periodIndex - 2 is the previous period in the 0-based array. For example, a previous
            // period at 06:00 with minute 140 gives 360 + 10 + 140 = 510.
            ProgramHelper.Period last = programMap.get(dateIndex)[periodIndex - 2];
            sumMinute = last.getHour() * 60 + last.getMinute() + 10 + minute;
        }
        // The hour and minute are read back from the calendar, passed through
        // Util.getFormat2String, joined with a colon and converted by Util.get12hTimeFrom24h.
        Calendar calendar = getCalendar(0, sumMinute);

        String hour = Util.getFormat2String(calendar.get(Calendar.HOUR_OF_DAY));
        String minute1 = Util.getFormat2String(calendar.get(Calendar.MINUTE));
        timeViews[periodIndex - 1].setText(Util.get12hTimeFrom24h(hour + ":" + minute1));

    }

    /**
     * Reads the selected day's periods for this device through ProgramHelper's TH_1252C reader.
     */
    @Override
    protected ProgramHelper.Period[] getPeriodList() {
        Log.d(TAG, "TH_1252C");
        return ProgramHelper.Companion.readTH_1252C_PROG(device, dateIndex);
    }

    @Override
    void refreshTimeSlider() {
        setTimeSeekBar(programMap.get(dateIndex));
    }

    /**
     * Returns true only while confirm has not been clicked and deviceType is not DEV_TYPE_C.
     */
    @Override
    boolean shouldSetTypeConfirmAppear() {
        return !hasConfirmDidClicked && deviceType != DEV_TYPE_C;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses a progress dialog that is still showing, so it does not stay up over the
        // paused screen. The null check covers a pause before mProgress was created.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

}
