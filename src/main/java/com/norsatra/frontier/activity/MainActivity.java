/*
 * Shows the live status of the single device held in the application's device2 field: current
 * temperature and unit, heat, power, vacation, boost, override, hold, program period, name and
 * LAN-or-cloud link. onCreate binds the views, wires the taps, shows a spinner and fetches four
 * properties. When that fetch succeeds, or whenever the listener registered in onResume reports a
 * change, updatedevice_getinfo reads the cached device-info string and name. refreshData parses
 * that string into deviceDetail and posts messages to the main-thread handler, which redraws
 * through handleDeviceDetail and handlerPeriod. For a write, the caller first stores the property
 * name in aylaCallParams and the value in sendIntValue or sendStringValue, then posts to
 * h_updatedevice_getproperties, which passes them to setProperty; polling and the listener are
 * active only between onResume and onPause.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaProperty;
import com.mitenia.aylasdk.change.Change;
import com.mitenia.aylasdk.error.AylaError;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.CommandManager;
import com.norsatra.frontier.Constants;
import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.moudle.DeviceDetail;
import com.norsatra.frontier.util.NorsaTraDevice;
import com.norsatra.frontier.view.CustomTextView;
import com.norsatra.frontier.view.SafeProgressDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tw.rendalia.norsatra.SetClockHelper;

/**
 * The fields below are shared between click handlers, SDK callbacks and the two handlers. They are
 * read when a message is processed, not when it is sent, so each writer sets them before posting.
 */
public class MainActivity extends Activity {

    /**
     * Request codes passed to startActivityForResult by the boost, override and hold buttons and
     * matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_BOOST = 2;
    private static final int REQUEST_CODE_OVERRIDE = 3;
    private static final int REQUEST_CODE_HOLD = 4;
    private static final int REQUEST_CODE_SETTING = 5;
    /**
     * SEND_INTENT_FLAG_NONE is stored in sendIntentFlag before each plain write. The other flags
     * select the next step in createDatapointForProgram's success callback.
     */
    private static final int SEND_INTENT_FLAG_NONE = -1;
    private static final int SEND_INTENT_FLAG_PROGRAM = 0;
    private static final int SEND_INTENT_FLAG_VACATION = 1;
    private static final int SEND_INTENT_FLAG_REQ_PROGRAM = 2;
    private static final int SEND_INTENT_FLAG_GET_PROGRAM = 3;
    /**
     * These are Integer constants, so comparing them with msg.what in handleMessage unboxes them
     * to int.
     */
    private static final Integer HANDLER_DEVICE_DETAIL = 0;
    private static final Integer HANDLER_PERIOD = 1;
    private static final Integer HANDLER_TIME_OUT = 2;
    /**
     * A name longer than this is cut to its first 12 characters plus "...". For example, a
     * 15-character name shows as 12 characters and "...", and the full name is kept in
     * importDeviceName for the settings screen.
     */
    private static final int MAX_DISPLAY_NAME_LENGTH = 12;
    public static boolean isFirstLoading = false;
    @Deprecated
    private static final Integer CONNECT_TIME_OUT = 30000;
    private CustomTextView startTemperatureCustomTextView, deviceNameCustomTextView,
            endTemperatureCustomTextView, overrideStartTempCustomTextView, overrideEndTempCustomTextView,
            holdStartTempCustomTextView, holdEndTempCustomTextView, boastCustomTextView, alCustomTextView, dalCustomTextView;
    private ImageButton programImageButton, vacationImageButton, overrideImageButton,
            settingImageButton, holdImageButton, backImageButton, showVacationImageButton, showBoastImageButton,
            boastImageButton, showOverrideImageButton, showHoldImageButton;
    private RelativeLayout vacationRelativeLayout, boastRelativeLayout, overrideRelativeLayout, holdRelativeLayout;
    private ImageView batteryImageView, landOrCloudImagView, heatImageView, powerImageView, periodImageView;
    /**
     * Set only when the device name is longer than MAX_DISPLAY_NAME_LENGTH. It is cleared to null
     * when a name fits, and left unchanged when the name is empty.
     */
    private String importDeviceName;
    /**
     * Holds the unit symbol appended to temperature fractions. It becomes "℉" whenever isCelsius
     * is false, so it is reset alongside isCelsius in handleDeviceDetail, refreshData and
     * onResume.
     */
    private String celsius = "℃";
    /**
     * isSystemPower is copied from deviceDetail in setDeviceDetail. The power tap sends 0 when it
     * is true and 1 when it is false. isCelsius starts true until an info string or the settings
     * result says otherwise.
     */
    private boolean isSystemPower, isCelsius = true;
    /**
     * A single instance, overwritten in place by setDeviceDetail. Its getters return null until
     * the first 36-character info string is parsed, which is why the override and hold taps check
     * getTempOverrideStart for null.
     */
    private DeviceDetail deviceDetail = new DeviceDetail();
    private String TAG = "MainActivity";
    /**
     * Set only by acquireWakeLock and released and cleared in onBackPressed.
     */
    private PowerManager.WakeLock m_wakeLock = null;
    /**
     * Only one spinner exists at a time, because showLoading dismisses the previous dialog before
     * creating a new one.
     */
    private SafeProgressDialog mProgress;
    private MyApplication myApplication;
    /**
     * Copied from device2 in onCreate. It stays null if onCreate returns early, and onResume,
     * onPause and onDestroy check for that.
     */
    private NorsaTraDevice currentDevice;
    /**
     * A new listener is built on every onResume, and the same reference is removed in onPause.
     */
    private AylaDevice.DeviceChangeListener listener;
    /**
     * Values read by updatedevice_getproperties. sendIntValue feeds boost, override and hold
     * writes; sendStringValue feeds vacation writes.
     */
    private int sendIntentFlag = -1, sendIntValue = -1;
    private String sendStringValue = "";
    /**
     * Property name that picks the branch in updatedevice_getproperties. A name matching no branch
     * causes no write.
     */
    private String aylaCallParams = "";
    /**
     * State for the program-read chain between createDatapointForProgram and
     * updatedevice_getprograms. aylaCallParamsForProgram must contain the property name for a
     * branch there to run.
     */
    private int sendIntValueForProgram = -1;
    private String aylaCallParamsForProgram = "";
    private int sendIntentFlagForProgram = -1;
    /**
     * Built with the no-argument Handler constructor during activity construction, so it runs on
     * the main thread. This lets refreshData, called from SDK callbacks, hand view updates over to
     * it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_DEVICE_DETAIL) {
                handleDeviceDetail();
            } else if (msg.what == HANDLER_PERIOD) {
                // HANDLER_PERIOD messages carry the period as an Integer in obj. For example,
                // obtainMessage(HANDLER_PERIOD, 3) gives obj 3, which becomes "3" and then 3.
                handlerPeriod(Integer.parseInt(msg.obj.toString()));
            }
        }

    };
    // Sends the property chosen in aylaCallParams to the device
    private Handler h_updatedevice_getproperties = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Each sender in this class puts myApplication.device2 in obj with what set to 1.
            // Messages on this handler do not check what.
            NorsaTraDevice device = (NorsaTraDevice) msg.obj;
            updatedevice_getproperties(device);
        }
    };

    // 顯示loading 動畫
    private void showLoading() {
        // Dismissing first keeps a second tap or write from stacking dialogs. setCancelable(false)
        // means only dismissLoading, onPause, the SDK callbacks, the settings result or the
        // 20-second thread in onResume close it.
        if (mProgress != null) {
            mProgress.dismiss();
        }
        mProgress = new SafeProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getResources().getText(R.string.progress_loading));
        mProgress.setCancelable(false);
        mProgress.show();

    }

    // 關閉loading 動畫
    private void dismissLoading() {
        // The null check covers onPause running after onCreate returned early, because in that
        // case showLoading never ran.
        if (mProgress != null) {
            mProgress.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Crashlytics.log("MainActivity::onCreate");
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.main);
        Crashlytics.log("enter MainActivity");
        Crashlytics.setString("now screen", "MainActivity");
        //紀錄進入MainActivity
        final ContentViewEvent eventContentView = new ContentViewEvent();
        eventContentView.putContentName("MainActivity");
        Answers.getInstance().logContentView(eventContentView);
        // The cast requires the manifest's application class to be MyApplication, since device2 is
        // read from it here and in the write paths.
        myApplication = (MyApplication) getApplication();

        // 防閃退
        if (myApplication.device2 == null) {
            // Returning here leaves every view field and currentDevice null. No click listener or
            // device listener is attached and no fetch starts, so no handler message can reach the
            // unset views.
            return;
        }
        currentDevice = myApplication.device2;
        // set Views
        findViewsById();
        // set buttons onclick
        setOnListener();

        // The spinner is dismissed by updatedevice_getinfo when the fetch succeeds. A failed fetch
        // only logs, so the spinner then stays until the 20-second thread from onResume or onPause
        // closes it.
        showLoading();

        // Runs after findViewsById and setOnListener because its success path posts redraws that
        // touch the bound views.
        refreshDevice();

    }

    /**
     * Redraws the whole status area from deviceDetail and isSystemPower on the main thread, in
     * response to HANDLER_DEVICE_DETAIL. The power state is applied first because
     * setImageAvailable and setImageDisable reset the buttons that the mode checks then adjust.
     */
    private void handleDeviceDetail() {
        // The integer part is narrowed with byteValue, so any value above 127 wraps to a negative
        // number. For example, 255 shows as -1.
        startTemperatureCustomTextView.setText(
                String.format("%s", Util.hex2decimal(deviceDetail.getTempNowStart()).byteValue()));
        // "00" means Celsius and "01" means Fahrenheit. Any other code leaves isCelsius and the
        // symbol as they were.
        if (("00").equals(deviceDetail.getTempFormat())) {
            isCelsius = true;
            celsius = "℃";
        } else if (("01").equals(deviceDetail.getTempFormat())) {
            isCelsius = false;
            celsius = "℉";
        }
        // In Celsius the fraction is shown as "." plus the decoded digit plus the unit, so an end
        // value of 5 shows ".5℃". In Fahrenheit only the symbol is shown, with no fraction.
        if (isCelsius) {
            endTemperatureCustomTextView.setText(String
                    .format(Locale.US, ".%d" + celsius, Util.hex2decimal(deviceDetail.getTempNowEnd())));
        } else {
            endTemperatureCustomTextView.setText(celsius);
        }
        if (deviceDetail.isHeat()) {
            heatImageView.setVisibility(View.VISIBLE);
        } else {
            heatImageView.setVisibility(View.INVISIBLE);
        }

        if (isSystemPower) {
            powerImageView.setBackgroundResource(R.drawable.power_on);
            // setImageAvailable also hides the vacation panel, so the checks below show it again
            // only when the current data calls for it.
            setImageAvailable();
            String vacation = deviceDetail.getVacationStartFromNowHour1()+deviceDetail.getVacationStartFromNowHour2()+
                    deviceDetail.getVacationEndFromNowHour1()+deviceDetail.getVacationEndFromNowHour2();
            // An end field of "0000" counts as no vacation, even if the start field is non-zero.
            if(("0000").equals(deviceDetail.getVacationEndFromNowHour1()+deviceDetail.getVacationEndFromNowHour2())){
                vacationRelativeLayout.setVisibility(View.INVISIBLE);
                vacationImageButton.setBackgroundResource(R.drawable.main_2_selector);
                vacationImageButton.setClickable(true);
            }else if(!("00000000").equals(vacation)){
                vacationRelativeLayout.setVisibility(View.VISIBLE);
                vacationImageButton.setBackgroundResource(R.drawable.vacation_press);
                vacationImageButton.setClickable(false);
                Date date = new Date(System.currentTimeMillis());
                // The two halves are joined as Hour2 followed by Hour1. For example, Hour1 "30"
                // and Hour2 "00" pass "0030" to parseHex4. The result is used as an hour offset
                // from the current hour.
                int f = Util.parseHex4(deviceDetail.getVacationStartFromNowHour2()+deviceDetail.getVacationStartFromNowHour1());
                int e = Util.parseHex4(deviceDetail.getVacationEndFromNowHour2()+deviceDetail.getVacationEndFromNowHour1());
                dalCustomTextView.setText("FROM\n" + getStringDateBy12h(getCalender(f, date)));
                alCustomTextView.setText("TO\n" + getStringDateBy12h(getCalender(e, date)));
            }else{
                vacationRelativeLayout.setVisibility(View.INVISIBLE);
                vacationImageButton.setBackgroundResource(R.drawable.main_2_selector);
                vacationImageButton.setClickable(true);
            }

            String holdStatus = deviceDetail.getHoldStatus();
            // When hold is "1", the hold panel takes the override panel's place (override becomes
            // GONE) and is filled from the same override temperature fields. When hold is "0",
            // boost and override are evaluated instead. Any other value, null included, leaves all
            // three as they were.
            if ("1".equals(holdStatus)) {
                overrideRelativeLayout.setVisibility(View.GONE);
                holdRelativeLayout.setVisibility(View.VISIBLE);
                holdImageButton.setBackgroundResource(R.drawable.hold_press);
                holdImageButton.setClickable(false);
                holdStartTempCustomTextView.setText("" + Util.hex2decimal(deviceDetail.getTempOverrideStart()));
                if (isCelsius) {
                    holdEndTempCustomTextView.setText("." + Util.hex2decimal(deviceDetail.getTempOverrideEnd()) + celsius);
                } else {
                    holdEndTempCustomTextView.setText(celsius);
                }
            } else if ("0".equals(holdStatus)) {
                overrideRelativeLayout.setVisibility(View.INVISIBLE);
                holdRelativeLayout.setVisibility(View.GONE);
                holdImageButton.setBackgroundResource(R.drawable.main_6_selector);
                holdImageButton.setClickable(true);
                String boastStatus = deviceDetail.getNewBoastClock();
                // "00" clears the boost panel and "01" to "03" show that count through showBoast.
                // Other codes leave the boost views unchanged.
                if (("00").equals(boastStatus)) {
                    boastRelativeLayout.setVisibility(View.INVISIBLE);
                    boastImageButton.setBackgroundResource(R.drawable.main_3_selector);
                    boastImageButton.setClickable(true);
                } else if (("01").equals(boastStatus)) {
                    showBoast("1");
                } else if (("02").equals(boastStatus)) {
                    showBoast("2");
                } else if (("03").equals(boastStatus)) {
                    showBoast("3");
                }

                String overrideStatus = deviceDetail.getOverrideStatus();
                // Override is only considered when hold is "0". Its panel and button follow
                // overrideStatus "1" or "0", and other values keep the INVISIBLE state set just
                // above.
                if ("1".equals(overrideStatus)) {
                    overrideRelativeLayout.setVisibility(View.VISIBLE);
                    overrideImageButton.setBackgroundResource(R.drawable.override_press);
                    overrideImageButton.setClickable(false);
                    overrideStartTempCustomTextView.setText("" + Util.hex2decimal(deviceDetail.getTempOverrideStart()));
                    if (isCelsius) {
                        overrideEndTempCustomTextView.setText("." + Util.hex2decimal(deviceDetail.getTempOverrideEnd())
                                + celsius);
                    } else {
                        overrideEndTempCustomTextView.setText(celsius);
                    }
                } else if ("0".equals(overrideStatus)) {
                    overrideRelativeLayout.setVisibility(View.INVISIBLE);
                    overrideImageButton.setBackgroundResource(R.drawable.main_4_selector);
                    overrideImageButton.setClickable(true);
                }
            }
        } else {
            powerImageView.setBackgroundResource(R.drawable.power_off);
            // With power off, every control button is shown pressed and disabled. Below, panels
            // are only hidden, never shown, except the vacation panel.
            setImageDisable();
            String vacation = deviceDetail.getVacationStartFromNowHour1()+deviceDetail.getVacationStartFromNowHour2()+
                    deviceDetail.getVacationEndFromNowHour1()+deviceDetail.getVacationEndFromNowHour2();
            // The vacation range is still displayed while powered off. The check below then hides
            // it whenever the end field is "0000", so that check takes precedence.
            if(!("00000000").equals(vacation)){
                vacationRelativeLayout.setVisibility(View.VISIBLE);
                Date date = new Date(System.currentTimeMillis());
                int f = Util.parseHex4(deviceDetail.getVacationStartFromNowHour2()+deviceDetail.getVacationStartFromNowHour1());
                int e = Util.parseHex4(deviceDetail.getVacationEndFromNowHour2()+deviceDetail.getVacationEndFromNowHour1());
                dalCustomTextView.setText("FROM\n" + getStringDateBy12h(getCalender(f, date)));
                alCustomTextView.setText("TO\n" + getStringDateBy12h(getCalender(e, date)));
            }
            if(("0000").equals(deviceDetail.getVacationEndFromNowHour1()+deviceDetail.getVacationEndFromNowHour2())){
                vacationRelativeLayout.setVisibility(View.INVISIBLE);
            }
            String holdStatus = deviceDetail.getHoldStatus();
            // Panels are hidden only for an explicit "0" or "00". A "1" leaves whatever was last
            // drawn on screen.
            if ("0".equals(holdStatus)) {
                overrideRelativeLayout.setVisibility(View.INVISIBLE);
                holdRelativeLayout.setVisibility(View.GONE);
            }
            String boastStatus = deviceDetail.getNewBoastClock();
            if ("00".equals(boastStatus)) {
                boastRelativeLayout.setVisibility(View.INVISIBLE);
            }
            String overrideStatus = deviceDetail.getOverrideStatus();
            if ("0".equals(overrideStatus)) {
                overrideRelativeLayout.setVisibility(View.INVISIBLE);
            }
        }

        /* lan mode */
        if (currentDevice.getAylaDevice().isLanModeActive()) {
            landOrCloudImagView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.lan));
        } else {
            landOrCloudImagView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cloud));
        }
    }

    /**
     * The period icon is visible only when both hold and override are "0" and the device type is
     * known. Types "03" and "01" map periods 1 to 6 onto period_select images. Type "02" maps 1 to
     * green, 2 to red and every other value to blue. Any other type hides the icon.
     */
    private void handlerPeriod(int period) {
        if (null == deviceDetail.getDeviceType()) {
            periodImageView.setVisibility(View.INVISIBLE);
            return;
        }
        if ("0".equals(deviceDetail.getHoldStatus()) && "0".equals(deviceDetail.getOverrideStatus())) {
            if (("03").equals(deviceDetail.getDeviceType())) {
                periodImageView.setVisibility(View.VISIBLE);
                // For types "03" and "01", a period outside 1 to 6 leaves the icon visible with
                // its previous background.
                if (period == 1) {
                    periodImageView.setBackgroundResource(R.drawable.period_select_1);
                } else if (period == 2) {
                    periodImageView.setBackgroundResource(R.drawable.period_select_2);
                } else if (period == 3) {
                    periodImageView.setBackgroundResource(R.drawable.period_select_3);
                } else if (period == 4) {
                    periodImageView.setBackgroundResource(R.drawable.period_select_4);
                } else if (period == 5) {
                    periodImageView.setBackgroundResource(R.drawable.period_select_5);
                } else if (period == 6) {
                    periodImageView.setBackgroundResource(R.drawable.period_select_6);
                }

            } else if ("01".equals(deviceDetail.getDeviceType())) {
                periodImageView.setVisibility(View.VISIBLE);
                if (period == 1) {
                    periodImageView.setBackgroundResource(R.drawable.period_select_1);
                } else if (period == 2) {
                    periodImageView.setBackgroundResource(R.drawable.period_select_2);
                } else if (period == 3) {
                    periodImageView.setBackgroundResource(R.drawable.period_select_3);
                } else if (period == 4) {
                    periodImageView.setBackgroundResource(R.drawable.period_select_4);
                } else if (period == 5) {
                    periodImageView.setBackgroundResource(R.drawable.period_select_5);
                } else if (period == 6) {
                    periodImageView.setBackgroundResource(R.drawable.period_select_6);
                }
            } else if ("02".equals(deviceDetail.getDeviceType())) {
                periodImageView.setVisibility(View.VISIBLE);
                if (period == 1) {
                    periodImageView.setBackgroundResource(R.drawable.typeb_green);
                } else if (period == 2) {
                    periodImageView.setBackgroundResource(R.drawable.typeb_red);
                } else {
                    periodImageView.setBackgroundResource(R.drawable.typeb_blue);
                }
            } else {
                periodImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            periodImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Truncates the given time to the start of its hour, then adds e hours, letting Calendar roll
     * over days, months and years. For example, 14:37 on day D with e = 30 gives 20:00 on day D+1.
     */
    private Calendar getCalender(int e, Date date) {

        Calendar c = Calendar.getInstance(); //你要轉換的時間
        c.setTime(date);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.add(Calendar.HOUR_OF_DAY, e);
        return c;

    }

    /**
     * Formats as day/month/year H:00. One is added to the month because Calendar.MONTH counts from
     * zero.
     */
    private String getStringDate(Calendar c) {
        return c.get(Calendar.DATE)
                + "/" + (c.get(Calendar.MONTH) + 1)
                + "/" + c.get(Calendar.YEAR) + " "
                + c.get(Calendar.HOUR_OF_DAY) + ":00";
    }

    /**
     * Formats as month/day/year followed by Util's 12-hour form of "H:00". For example, hour 20 is
     * passed as "20:00".
     */
    private String getStringDateBy12h(Calendar c) {
        return (c.get(Calendar.MONTH) + 1)
                + "/" + c.get(Calendar.DATE)
                + "/" + c.get(Calendar.YEAR) + " "
                + Util.get12hTimeFrom24h(c.get(Calendar.HOUR_OF_DAY) + ":00");
    }

    /**
     * Called with "1", "2" or "3" from handleDeviceDetail. It shows the boost panel and disables
     * the boost button so another boost cannot be started while one runs.
     */
    private void showBoast(String boastTime) {
        boastRelativeLayout.setVisibility(View.VISIBLE);
        boastCustomTextView.setText(boastTime);
        boastImageButton.setBackgroundResource(R.drawable.boast_press);
        boastImageButton.setClickable(false);
    }

    /**
     * findViewById returns null for an id missing from the main layout, and the later setText or
     * setOnClickListener call on that field would then throw. This must run before setOnListener
     * and before any handler message.
     */
    private void findViewsById() {
        startTemperatureCustomTextView = (CustomTextView) findViewById(R.id.start_temperature_text_view);
        endTemperatureCustomTextView = (CustomTextView) findViewById(R.id.end_temperature_text_view);
        deviceNameCustomTextView = (CustomTextView) findViewById(R.id.device_name_text_view);
        batteryImageView = (ImageView) findViewById(R.id.battery_image_view);
        powerImageView = (ImageView) findViewById(R.id.power_image_view);
        periodImageView = (ImageView) findViewById(R.id.period_image_view);
        heatImageView = (ImageView) findViewById(R.id.heat_image_view);
        programImageButton = (ImageButton) findViewById(R.id.pro_view_image_button);
        vacationImageButton = (ImageButton) findViewById(R.id.vacation_image_button);
        boastImageButton = (ImageButton) findViewById(R.id.boast_image_button);
        overrideImageButton = (ImageButton) findViewById(R.id.override_image_button);
        settingImageButton = (ImageButton) findViewById(R.id.setting_image_button);
        holdImageButton = (ImageButton) findViewById(R.id.hold_image_button);
        backImageButton = (ImageButton) findViewById(R.id.back_image_button);
        vacationRelativeLayout = (RelativeLayout) findViewById(R.id.vacation_relative_layout);
        boastRelativeLayout = (RelativeLayout) findViewById(R.id.boast_relative_layout);
        overrideRelativeLayout = (RelativeLayout) findViewById(R.id.override_relative_layout);
        holdRelativeLayout = (RelativeLayout) findViewById(R.id.hold_relative_layout);
        boastCustomTextView = (CustomTextView) findViewById(R.id.boast_text_view);
        overrideStartTempCustomTextView = (CustomTextView) findViewById(R.id.override_start_temp_text_view);
        overrideEndTempCustomTextView = (CustomTextView) findViewById(R.id.override_end_temp_text_view);
        holdStartTempCustomTextView = (CustomTextView) findViewById(R.id.hold_start_temp_text_view);
        holdEndTempCustomTextView = (CustomTextView) findViewById(R.id.hold_end_temp_text_view);
        dalCustomTextView = (CustomTextView) findViewById(R.id.dal_text_view);
        alCustomTextView = (CustomTextView) findViewById(R.id.al_text_view);
        showVacationImageButton = (ImageButton) findViewById(R.id.show_vacation_image_button);
        showBoastImageButton = (ImageButton) findViewById(R.id.show_boast_image_button);
        showHoldImageButton = (ImageButton) findViewById(R.id.show_hold_image_button);
        showOverrideImageButton = (ImageButton) findViewById(R.id.show_override_image_button);
        /* lan or cloud */
        landOrCloudImagView = (ImageView) findViewById(R.id.imageview_maim_lan_or_cloud);
    }

    private void setOnListener() {
        // Tapping program opens the program screen only for device types "03" and "01"; see
        // showProgramActivity.
        programImageButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                showProgramActivity();
            }
        });
        vacationImageButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                showVacationActivity();

            }
        });
        // The boost screen's result, a count string, comes back through onActivityResult under
        // REQUEST_CODE_BOOST.
        boastImageButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, BoostActivity.class);
                startActivityForResult(intent, REQUEST_CODE_BOOST);
            }
        });
        overrideImageButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Taps are ignored until the first info string has filled the override
                // temperatures. The screen receives them as decimal strings along with the unit
                // flag.
                if (deviceDetail.getTempOverrideStart() != null) {
                    Intent intent = new Intent(MainActivity.this, OverrideActivity.class);
                    intent.putExtra("startTemp", "" + Util.hex2decimal(deviceDetail.getTempOverrideStart()));
                    intent.putExtra("endTemp", "" + Util.hex2decimal(deviceDetail.getTempOverrideEnd()));
                    intent.putExtra("isCelsius", isCelsius);
                    startActivityForResult(intent, REQUEST_CODE_OVERRIDE);
                }

            }
        });
        holdImageButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Uses the same override temperature fields and null guard as the override button,
                // but returns under REQUEST_CODE_HOLD.
                if (deviceDetail.getTempOverrideStart() != null) {
                    Intent intent = new Intent(MainActivity.this, HoldActivity.class);
                    intent.putExtra("startTemp", "" + Util.hex2decimal(deviceDetail.getTempOverrideStart()));
                    intent.putExtra("endTemp", "" + Util.hex2decimal(deviceDetail.getTempOverrideEnd()));
                    intent.putExtra("isCelsius", isCelsius);
                    startActivityForResult(intent, REQUEST_CODE_HOLD);
                }

            }
        });
        settingImageButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Settings is opened with startActivity, so it returns no result to this activity.
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                /**
                 * Device name顯示超過長度12則顯示"..."，此時傳完整名稱
                 */
                if (importDeviceName != null && importDeviceName.length() > MAX_DISPLAY_NAME_LENGTH) {
                    intent.putExtra("deviceName", importDeviceName);
                } else {
                    intent.putExtra("deviceName", deviceNameCustomTextView.getText());
                }

                // Unlike the override and hold screens, settings receives the raw temperature
                // strings from deviceDetail, not decoded numbers.
                intent.putExtra("startTemp", deviceDetail.getTempNowStart());
                intent.putExtra("endTemp", deviceDetail.getTempNowEnd());
                intent.putExtra("calibrationState", deviceDetail.getCalibrationState());
                intent.putExtra("calibrationState", deviceDetail.getCalibrationState());
                intent.putExtra("isCelsius", isCelsius);
                startActivity(intent);
            }
        });
        showBoastImageButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // The panel buttons cancel the running mode by writing DEVICE_PROPERTIES_VALUE_0
                // to that mode's property. Both fields are set before posting because the handler
                // reads them when it processes the message.
                Log.d(TAG, "onclick showBoastImageButton");
                sendIntValue = Constants.DEVICE_PROPERTIES_VALUE_0;
                aylaCallParams = Constants.DEVICE_PROPERTIES_KEY_SET_BOOST;
                Message msg = h_updatedevice_getproperties.obtainMessage(1, myApplication.device2);
                h_updatedevice_getproperties.sendMessage(msg);
            }
        });
        showVacationImageButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Vacation is cleared by writing a ten-character string of zeros through
                // sendStringValue, the only string-valued write here.
                sendStringValue = "0000000000";
                aylaCallParams = Constants.DEVICE_PROPERTIES_KEY_SET_VACATION;
                Message msg = h_updatedevice_getproperties.obtainMessage(1, myApplication.device2);
                h_updatedevice_getproperties.sendMessage(msg);
            }
        });
        showOverrideImageButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                sendIntValue = Constants.DEVICE_PROPERTIES_VALUE_0;
                aylaCallParams = Constants.DEVICE_PROPERTIES_KEY_SET_OVERRIDE;
                Message msg = h_updatedevice_getproperties.obtainMessage(1, myApplication.device2);
                h_updatedevice_getproperties.sendMessage(msg);
            }
        });
        showHoldImageButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                sendIntValue = Constants.DEVICE_PROPERTIES_VALUE_0;
                aylaCallParams = Constants.DEVICE_PROPERTIES_KEY_SET_HOLD;
                Message msg = h_updatedevice_getproperties.obtainMessage(1, myApplication.device2);
                h_updatedevice_getproperties.sendMessage(msg);
            }
        });
        powerImageView.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // No value is stored here. updatedevice_getproperties writes the opposite of
                // isSystemPower.
                aylaCallParams = Constants.DEVICE_PROPERTIES_KEY_SYS_POWER;
                Message msg = h_updatedevice_getproperties.obtainMessage(1, myApplication.device2);
                h_updatedevice_getproperties.sendMessage(msg);
            }
        });
        backImageButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Uses the same path as the system back key, which opens the device list and
                // finishes.
                onBackPressed();
            }
        });
        landOrCloudImagView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDevice();
            }
        });
    }

    /**
     * Fetches device info, device name and program properties,
     * then updates the screen
     */
    private void refreshDevice() {
        Log.d(TAG, "refreshDevice");
        Crashlytics.log("refreshDevice");
        // All four names are fetched in one call. The success callback only reacts to the info and
        // name properties; the program properties are simply left in the device's property cache.
        List<String> properties = Arrays.asList(
                Constants.DEVICE_PROPERTIES_KEY_GET_DEVICE_INFO,
                Constants.DEVICE_PROPERTIES_KEY_SYS_DEVICE_NAME,
                Constants.DEVICE_PROPERTIES_KEY_REQ_PROGRAM,
                Constants.DEVICE_PROPERTIES_KEY_GET_PROGRAM);

        currentDevice.fetchProperties(
                properties,
                result -> {
                    // The fetch result itself is not read. updatedevice_getinfo goes back through
                    // currentDevice.getProperties for the new values.
                    updatedevice_getinfo();
                },

                error -> {
                    // On error nothing is redrawn and the spinner from onCreate is not dismissed
                    // here.
                    Log.w(TAG, "error: " + error.getLocalizedMessage());
                    Crashlytics.log("fetch device error: " + error.getLocalizedMessage());
                });
    }

    /**
     * setEnabled(false) blocks taps even on buttons that handleDeviceDetail earlier marked
     * clickable. The pressed drawables make every control look active-but-locked.
     */
    private void setImageDisable() {
        programImageButton.setBackgroundResource(R.drawable.prog_review_setting_press);
        programImageButton.setEnabled(false);
        vacationImageButton.setBackgroundResource(R.drawable.vacation_press);
        vacationImageButton.setEnabled(false);
        boastImageButton.setBackgroundResource(R.drawable.boast_press);
        boastImageButton.setEnabled(false);
        overrideImageButton.setBackgroundResource(R.drawable.override_press);
        overrideImageButton.setEnabled(false);
        settingImageButton.setBackgroundResource(R.drawable.setting_press);
        settingImageButton.setEnabled(false);
        holdImageButton.setBackgroundResource(R.drawable.hold_press);
        holdImageButton.setEnabled(false);
    }

    /**
     * Restores the normal selector drawables and re-enables taps. The per-mode branches in
     * handleDeviceDetail run afterwards and may switch single buttons back to pressed and
     * unclickable.
     */
    private void setImageAvailable() {
        programImageButton.setBackgroundResource(R.drawable.main_1_selector);
        programImageButton.setEnabled(true);
        vacationImageButton.setBackgroundResource(R.drawable.main_2_selector);
        vacationImageButton.setEnabled(true);
        boastImageButton.setBackgroundResource(R.drawable.main_3_selector);
        boastImageButton.setEnabled(true);
        overrideImageButton.setBackgroundResource(R.drawable.main_4_selector);
        overrideImageButton.setEnabled(true);
        settingImageButton.setBackgroundResource(R.drawable.main_5_selector);
        settingImageButton.setEnabled(true);
        holdImageButton.setBackgroundResource(R.drawable.main_6_selector);
        holdImageButton.setEnabled(true);
        vacationRelativeLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Only a non-empty string of exactly 36 characters is parsed. Any other length leaves
     * deviceDetail and the screen unchanged. SetClockHelper is still notified, because it is
     * called before the length check.
     */
    private void refreshData(String dataStr) {
        Log.d(TAG, "refresh data: " + dataStr);
        //All about the device update data
        SetClockHelper.Companion.onDatainfoUpdate(myApplication.device2);
        if (!TextUtils.isEmpty(dataStr) && dataStr.length() == 36) {
            isCelsius = CommandManager.getTemperatureFormat(dataStr);
            if (!isCelsius) {
                celsius = "℉";
            } else {
                celsius = "℃";
            }
            // Characters 14 and 15 are parsed as decimal. For example, "03" gives period 3, which
            // is posted to the handler. A value of 0 hides the icon directly, 7 or more does
            // nothing, and a non-digit pair throws NumberFormatException.
            int period = Integer.parseInt(dataStr.substring(14, 16));
            if (period == 0) {//無period
                periodImageView.setVisibility(View.INVISIBLE);
            } else if (period == 1) {//period(1)
                Message m = handler.obtainMessage(HANDLER_PERIOD, 1);
                m.sendToTarget();
            } else if (period == 2) {//period(2)
                Message m = handler.obtainMessage(HANDLER_PERIOD, 2);
                m.sendToTarget();
            } else if (period == 3) {//period(3)
                Message m = handler.obtainMessage(HANDLER_PERIOD, 3);
                m.sendToTarget();
            } else if (period == 4) {//period(4)
                Message m = handler.obtainMessage(HANDLER_PERIOD, 4);
                m.sendToTarget();
            } else if (period == 5) {//period(5)
                Message m = handler.obtainMessage(HANDLER_PERIOD, 5);
                m.sendToTarget();
            } else if (period == 6) {//period(6)
                Message m = handler.obtainMessage(HANDLER_PERIOD, 6);
                m.sendToTarget();
            }
            // A null tempNowEnd means no info string has been parsed yet, so the data is parsed
            // straight away.
            if (deviceDetail.getTempNowEnd() == null) {
                setDeviceDetail(dataStr);
            } else {
                // A snapshot of power, both temperature parts and battery is taken before
                // re-parsing and compared with the parsed values afterwards.
                DeviceDetail newDeviceDetail = new DeviceDetail();
                newDeviceDetail.setSystemPower(deviceDetail.isSystemPower());
                newDeviceDetail.setTempNowStart(deviceDetail.getTempNowStart());
                newDeviceDetail.setTempNowEnd(deviceDetail.getTempNowEnd());
                newDeviceDetail.setBattery(deviceDetail.getBattery());

                setDeviceDetail(dataStr);
                if (!newDeviceDetail.getTempNowStart().equals(deviceDetail.getTempNowStart())
                        || !newDeviceDetail.getTempNowEnd().equals(deviceDetail.getTempNowEnd())
                        || newDeviceDetail.getBattery() != deviceDetail.getBattery()
                        || newDeviceDetail.isSystemPower() != deviceDetail.isSystemPower()) {
                    setDeviceDetail(dataStr);
                }
            }
        }
    }

    private Date getDate(String h) {
        // The first five characters are read as the hour in base 2 and the rest as the minute. For
        // example, "01110011" gives hour 14 and minute 3. h must have at least five characters,
        // all '0' or '1', or this throws.
        int hour = Integer.valueOf(h.substring(0, 5), 2);
        int min = Integer.valueOf(h.substring(5), 2);
        // The result is today's date at that hour and minute with seconds zeroed, so program start
        // times compare against the current time within the same day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }

    /**
     * Maps a percentage onto a battery image by upper bound. Exactly 0 gives battery0, and 45
     * gives battery50 because it falls between 42 and 52. Negative values fall in the battery10
     * bucket, and 101 or more returns 0, which is not a drawable.
     */
    private int getBatteryResource(double battery) {
        if (battery == 0) {
            return R.drawable.battery0;
        } else if (battery < 12) {
            return R.drawable.battery10;
        } else if (battery < 22) {
            return R.drawable.battery20;
        } else if (battery < 27) {
            return R.drawable.battery25;
        } else if (battery < 32) {
            return R.drawable.battery30;
        } else if (battery < 42) {
            return R.drawable.battery40;
        } else if (battery < 52) {
            return R.drawable.battery50;
        } else if (battery < 62) {
            return R.drawable.battery60;
        } else if (battery < 72) {
            return R.drawable.battery70;
        } else if (battery < 77) {
            return R.drawable.battery75;
        } else if (battery < 82) {
            return R.drawable.battery80;
        } else if (battery < 92) {
            return R.drawable.battery90;
        } else if (battery < 101) {
            return R.drawable.battery100;
        }
        return 0;
    }

    /**
     * The raw string is logged to Crashlytics before parsing, so a crash inside
     * setDeviceDetailByResponseString still has its input recorded.
     */
    private void setDeviceDetail(String data) {
        Crashlytics.log("set device detail: " + data);
        Crashlytics.setString("device_detail", data);
        deviceDetail.setDeviceDetailByResponseString(data);
        // isSystemPower is updated before the redraw message is posted, so handleDeviceDetail and
        // the power toggle both see the new state.
        isSystemPower = deviceDetail.isSystemPower();
        handler.sendEmptyMessage(HANDLER_DEVICE_DETAIL);

    }

    @Deprecated
    private void acquireWakeLock() {
        // A lock is created and acquired at most once. The flags request a partial wake lock with
        // ON_AFTER_RELEASE. onBackPressed releases it and clears the field.
        if (null == m_wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    "PostLocationService");
            if (null != m_wakeLock) {
                m_wakeLock.acquire();
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        // isCelsius may have been changed by the settings branch of onActivityResult while another
        // screen was on top, so the symbol is recomputed here.
        if (!isCelsius) {
            celsius = "℉";
        } else {
            celsius = "℃";
        }
		 /*這個執行緒檢查透過Refresh去取得目前裝置狀態的最大允許 loading 時間*/
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(20000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                dismissLoading();
            }
        }).start();

        if (currentDevice != null) {
            // Polling started here is stopped in onPause, so updates arrive only while this screen
            // is in the foreground.
            currentDevice.getAylaDevice().startPolling();
        }

        // Refresh the screen whenever the device reports a change
        listener = new AylaDevice.DeviceChangeListener() {
            @Override
            public void deviceChanged(AylaDevice device, Change change) {
                Log.d(TAG, "AylaDevice.DeviceChangeListener::deviceChanged");
                Crashlytics.log("AylaDevice.DeviceChangeListener::deviceChanged");
                // Each reported change re-reads the cached info and name properties and redraws.
                // Errors and LAN-state changes are not handled here, so the LAN icon only updates
                // on the next redraw.
                updatedevice_getinfo();
            }

            @Override
            public void deviceError(AylaDevice device, AylaError error) {

            }

            @Override
            public void deviceLanStateChanged(AylaDevice device, boolean lanModeEnabled, AylaError aylaError) {

            }
        };

        if (currentDevice != null) {
            // Added only when a device exists. onPause removes this same listener object.
            currentDevice.getAylaDevice().addListener(listener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always goes to DeviceActivity explicitly, then finishes this screen. onDestroy then
        // ends the LAN session.
        Intent intent = new Intent(this, DeviceActivity.class);
        startActivity(intent);
        if(null != m_wakeLock) {
            m_wakeLock.release();
            m_wakeLock = null;
        }
        finish();
    }

    private void updatedevice_getproperties(final NorsaTraDevice appdevice){

        // Each branch except SET_CLOCK resets sendIntentFlag to SEND_INTENT_FLAG_NONE before
        // writing. Vacation sends the string value and the others send an int. A name that matches
        // no branch, or SET_CLOCK, sends nothing.
        String propName = aylaCallParams;
        if (propName.equals(Constants.DEVICE_PROPERTIES_KEY_SET_CLOCK)) {
            //not used
        } else if (propName.equals(Constants.DEVICE_PROPERTIES_KEY_SET_BOOST)) {
            sendIntentFlag = SEND_INTENT_FLAG_NONE;
            createDatapointAsync(propName, sendIntValue);
        } else if (propName.equals(Constants.DEVICE_PROPERTIES_KEY_SET_OVERRIDE)) {
            sendIntentFlag = SEND_INTENT_FLAG_NONE;
            createDatapointAsync(propName, sendIntValue);
        } else if (propName.equals(Constants.DEVICE_PROPERTIES_KEY_SET_VACATION)) {
            sendIntentFlag = SEND_INTENT_FLAG_NONE;
            createDatapointAsync(propName, sendStringValue);
        } else if (propName.equals(Constants.DEVICE_PROPERTIES_KEY_SET_HOLD)) {
            sendIntentFlag = SEND_INTENT_FLAG_NONE;
            createDatapointAsync(propName, sendIntValue);
        } else if (propName.equals(Constants.DEVICE_PROPERTIES_KEY_SYS_POWER)) {
            sendIntentFlag = SEND_INTENT_FLAG_NONE;
            // Toggles power: when the last parsed state is on it writes VALUE_0, otherwise
            // VALUE_1.
            if (isSystemPower) {
                createDatapointAsync(propName, Constants.DEVICE_PROPERTIES_VALUE_0);
            } else {
                createDatapointAsync(propName, Constants.DEVICE_PROPERTIES_VALUE_1);

            }
        }
    }

    private void createDatapointAsync(String propName, Object value) {
        // The spinner stays up until setProperty reports back. Success only dismisses it. The
        // screen redraws once updatedevice_getinfo runs again with a new info string, for example
        // through the device listener.
        showLoading();

        myApplication.device2.setProperty(propName, value,
                obj -> {
                    dismissLoading();
                },

                error -> {
                    dismissLoading();
                    // On failure the SDK's error message is shown as a short toast, and the screen
                    // keeps its previous state.
                    Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                });

    }

    private void showProgramActivity() {
        // Types "03" and "01" have a program screen. Any other type, or a null type before the
        // first info string, ignores the tap.
        if (("03").equals(deviceDetail.getDeviceType()) || ("01").equals(deviceDetail.getDeviceType())) {
            Intent intent = new Intent(MainActivity.this, ProgramTypeAActivity.class);
            intent.putExtra("deviceType", deviceDetail.getDeviceType());
            intent.putExtra("isCelsius", isCelsius);
            startActivity(intent);
        }
    }

    private void showVacationActivity() {
        Intent intent = new Intent(MainActivity.this, VacationActivity.class);
        startActivity(intent);
    }

    private void createDatapointForProgram(String propName, Object value) {
        myApplication.device2.setProperty(propName, value,
                obj -> {
                    // After a successful write, the flag picks the next step. REQ_PROGRAM and
                    // GET_PROGRAM continue into updatedevice_getprograms with that property name.
                    // PROGRAM, VACATION and anything else end the chain. No spinner is managed
                    // here.
                    switch (sendIntentFlagForProgram) {
                        case SEND_INTENT_FLAG_PROGRAM:
                        case SEND_INTENT_FLAG_VACATION:
                            break;
                        case SEND_INTENT_FLAG_REQ_PROGRAM:
                            aylaCallParamsForProgram = Constants.DEVICE_PROPERTIES_KEY_REQ_PROGRAM;
                            updatedevice_getprograms(myApplication.device2, aylaCallParamsForProgram);
                            break;
                        case SEND_INTENT_FLAG_GET_PROGRAM:
                            aylaCallParamsForProgram = Constants.DEVICE_PROPERTIES_KEY_GET_PROGRAM;
                            updatedevice_getprograms(myApplication.device2, aylaCallParamsForProgram);
                            break;

                        default:
                            break;
                    }
                },
                error -> Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show());

    }

    /**
     * Two steps run through createDatapointForProgram. The REQ_PROGRAM branch writes the read
     * command and sets the flag to GET, and the write's success callback then calls back here with
     * GET_PROGRAM to decode the schedule. A property missing from the device cache ends the chain.
     */
    private void updatedevice_getprograms(final NorsaTraDevice appdevice, String propName) {

        AylaProperty prop = appdevice.getProperty(propName);
        if (prop == null) {
            return;
        }

        if ((propName.equals(Constants.DEVICE_PROPERTIES_KEY_REQ_PROGRAM)) && (aylaCallParamsForProgram.contains(propName))) {
            sendIntentFlagForProgram = SEND_INTENT_FLAG_GET_PROGRAM;
            createDatapointForProgram(propName, CommandManager.getWriteCmdIntReadProGram());
        } else if ((propName.equals(Constants.DEVICE_PROPERTIES_KEY_GET_PROGRAM)) && (aylaCallParamsForProgram.contains(propName))) {

            // The cached value is cast to String. A value of another type would throw
            // ClassCastException.
            String getprogramOrgStr = (String) prop.getValue();
            String p1start = null, p2start = null, p3start = null, p4start = null;

            String p5start = null, p6start = null;


            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }

            // Type "03" expects 26 characters holding four start times, each taken from a
            // two-character slot every six characters starting at index 2. Each slot is passed
            // through getFormat8String and then getDate.
            if (("03").equals(deviceDetail.getDeviceType()) && getprogramOrgStr != null
                    && getprogramOrgStr.length() == 26) {
                p1start = Util.getFormat8String(getprogramOrgStr.substring(2, 4));
                p2start = Util.getFormat8String(getprogramOrgStr.substring(8, 10));
                p3start = Util.getFormat8String(getprogramOrgStr.substring(14, 16));
                p4start = Util.getFormat8String(getprogramOrgStr.substring(20, 22));
                Date date = new Date(System.currentTimeMillis());
                Date p1 = getDate(p1start);
                Date p2 = getDate(p2start);
                Date p3 = getDate(p3start);
                Date p4 = getDate(p4start);
                // Comparisons are strict. Before p1, or exactly at a start time, no period is
                // posted. For example, with p1 at 06:00, p2 at 08:00 and the time 07:15, period 1
                // is sent.
                if (date.getTime() > p1.getTime() && date.getTime() < p2.getTime()) {
                    Message m1 = handler.obtainMessage(HANDLER_PERIOD, 1);
                    m1.sendToTarget();
                } else if (date.getTime() > p2.getTime() && date.getTime() < p3.getTime()) {
                    Message m = handler.obtainMessage(HANDLER_PERIOD, 2);
                    m.sendToTarget();
                } else if (date.getTime() > p3.getTime() && date.getTime() < p4.getTime()) {
                    Message m = handler.obtainMessage(HANDLER_PERIOD, 3);
                    m.sendToTarget();
                } else if (date.getTime() > p4.getTime()) {
                    Message m = handler.obtainMessage(HANDLER_PERIOD, 4);
                    m.sendToTarget();
                }
            } else if (("01").equals(deviceDetail.getDeviceType()) && getprogramOrgStr != null
                    && getprogramOrgStr.length() == 38) {
                p1start = Util.getFormat8String(getprogramOrgStr.substring(2, 4));
                p2start = Util.getFormat8String(getprogramOrgStr.substring(8, 10));
                p3start = Util.getFormat8String(getprogramOrgStr.substring(14, 16));
                p4start = Util.getFormat8String(getprogramOrgStr.substring(20, 22));
                p5start = Util.getFormat8String(getprogramOrgStr.substring(26, 28));
                p6start = Util.getFormat8String(getprogramOrgStr.substring(32, 34));
                Date date = new Date(System.currentTimeMillis());
                Date p1 = getDate(p1start);
                Date p2 = getDate(p2start);
                Date p3 = getDate(p3start);
                Date p4 = getDate(p4start);
                Date p5 = getDate(p5start);
                Date p6 = getDate(p6start);
                if (date.getTime() > p1.getTime() && date.getTime() < p2.getTime()) {
                    Message m1 = handler.obtainMessage(HANDLER_PERIOD, 1);
                    m1.sendToTarget();
                } else if (date.getTime() > p2.getTime() && date.getTime() < p3.getTime()) {
                    Message m = handler.obtainMessage(HANDLER_PERIOD, 2);
                    m.sendToTarget();
                } else if (date.getTime() > p3.getTime() && date.getTime() < p4.getTime()) {
                    Message m = handler.obtainMessage(HANDLER_PERIOD, 3);
                    m.sendToTarget();
                } else if (date.getTime() > p4.getTime() && date.getTime() < p5.getTime()) {
                    Message m = handler.obtainMessage(HANDLER_PERIOD, 4);
                    m.sendToTarget();
                } else if (date.getTime() > p5.getTime() && date.getTime() < p6.getTime()) {
                    Message m = handler.obtainMessage(HANDLER_PERIOD, 5);
                    m.sendToTarget();
                } else if (date.getTime() > p6.getTime()) {
                    Message m = handler.obtainMessage(HANDLER_PERIOD, 6);
                    m.sendToTarget();
                }
            } else if (("02").equals(deviceDetail.getDeviceType()) && getprogramOrgStr != null
                    && getprogramOrgStr.length() == 38) {
                p1start = Util.getFormat8String(getprogramOrgStr.substring(2, 4));
                p2start = Util.getFormat8String(getprogramOrgStr.substring(8, 10));
                p3start = Util.getFormat8String(getprogramOrgStr.substring(14, 16));
                p4start = Util.getFormat8String(getprogramOrgStr.substring(20, 22));
                p5start = Util.getFormat8String(getprogramOrgStr.substring(26, 28));
                p6start = Util.getFormat8String(getprogramOrgStr.substring(32, 34));
                Date date = new Date(System.currentTimeMillis());
                Date p1 = getDate(p1start);
                Date p2 = getDate(p2start);
                Date p3 = getDate(p3start);
                Date p4 = getDate(p4start);
                Date p5 = getDate(p5start);
                Date p6 = getDate(p6start);
                if (date.getTime() > p1.getTime() && date.getTime() < p2.getTime()) {
                    Message m1 = handler.obtainMessage(HANDLER_PERIOD, 1);
                    m1.sendToTarget();
                } else if (date.getTime() > p2.getTime() && date.getTime() < p3.getTime()) {
                    Message m = handler.obtainMessage(HANDLER_PERIOD, 2);
                    m.sendToTarget();
                } else if (date.getTime() > p3.getTime() && date.getTime() < p4.getTime()) {
                    Message m = handler.obtainMessage(HANDLER_PERIOD, 3);
                    m.sendToTarget();
                } else if (date.getTime() > p4.getTime() && date.getTime() < p5.getTime()) {
                    Message m = handler.obtainMessage(HANDLER_PERIOD, 4);
                    m.sendToTarget();
                } else if (date.getTime() > p5.getTime() && date.getTime() < p6.getTime()) {
                    Message m = handler.obtainMessage(HANDLER_PERIOD, 5);
                    m.sendToTarget();
                } else if (date.getTime() > p6.getTime()) {
                    Message m = handler.obtainMessage(HANDLER_PERIOD, 6);
                    m.sendToTarget();
                }
            }
        } else if ((propName.equals(Constants.DEVICE_PROPERTIES_KEY_SET_DEV_TYPE))
                && (aylaCallParamsForProgram.contains(propName))) {

            sendIntentFlagForProgram = SEND_INTENT_FLAG_GET_PROGRAM;
            createDatapointForProgram(propName, sendIntValueForProgram);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is acted on. Cancelled or other result codes leave the device untouched.
        switch (resultCode) {
            // 判斷子畫面的回應結果
            case RESULT_OK:
                String boastTime = null;
                int overrideTime = 0;
                int holdTime = 0;
                switch (requestCode) {
                    case REQUEST_CODE_BOOST:
                        // The boost count comes back as a string. Empty or null skips the write,
                        // and a non-numeric value makes parseInt throw.
                        boastTime = data.getStringExtra(Constants.MAIN_RESULTS_DATA_KEY);
                        if (!TextUtils.isEmpty(boastTime)) {
                            sendIntValue = Integer.parseInt(boastTime);
                            showLoading();
                            aylaCallParams = Constants.DEVICE_PROPERTIES_KEY_SET_BOOST;
                            Message msg = h_updatedevice_getproperties.obtainMessage(1, myApplication.device2);
                            h_updatedevice_getproperties.sendMessage(msg);
                        }
                        break;
                    case REQUEST_CODE_OVERRIDE:
                        // Override and hold return an int extra defaulting to 0. Only a positive
                        // value is written.
                        overrideTime = data.getIntExtra(Constants.MAIN_RESULTS_DATA_KEY,0);
                        if (overrideTime > 0) {
                            sendIntValue = overrideTime;
                            showLoading();
                            aylaCallParams = Constants.DEVICE_PROPERTIES_KEY_SET_OVERRIDE;
                            Message msg = h_updatedevice_getproperties.obtainMessage(1, myApplication.device2);
                            h_updatedevice_getproperties.sendMessage(msg);
                        }
                        break;
                    case REQUEST_CODE_HOLD:
                        holdTime = data.getIntExtra(Constants.MAIN_RESULTS_DATA_KEY, 0);
                        if (holdTime > 0) {
                            sendIntValue = holdTime;
                            showLoading();
                            aylaCallParams = Constants.DEVICE_PROPERTIES_KEY_SET_HOLD;
                            Message msg = h_updatedevice_getproperties.obtainMessage(1, myApplication.device2);
                            h_updatedevice_getproperties.sendMessage(msg);
                        }

                        break;
                    case REQUEST_CODE_SETTING:
                        // The unit flag defaults to true when the extra is absent. A returned name
                        // is shown as-is, without the 12-character cut.
                        isCelsius = data.getBooleanExtra("isCelsius", true);
                        String deviceName = data.getStringExtra("deviceName");
                        if (!TextUtils.isEmpty(deviceName)) {
                            deviceNameCustomTextView.setText(deviceName);
                        }
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }
                        break;
                }
                break;
        }
    }

    /** Updates the screen from the device info and device name properties **/
    private void updatedevice_getinfo() {
        String value;
        // Walks every cached property, not just the two it handles, in the order getProperties
        // returns them.
        for (AylaProperty prop : currentDevice.getProperties()) {
            if (prop.getName().equals(Constants.DEVICE_PROPERTIES_KEY_GET_DEVICE_INFO)) {
                value = (String) prop.getValue();
                refreshData(value);
            } else if (prop.getName().equals(Constants.DEVICE_PROPERTIES_KEY_SYS_DEVICE_NAME)) {
                value = (String) prop.getValue();
                if (TextUtils.isEmpty(value)) {
                    // An empty or null name shows a fixed fallback label, and importDeviceName
                    // keeps its previous value.
                    deviceNameCustomTextView.setText("Smart-KI");
                } else if (value.length() > MAX_DISPLAY_NAME_LENGTH) {
                    importDeviceName = value;
                    /**
                     * Device name顯示超過長度12則顯示"..."
                     */
                    if (value.length() > MAX_DISPLAY_NAME_LENGTH) {
                        // For example, a 15-character name becomes its first 12 characters plus
                        // "...".
                        value = value.substring(0, MAX_DISPLAY_NAME_LENGTH) + "...";
                    }
                    deviceNameCustomTextView.setText(value);
                } else {
                    importDeviceName = null;
                    deviceNameCustomTextView.setText(value);
                }
            }
        }
        // The spinner is dismissed even when neither property was found in the cache.
        dismissLoading();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling and the listener are undone here as the counterpart of onResume. No updates
        // reach a screen that is not visible.
        dismissLoading();
        if (currentDevice != null) {
            currentDevice.getAylaDevice().stopPolling();
            currentDevice.getAylaDevice().removeListener(listener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentDevice != null) {
            // Ends the device's LAN session when the activity is destroyed, including after
            // finish() from onBackPressed.
            currentDevice.getAylaDevice().stopLanSession();
        }
    }
}
