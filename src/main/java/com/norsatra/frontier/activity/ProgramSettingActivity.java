/*
 * Provides the shared logic for screens that edit a weekly program, where each day holds an array
 * of periods, each with a start time and a temperature. onCreate reads the intent extras and calls
 * fetchProgramData, which asks ProgramHelper to read the selected day from the device. On success,
 * showAndParseProgramData stores the subclass's getPeriodList result in programMap under
 * dateIndex, and refresh redraws the sliders and views. The seek bars change those Period objects
 * in place. Confirm sends them to the current day, or in copy mode to the chosen target days.
 * Subclasses bind the view fields, then call setOnListener, and supply the setting type, the
 * period array and the period, time and temperature views.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.crashlytics.android.Crashlytics;
import com.norsatra.frontier.Constants;
import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.util.NorsaTraDevice;
import com.norsatra.frontier.view.CustomTextView;
import com.norsatra.frontier.view.SafeProgressDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tw.rendalia.norsatra.ProgramHelper;

public abstract class ProgramSettingActivity extends Activity {
    final static String TAG = "ProgramSettingActivity";
    protected static final Integer HANDLER_UPDATE_TEXT = 0;
    protected static final Integer HANDLER_FINISH_COPY = 1;
    protected static final Integer START_HOUR = 0;
    protected static final Integer START_MINUTE = 0;
    protected static final Integer END_HOUR = 23;
    protected static final Integer END_MINUTE = 50;
    /**
     * Device type codes that match the intent extra "01" (A) and "03" (C), used both when reading
     * the extra and when passing it back on exit.
     */
    protected static final int DEV_TYPE_A =1;
    protected static final int DEV_TYPE_C =3;
    /**
     * Slider ranges: Celsius uses 60 half-degree steps from 5, so 5 to 35; Fahrenheit uses 55
     * one-degree steps from 40, so 40 to 95.
     */
    protected static final Integer CELSIUS_TEMP_SEEK_BAR_MAX = 60;
    protected static final Integer FAHRENHEIT_TEMP_SEEK_BAR_MAX = 55;
    /**
     * Unit suffix used by showText; onCreate switches it to Fahrenheit when the intent says so.
     */
    protected String celsius = "℃";
    protected boolean isCelsius = true;

    protected ImageButton backImageButton;
    protected SeekBar timeSeekBar;
    protected SeekBar tempSeekBar;
    protected CustomTextView mondayCustomTextView;
    protected CustomTextView tuesdayCustomTextView;
    protected CustomTextView wednesdayCustomTextView;
    protected CustomTextView thursdayCustomTextView;
    protected CustomTextView fridayCustomTextView;
    protected CustomTextView saturdayCustomTextView;
    protected CustomTextView sundayCustomTextView;
    protected ImageButton copyImageButton;
    protected ImageButton cancelImageButton;
    protected ImageButton confirmImageButton;
    protected ImageView period1ImageView;
    protected ImageView period2ImageView;
    protected ImageView period3ImageView;
    protected ImageView period4ImageView;
    protected ImageView period5ImageView;
    protected ImageView period6ImageView;
    /**
     * Both are 1-based: period N is at array index N-1, and reloadWeekDayView treats day 1 as the
     * Monday view through day 7 as Sunday.
     */
    protected Integer periodIndex = 1;
    protected Integer dateIndex = 1;
    protected boolean isTimeSeekFirst =false;
    protected boolean isTempSeekFirst = false;
    protected boolean isCopy = false;
    protected boolean isType4 = false;

    /**
     * Period arrays per day, keyed by dateIndex, filled after each successful fetch. The slider
     * listeners edit these objects directly and setProgram sends them.
     */
    protected SparseArray<ProgramHelper.Period[]> programMap = new SparseArray<>();
    /**
     * In copy mode, the target days to receive the source day copyDateIndex, which setCopying
     * captures from dateIndex.
     */
    protected List<Integer> copyListSelect = new ArrayList<>();
    protected Integer copyDateIndex;
    protected List<String> byteList;
    protected String setValue;
    protected String response;
    protected String temp;
    protected int weekValue;
    protected final int RESPONSELENGTH = 26;
    protected SafeProgressDialog mProgress;
    protected MyApplication myApplication;
    protected NorsaTraDevice device;

    protected String aylaCallParams ="";
    protected boolean isWrite = false;
    protected ProgramHelper.Period program;
    protected int  getProgramCount = 0;
    protected int getProgramCountList = 0;
    /**
     * Written only through setProgramChanged; setCopying reads it to decide whether confirm may be
     * hidden.
     */
    private boolean programChanged = false;
    /**
     * Set true when another day is picked and false once data loads or the temperature moves.
     */
    protected boolean showNA = false;
    /**
     * Once true, shouldSetTypeConfirmAppear stops forcing the confirm button visible.
     */
    protected boolean hasConfirmDidClicked = false;
    /**
     * Set after a successful write so onBackPressed reports this screen's setting type as the
     * device type.
     */
    protected boolean confirmSuccess = false;
    /**
     * Device type reported by the caller, compared against getSettingType to decide whether
     * confirm must stay visible.
     */
    protected int deviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApplication = (MyApplication) getApplication();
        // Without a device, the method returns before reading the extras or fetching, so nothing
        // is loaded.
        if(myApplication.device2 != null) {
            device = myApplication.device2;
        } else {
            return;
        }

        isType4 = getIntent().getBooleanExtra("isType", true);
        String dt  = getIntent().getStringExtra("deviceType");
        if (dt.equals("01")) {
            deviceType = DEV_TYPE_A;
        } else if (dt.equals("03")) {
            deviceType = DEV_TYPE_C;
        }

        isCelsius = getIntent().getBooleanExtra("isCelsius", true);
        if (!isCelsius) {
            celsius = "℉";
        }

        // The first fetch uses the initial dateIndex of 1.
        fetchProgramData();
    }

    @CallSuper
    protected void setOnListener() {
        mondayCustomTextView.setOnClickListener(new DateTextOnClickListener(Constants.MONDAY));
        tuesdayCustomTextView.setOnClickListener(new DateTextOnClickListener(Constants.TUESDAY));
        wednesdayCustomTextView.setOnClickListener(new DateTextOnClickListener(Constants.WEDNESDAY));
        thursdayCustomTextView.setOnClickListener(new DateTextOnClickListener(Constants.THURSDAY));
        fridayCustomTextView.setOnClickListener(new DateTextOnClickListener(Constants.FRIDAY));
        saturdayCustomTextView.setOnClickListener(new DateTextOnClickListener(Constants.SATURDAY));
        sundayCustomTextView.setOnClickListener(new DateTextOnClickListener(Constants.SUNDAY));

        timeSeekBar.setOnSeekBarChangeListener(new OnTimeSeekBarChangeListener());
        tempSeekBar.setMax(isCelsius ? CELSIUS_TEMP_SEEK_BAR_MAX : FAHRENHEIT_TEMP_SEEK_BAR_MAX);
        tempSeekBar.setOnSeekBarChangeListener(new OnTempSeekBarChangeListener());

        cancelImageButton.setOnClickListener(new OnCancelClicked());

        confirmImageButton.setOnClickListener(new OnConfirmClicked());

        copyImageButton.setOnClickListener(new OnCopyClicked());

        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Sends only the current day's periods, programMap.get(dateIndex), to every day in days. On
     * success it leaves copy mode, clears the targets and redraws. On error it shows an alert and
     * keeps the edits and the copy state.
     */
    void setProgram(@NotNull List<Integer> days) {
        showLoading("setting program");
        ProgramHelper.Companion.setTypeAProgramWith(this, device, getSettingType(), days, programMap.get(dateIndex), new ProgramHelper.Callback() {
            @Override
            public void invoke(@Nullable final Exception error) {
                dismissLoading();
                if (error != null) {
                    showAlertWithTitle("error", error.getLocalizedMessage());
                } else {
                    confirmSuccess = true;
                    setCopying(false);
                    copyListSelect.clear();
                    refresh();
                }
            }
        });
    }

    @CallSuper
    @Override
    public void onBackPressed() {
        // Opens the type A program screen instead of only finishing. After a successful write, the
        // reported type becomes this screen's setting type, and any value other than A is sent as
        // "03".
        Intent intent = new Intent(ProgramSettingActivity.this, ProgramTypeAActivity.class);
        if (confirmSuccess) {
            deviceType = getSettingType();
        }
        if (deviceType == DEV_TYPE_A) {
            intent.putExtra("deviceType", "01");
        } else {
            intent.putExtra("deviceType", "03");
        }
        intent.putExtra("isCelsius", isCelsius);
        startActivity(intent);
        ProgramSettingActivity.this.finish();
    }

    protected void setSelectedPeriodIndex(int selectedPeriodIndex) {
        // Redraws only when the period actually changes.
        if (selectedPeriodIndex != periodIndex) {
            periodIndex = selectedPeriodIndex;
            refresh();
        }
    }

    private void setSelectedDayIndex(int selectedDayIndex) {
        Log.d(TAG, "setSelectedDayIndex");
        // Redraws with the old day first; a new day is then fetched, and clicking the current day
        // does not reload it.
        refresh();
        if (selectedDayIndex != dateIndex) {
            dateIndex = selectedDayIndex;
            fetchProgramData();
        }
    }

    private void fetchProgramData() {
        // The dialog cannot be cancelled, so the screen stays blocked until the callback dismisses
        // it.
        showLoading("Loading...");
        ProgramHelper.Companion.reqProgramWithGetProgram(device, getSettingType(), dateIndex, new ProgramHelper.Callback() {
            @Override
            public void invoke(Exception err) {
                dismissLoading();
                if (err != null) {
                    showAlertWithTitle("Error", err.getLocalizedMessage());
                } else {
                    Log.d(TAG, "setSelectedDayIndex success");
                    // Success only means the request finished; the subclass's getPeriodList then
                    // supplies the parsed periods.
                    showAndParseProgramData();

                }
            }
        });
    }

    private void fetchDeviceInfo() {

    }

    abstract int getSettingType();

    protected void showAndParseProgramData() {
        Log.d(TAG, "showAndParseProgramData");
        ProgramHelper.Period[] periodsOfSelectedDay = getPeriodList();
        // On failure, programMap keeps whatever it held before for this day.
        if (periodsOfSelectedDay == null) {
            Log.d(TAG, "periodsOfSelectedDay == null");
            showAlertWithTitle("Error", "periodsOfSelectedDay == null");
            return;
        } else {
            // Clearing the changed flag hides cancel and confirm, because the freshly loaded data
            // has no pending edits.
            setProgramChanged(false);
            programMap.put(dateIndex, periodsOfSelectedDay);
            showNA = false;
            refresh();
        }
    }

    void refresh() {
        Log.d(TAG, "refresh start");
        refreshTimeSlider();
        refreshTempSlider();
        reloadPeriodView();
        reloadTempTimeView();
        reloadWeekDayView();

        // In copy mode, confirm is shown only once at least one target day is picked. The type
        // check below can still force it visible.
        if (isCopy) {
            if (copyListSelect.size() != 0) {
                confirmImageButton.setVisibility(View.VISIBLE);
            } else {
                confirmImageButton.setVisibility(View.INVISIBLE);
            }
        }
        if (shouldSetTypeConfirmAppear()) {
            confirmImageButton.setVisibility(View.VISIBLE);
        }
        Log.d(TAG, "refresh end");
    }

    abstract ProgramHelper.Period[] getPeriodList();

    void refreshTempSlider() {
        // The stored value is split into a whole part and tenths, so tempInt 21 and tempDec 5 give
        // 21.5 for the slider.
        ProgramHelper.Period[] day = programMap.get(dateIndex);
        if (day == null) {
            Crashlytics.log("day == null");
        } else {
            ProgramHelper.Period period = day[periodIndex -1];
            Log.d(TAG, "refreshTempSlider int: " + period.getTempInt());
            Double temp = period.getTempInt() + period.getTempDec()/10.0;
            setTempSeekBar(temp);
        }
    }

    void reloadWeekDayView() {
        CustomTextView[] views = new CustomTextView[]{
                mondayCustomTextView, tuesdayCustomTextView, wednesdayCustomTextView,
                thursdayCustomTextView, fridayCustomTextView, saturdayCustomTextView, sundayCustomTextView};
        for (int i=0; i < 7; i++) {
            CustomTextView view = views[i];
            // Copy mode has three states: the source day in the selected colours, the targets in
            // the copy colours and the rest plain.
            if (isCopy) {
                if (copyDateIndex == i +1) {
                    view.setBackgroundColor(getResources().getColor(R.color.program_selected_weekday_bg));
                    view.setTextColor(getResources().getColor(R.color.program_selected_weekday_text_color));
                } else if (copyListSelect.contains(i + 1)) {
                    view.setBackgroundResource(R.color.program_copy_weekday_bg);
                    view.setTextColor(getResources().getColor(R.color.program_copy_weekday_text_color));
                } else {
                    view.setBackgroundResource(R.drawable.center_light_bg);
                    view.setTextColor(getResources().getColor(R.color.program_unselected_weekday_text_color));
                }
            } else {
                if (dateIndex == i + 1) {
                    view.setBackgroundColor(getResources().getColor(R.color.program_selected_weekday_bg));
                    view.setTextColor(getResources().getColor(R.color.program_selected_weekday_text_color));
                } else {

                    view.setBackgroundResource(R.drawable.center_light_bg);
                    view.setTextColor(getResources().getColor(R.color.program_unselected_weekday_text_color));
                }
            }
        }
    }

    abstract void reloadTempTimeView();

    abstract void reloadPeriodView();

    abstract void refreshTimeSlider();

    /**
     * Returns today's date with the given hour and minute and the seconds set to zero.
     */
    public Calendar getCalendar(int h, int m) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, m);
        calendar.set(Calendar.SECOND,0);
        return calendar;
    }

    abstract void showTime(int time);

    class OnTimeSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        // each seek bar step is 10 minutes
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Each step is 10 minutes, so progress 9 gives 90 minutes.
            int time = progress * 60 / 6;
            showTime(time);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Touching the time bar shows cancel and confirm even if the value ends up unchanged.
            cancelImageButton.setVisibility(View.VISIBLE);
            confirmImageButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // For example, progress 15 gives 150 minutes, so h is 2 and m is 30.
            int time = 
                    seekBar.getProgress() * 60/6;
            int h = time/60;
            int m = time - h * 60;
            Log.d(TAG, "onStopTrackingTouch: " + time + " H:" + h + " M:" + m);

            // A day whose periods failed to load is left as it is. periodIndex is 1-based, so
            // period 1 is at array index 0.
            if (programMap.get(dateIndex) == null) {
                return;
            }
            ProgramHelper.Period now = programMap.get(dateIndex)[periodIndex-1];
            if (periodIndex == 1) {
                now.setHour(h);
                now.setMinute(m);
            } else {
                // later periods are offset from the end of the previous period
                ProgramHelper.Period last = programMap.get(dateIndex)[periodIndex -2];
                // Keeps at least a 10-minute gap: if the previous period starts at 06:30 and time
                // is 90, then 390+10+90=490, which gives 08:10.
                int total = last.getHour() * 60 + last.getMinute() + 10 + time;
                now.setHour(total / 60);
                now.setMinute(total - (total / 60) * 60);
            }
        }
    }

    class OnTempSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d(TAG, "onProgressChanged: " + progress);
            double value;
            // Celsius progress 33 gives 33/2.0+5=21.5, so tempInt is 21 and tempDec is 5.
            // Fahrenheit progress 30 gives 70, and tempDec stays 0.
            if (isCelsius) {
                value = progress / 2.0 + 5;
            } else {
                value = progress + 40;
            }
            int tempInt =  (int) value;
            int tempDec = 0;
            if (isCelsius) {
                if (value - tempInt >= 0.5) {
                    tempDec = 5;
               }
            }
            ProgramHelper.Period[] periods = programMap.get(dateIndex);
            // A day whose periods failed to load is left as it is.
            if (periods == null) {
                return;
            }
            ProgramHelper.Period period = periods[periodIndex - 1];
            period.setTempInt(tempInt);
            period.setTempDec(tempDec);

            showNA = false;
            refresh();
            // Programmatic changes, such as refreshTempSlider setting the progress, still write
            // the value back but do not mark the program as changed.
            if (fromUser) {
                setProgramChanged(true);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    private void setTempSeekBar(double value) {
        if (isCelsius) {
            // The inverse of the listener's mapping: Celsius 21.5 gives (21.5-5)/0.5=33.
            // Fahrenheit 70 gives 30, and any tenths are dropped by the cast.
            int k = (int) ((value- 5)/0.5);
            tempSeekBar.setProgress(k);
        } else {
            int k = (int) (value- 40);
            tempSeekBar.setProgress(k);
        }
    }

    protected class DateTextOnClickListener implements View.OnClickListener {
        /**
         * Kept as Integer so that copyListSelect.remove(index) calls remove(Object) and removes
         * the day value rather than the element at that position.
         */
        private Integer index;
        private DateTextOnClickListener(int index) {
            this.index = index;
        }
        @Override
        public void onClick(View v) {
            Log.d(TAG, "day " + index + " be clicked");
            // Every day click starts again at period 1, including a click on the source day in
            // copy mode.
            periodIndex = 1;
            if (isCopy) {
                if (index != copyDateIndex) {
                    // Clicking a target day toggles it in or out of the copy selection.
                    if (copyListSelect.contains(index)) {
                        copyListSelect.remove(index);
                    } else {
                        copyListSelect.add(index);
                    }
                    refresh();
                } else {
                    return;
                }
            } else {
                Log.d(TAG, "=== selectDay " + index);
                showNA = true;
                setSelectedDayIndex(index);
            }
        }
    }

    private void setCopying(boolean copy) {
        if (copy != isCopy) {
            isCopy = copy;
        }

        // The sliders are disabled while copying, so the source day cannot be edited mid-copy.
        timeSeekBar.setEnabled(!isCopy);
        tempSeekBar.setEnabled(!isCopy);

        if (isCopy) {
            cancelImageButton.setVisibility(View.VISIBLE);
        } else {
            cancelImageButton.setVisibility(View.INVISIBLE);
        }
        // When leaving copy mode with no pending edit, confirm is hidden.
        if (!programChanged && !copy) {
            confirmImageButton.setVisibility(View.INVISIBLE);
        }
        if (isCopy) {
            copyDateIndex = dateIndex;
        }
        // Both entering and leaving copy mode start with an empty target list.
        copyListSelect.clear();
        refresh();
    }

    private void setProgramChanged(boolean b) {
        Log.d(TAG, "setProgramChanged: " + b);
        programChanged = b;
        // Cancel and confirm are always shown or hidden together here.
        if (b) {
            cancelImageButton.setVisibility(View.VISIBLE);
            confirmImageButton.setVisibility(View.VISIBLE);
        } else {
            cancelImageButton.setVisibility(View.INVISIBLE);
            confirmImageButton.setVisibility(View.INVISIBLE);
        }
    }

    class OnCopyClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setCopying(true);
        }
    }

    class OnConfirmClicked implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Set even when copy mode has no targets and returns early, so the type-driven confirm
            // will not reappear afterwards.
            hasConfirmDidClicked = true;
            if (isCopy) {
                if (copyListSelect.size() > 0) {
                    setProgram(copyListSelect);
                } else {
                    return;
                }
            } else {
                // Outside copy mode, the write goes to the current day only.
                ArrayList<Integer> list = new ArrayList<>();
                list.add(dateIndex);
                setProgram(list);
            }
            // The buttons are hidden at once; setProgram's success refresh may show confirm again.
            cancelImageButton.setVisibility(View.INVISIBLE);
            confirmImageButton.setVisibility(View.INVISIBLE);
        }
    }

    class OnCancelClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isCopy) {
                setCopying(false);
            }
            // Reloading the day from the device drops any edit that was not confirmed.
            fetchProgramData();
            cancelImageButton.setVisibility(View.INVISIBLE);
            // While the type check still applies, confirm stays visible so the new setting type
            // can still be written without edits.
            if (shouldSetTypeConfirmAppear()) {
                confirmImageButton.setVisibility(View.VISIBLE);
            } else {
                confirmImageButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    boolean shouldSetTypeConfirmAppear() {
        // True until confirm is pressed while the caller's type differs from this screen's: for
        // example, device type 1 with setting type 3.
        return !hasConfirmDidClicked && (deviceType != getSettingType());
    }

    protected void showText(CustomTextView startTempCustomTextView, CustomTextView endTempCustomTextView,
                            CustomTextView timeCustomTextView, int tempInt, int tempDec, String timeText) {
        Log.d(TAG, "showText: " + tempInt + "." + tempDec);
        // Celsius shows the tenths with the unit, "21" and ".5℃"; Fahrenheit shows "70" and "℉"
        // with no decimal part.
        startTempCustomTextView.setText("" + tempInt);
        if (isCelsius) {
            endTempCustomTextView.setText("." + tempDec + celsius);
        } else {
            endTempCustomTextView.setText(celsius);
        }
        // The 24-hour time text is converted by Util to 12-hour form for display.
        String newTime = Util.get12hTimeFrom24h(timeText);
        timeCustomTextView.setText(newTime);
    }

    private void showLoading() {
        showLoading("Loading...");
    }

    AlertDialog loadingAlert = null;

    private void showLoading(String msg) {
        // Any existing dialog is replaced, so only one loading dialog is tracked at a time.
        if (loadingAlert != null) {
            dismissLoading();
        }
        loadingAlert = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(false)
                .show();
    }

    private void dismissLoading() {
        if (loadingAlert != null) {
            // Clearing the reference makes repeated calls do nothing.
            loadingAlert.dismiss();
            loadingAlert = null;
        }
    }

    private void showAlertWithTitle(String title, String msg) {
        // The loading dialog is closed first, so the alert never stacks on top of it.
        if (loadingAlert != null) {
            dismissLoading();
        }
        // A callback that arrives after the screen is gone shows nothing.
        if (isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any loading dialog that is still open so it does not outlive the activity.
        dismissLoading();
    }
}
