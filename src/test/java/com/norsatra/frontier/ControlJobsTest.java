/*
 * Drives a registered thermostat end to end through its control screens: boost, hold, override,
 * vacation, the weekly program, unit conversion, sharing, renaming and calibration. Each test
 * signs up a fresh account, adds a device through DeviceJobsTest.addDevice and opens it with
 * openDevice. Child screens are opened from the intent MainActivity started, and answer feeds
 * their result back into MainActivity before it redraws. unregisterElsewhere removes the device
 * from the cloud partway through, so later writes are refused; several tests use this to check
 * that a refused write leaves the screen usable.
 */
package com.norsatra.frontier;

import static com.norsatra.frontier.App.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import android.widget.DatePicker;
import android.widget.SeekBar;

import com.norsatra.frontier.activity.BoostActivity;
import com.norsatra.frontier.activity.DatePickerActivity;
import com.norsatra.frontier.activity.EditNameActivity;
import com.norsatra.frontier.activity.OverrideActivity;
import com.norsatra.frontier.activity.Program4SettingActivity;
import com.norsatra.frontier.activity.Program6SettingActivity;
import com.norsatra.frontier.activity.ProgramTypeAActivity;
import com.norsatra.frontier.activity.SetUpActivity;
import com.norsatra.frontier.activity.VacationActivity;
import com.norsatra.frontier.moudle.DeviceDetail;

import android.content.DialogInterface;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import org.robolectric.shadows.ShadowAlertDialog;
import com.norsatra.frontier.activity.ConversionActivity;
import com.norsatra.frontier.activity.DeviceActivity;
import com.norsatra.frontier.activity.HoldActivity;
import com.norsatra.frontier.activity.MainActivity;
import com.norsatra.frontier.activity.SettingActivity;
import com.norsatra.frontier.activity.ShareActivity;
import com.norsatra.frontier.view.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ControlJobsTest {

    @org.junit.Before
    public void phoneOnHomeWifi() {
        // Reuses DeviceJobsTest's fake connected Wi-Fi and scan results; the new DeviceJobsTest
        // instance brings its own random device SSID.
        new DeviceJobsTest().phoneOnHomeWifi();
    }

    /**
     * Opens the first device in the list with a raw down/up touch pair on its house layout rather
     * than performClick, then follows the MainActivity it started and lets it load.
     */
    private static MainActivity openDevice(DeviceActivity devices) {
        View house = ((HorizontalListView) devices.findViewById(R.id.choose_device_list_view)).getChildAt(0)
                .findViewById(R.id.device_house_relative_layout);
        house.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        house.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        MainActivity main = follow(devices, MainActivity.class);
        idle();
        return main;
    }

    private static void answer(MainActivity main, Activity child) {
        // Robolectric only records started activities, so the child's result code and intent are
        // handed to main by hand, paired with the intent main started. That intent must still be
        // queued, which is why callers peek at it rather than take it. The following LAN/cloud
        // click is the same one refresh makes and redraws main.
        Shadows.shadowOf(main).receiveResult(Shadows.shadowOf(main).getNextStartedActivity(),
                Shadows.shadowOf(child).getResultCode(), Shadows.shadowOf(child).getResultIntent());
        idle();
        main.findViewById(R.id.imageview_maim_lan_or_cloud).performClick();
        idle();
    }

    @Test
    public void boostHoldUnitAndShare() {
        // Two accounts are needed: the owner adds the device and the friend receives the share.
        String email = newEmail();
        signUp(email, "secret1");
        String friend = newEmail();
        signUp(friend, "secret1");
        DeviceActivity devices = DeviceJobsTest.addDevice(follow(logIn(email, "secret1"), DeviceActivity.class), "homepassword");
        MainActivity main = openDevice(devices);

        main.findViewById(R.id.boast_image_button).performClick();
        // Peeking leaves the intent queued for answer, which takes it with getNextStartedActivity
        // to route the boost result.
        Intent boostIntent = Shadows.shadowOf(main).peekNextStartedActivity();
        Activity boost = open(BoostActivity.class, boostIntent);
        boost.findViewById(R.id.boost_2_radio_button).performClick();
        click(boost, R.id.confirm_image_button);
        answer(main, boost);
        assertEquals(View.VISIBLE, main.findViewById(R.id.boast_relative_layout).getVisibility());
        // The panel shows the 2 chosen with the radio button above.
        assertEquals("2", text(main, R.id.boast_text_view));
        // Pressing the show button and then refreshing hides the boost panel again.
        click(main, R.id.show_boast_image_button);
        click(main, R.id.imageview_maim_lan_or_cloud);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.boast_relative_layout).getVisibility());

        main.findViewById(R.id.hold_image_button).performClick();
        Activity hold = open(HoldActivity.class, Shadows.shadowOf(main).peekNextStartedActivity());
        String before = text(hold, R.id.start_temperature_text_view);
        click(hold, R.id.plus_image_button);
        click(hold, R.id.plus_image_button);
        // Two presses of plus raise the displayed whole temperature by exactly one, for example 20
        // becomes 21.
        assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(text(hold, R.id.start_temperature_text_view)));
        click(hold, R.id.confirm_image_button);
        answer(main, hold);
        assertEquals(View.VISIBLE, main.findViewById(R.id.hold_relative_layout).getVisibility());
        assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(text(main, R.id.hold_start_temp_text_view)));

        // The returned setting screen is reused below to reach sharing.
        SettingActivity setting = switchUnit(main, R.id.fahrenheit_radio_button);
        assertTrue(text(main, R.id.end_temperature_text_view).contains("℉"));

        click(setting, R.id.share_image_button);
        ShareActivity share = follow(setting, ShareActivity.class);
        // An empty address is refused with the input-null toast.
        shareWith(share, "");
        assertEquals(share.getString(R.string.device_share_input_null), toast());
        shareWith(share, friend);
        assertEquals(share.getString(R.string.device_share_success), toast());
        HorizontalListView shares = share.findViewById(R.id.share_list_view);
        assertEquals(1, shares.getAdapter().getCount());
        // Logging in as the friend lists exactly the one shared device.
        assertEquals(1, deviceCount(follow(logIn(friend, "secret1"), DeviceActivity.class)));

        // The owner logs back in so the share can be removed; the share list read below is still
        // the one from the earlier share screen.
        follow(logIn(email, "secret1"), DeviceActivity.class);
        // A down and an up one second apart, with matching event times, form a long press on the
        // share entry, which brings up the delete confirmation.
        long down = SystemClock.uptimeMillis();
        shares.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shares.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(share.getString(R.string.device_delete_share_success), toast());
        assertEquals(0, shares.getAdapter().getCount());
        // After removal the friend's device list is empty again.
        assertEquals(0, deviceCount(follow(logIn(friend, "secret1"), DeviceActivity.class)));
    }

    /**
     * Changes the temperature unit through setting and conversion, then refreshes main so it
     * redraws in the new unit; conversion has to finish on confirm for the assertion to hold.
     */
    private static SettingActivity switchUnit(MainActivity main, int unit) {
        click(main, R.id.setting_image_button);
        SettingActivity setting = follow(main, SettingActivity.class);
        click(setting, R.id.conversion_image_button);
        Activity conversion = follow(setting, ConversionActivity.class);
        conversion.findViewById(unit).performClick();
        click(conversion, R.id.confirm_image_button);
        assertTrue(conversion.isFinishing());
        refresh(main);
        return setting;
    }

    private static void shareWith(ShareActivity share, String email) {
        click(share, R.id.imageview_device_share_add);
        // The address dialog is looked up as the latest dialog, so no other dialog may open
        // between the add click and this line.
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.nameEdit)).setText(email);
        dialog.findViewById(R.id.confirm_image_button).performClick();
        idle();
    }

    private static int deviceCount(DeviceActivity devices) {
        // Counts the adapter's entries, not the child views laid out.
        return ((HorizontalListView) devices.findViewById(R.id.choose_device_list_view)).getAdapter().getCount();
    }

    private static MainActivity newDevice() {
        // Each call makes its own account and device, so tests share no device state.
        String email = newEmail();
        signUp(email, "secret1");
        return openDevice(DeviceJobsTest.addDevice(follow(logIn(email, "secret1"), DeviceActivity.class), "homepassword"));
    }

    private static void refresh(MainActivity main) {
        click(main, R.id.imageview_maim_lan_or_cloud);
    }

    /** The owner removes the device from the account on another phone. */
    private static void unregisterElsewhere(MainActivity main) {
        com.mitenia.aylasdk.cloud.AylaCloud cloud = com.mitenia.aylasdk.cloud.AylaCloud.of(com.mitenia.aylasdk.AylaSystemSettings.ServiceLocation.USA);
        // The DSN is the one the app holds for the open device.
        String dsn = ((MyApplication) main.getApplication()).device2.dsn;
        // The owner's address comes from the cloud's record for that DSN; any failure becomes an
        // AssertionError, so the test fails at this call rather than at a later check.
        try {
            cloud.unregister(dsn, cloud.device(dsn).ownerEmail);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main thread run until the latest loading dialog closes. */
    private static void waitForLoading() {
        idleUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void overrideStopsAtItsMaximumAndCancels() {
        MainActivity main = newDevice();
        main.findViewById(R.id.override_image_button).performClick();
        Activity override = open(OverrideActivity.class, Shadows.shadowOf(main).peekNextStartedActivity());
        // Seventy presses go past the top of the range; the display stops at 35.
        for (int i = 0; i < 70; i++) {
            click(override, R.id.plus_image_button);
        }
        assertEquals("35", text(override, R.id.start_temperature_text_view));
        click(override, R.id.confirm_image_button);
        // The result carries the temperature scaled by 256, so 35 arrives as 8960.
        assertEquals(35 * 256, Shadows.shadowOf(override).getResultIntent().getIntExtra(Constants.MAIN_RESULTS_DATA_KEY, 0));
        answer(main, override);
        assertEquals(View.VISIBLE, main.findViewById(R.id.override_relative_layout).getVisibility());
        assertEquals("35", text(main, R.id.override_start_temp_text_view));
        click(main, R.id.show_override_image_button);
        refresh(main);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.override_relative_layout).getVisibility());
    }

    @Test
    public void vacationNeedsAnEndAfterItsStart() {
        MainActivity main = newDevice();
        click(main, R.id.vacation_image_button);
        VacationActivity vacation = follow(main, VacationActivity.class);
        // With no dates chosen, the confirm is refused and the screen stays open.
        click(vacation, R.id.confirm_image_button);
        assertEquals("start date must before end time.", toast());
        assertFalse(vacation.isFinishing());

        // a start already past, 12 AM today, begins now
        click(vacation, R.id.start_date_image_button);
        DatePickerActivity picker = follow(vacation, DatePickerActivity.class);
        ((android.widget.NumberPicker) picker.findViewById(R.id.number_picker)).setValue(12);
        // The number picker and the AM/PM text field together set the start hour.
        type(picker, R.id.text_12h_flag, "AM");
        click(picker, R.id.confirm_image_button);
        vacation = follow(picker, VacationActivity.class);
        // The end date is tomorrow.
        vacation = pickDate(vacation, R.id.end_date_image_button, 1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        click(vacation, R.id.confirm_image_button);
        assertTrue(vacation.isFinishing());
        // hour is the current time cut to the whole hour; end is the same moment one day later.
        Calendar hour = Calendar.getInstance();
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) hour.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);
        // Formats the span in whole hours as four hex digits. A normal day gives 24 hours, "0018",
        // so the expected value is "01" "0000" "1800"; a day with a clock change gives 23 or 25
        // instead.
        String hours = String.format("%04x", (end.getTimeInMillis() - hour.getTimeInMillis()) / 3600000);
        // antifreeze status, start 0 hours from now, end in hours with the two bytes swapped
        assertEquals("01" + "0000" + hours.substring(2) + hours.substring(0, 2), ((MyApplication) main.getApplication()).device2
                .getProperty(Constants.DEVICE_PROPERTIES_KEY_SET_VACATION).getValue());

        refresh(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.vacation_relative_layout).getVisibility());
        // Calendar.MONTH counts from zero, hence the +1: a tomorrow of 5 March has MONTH 2 and
        // shows as "3/5".
        assertTrue(text(main, R.id.al_text_view).startsWith("TO\n" + (tomorrow.get(Calendar.MONTH) + 1) + "/" + tomorrow.get(Calendar.DAY_OF_MONTH)));
        click(main, R.id.show_vacation_image_button);
        refresh(main);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.vacation_relative_layout).getVisibility());

        click(main, R.id.vacation_image_button);
        vacation = pickDate(follow(main, VacationActivity.class), R.id.end_date_image_button, 1);
        // Removing the device in the cloud after the dates are picked makes the confirm's write
        // fail.
        unregisterElsewhere(main);
        click(vacation, R.id.confirm_image_button);
        assertTrue(toast().contains("device not found"));
        assertFalse("a refused write leaves the screen usable", org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // The refused write leaves the vacation screen open.
        assertFalse(vacation.isFinishing());
    }

    /** Picks the date days from today with the given button; returns the vacation screen that follows. */
    private static VacationActivity pickDate(VacationActivity vacation, int button, int days) {
        click(vacation, button);
        DatePickerActivity picker = follow(vacation, DatePickerActivity.class);
        // Calendar.MONTH and DatePicker's month both count from zero, so the fields pass straight
        // through; days of 0 gives today.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(picker, R.id.confirm_image_button);
        return follow(picker, VacationActivity.class);
    }

    @Test
    public void weeklyProgramEditConfirmReadBackAndCopy() {
        MainActivity main = newDevice();
        Program4SettingActivity program = program4(main);
        // Period 1 of a new device starts at 6:00 AM.
        assertEquals("6:00 AM", text(program, R.id.period_1_time_text_view));

        click(program, R.id.period_2_image_view);
        String saved = text(program, R.id.period_2_start_temperature_text_view);
        SeekBar temp = program.findViewById(R.id.temp_seekbar);
        // SeekBar clamps progress beyond its maximum, so 1000 lands on the top of the range.
        temp.setProgress(1000);
        assertEquals("the slider ends at 35.0 ℃", "35", text(program, R.id.period_2_start_temperature_text_view));
        SeekBar time = program.findViewById(R.id.time_seekbar);
        SeekBar.OnSeekBarChangeListener timeListener = Shadows.shadowOf(time).getOnSeekBarChangeListener();
        // Touching the time slider starts an edit, which cancel must throw away together with the
        // temperature change.
        timeListener.onStartTrackingTouch(time);
        click(program, R.id.cancel_image_button);
        // Waits out any loading dialog the cancel opened before reading the text.
        waitForLoading();
        assertEquals("cancel drops the edit", saved, text(program, R.id.period_2_start_temperature_text_view));
        // Temperature progress 36 and time progress 6, set between start and stop of tracking, are
        // read back below as 23 and 7:10 AM.
        temp.setProgress(36);
        timeListener.onStartTrackingTouch(time);
        time.setProgress(6);
        timeListener.onStopTrackingTouch(time);
        click(program, R.id.confirm_image_button);
        waitForLoading();

        // Tuesday keeps its own program, so Monday's edit did not reach it.
        click(program, R.id.tuesday_text_view);
        waitForLoading();
        assertNotEquals("23", text(program, R.id.period_2_start_temperature_text_view));
        // Monday shows the confirmed edit again after its load.
        click(program, R.id.monday_text_view);
        waitForLoading();
        assertEquals("23", text(program, R.id.period_2_start_temperature_text_view));
        assertEquals("7:10 AM", text(program, R.id.period_2_time_text_view));

        // After copy, the Tuesday and Sunday clicks mark the days that confirm copies Monday's
        // program to.
        click(program, R.id.copy_image_button);
        click(program, R.id.tuesday_text_view);
        click(program, R.id.sunday_text_view);
        click(program, R.id.confirm_image_button);
        waitForLoading();
        for (int day : new int[]{R.id.sunday_text_view, R.id.tuesday_text_view}) {
            click(program, day);
            waitForLoading();
            assertEquals("23", text(program, R.id.period_2_start_temperature_text_view));
        }
        // Wednesday was not marked and keeps its own value.
        click(program, R.id.wednesday_text_view);
        waitForLoading();
        assertNotEquals("23", text(program, R.id.period_2_start_temperature_text_view));

        program.onBackPressed();
        ProgramTypeAActivity type = follow(program, ProgramTypeAActivity.class);
        click(type, R.id.program_6_image_view);
        Activity six = follow(type, Program6SettingActivity.class);
        waitForLoading();
        assertEquals("10:00 PM", text(six, R.id.period_6_time_text_view));
        assertEquals("the device already has this type", View.INVISIBLE, six.findViewById(R.id.confirm_image_button).getVisibility());

        switchUnit(main, R.id.fahrenheit_radio_button);
        program = program4(main);
        // 21.0 ℃ × 9/5 + 32 = 69.8, shown rounded as 70 ℉.
        assertEquals("21.0 ℃ in ℉", "70", text(program, R.id.period_3_start_temperature_text_view));
        // Progress 33 sets period 3 to 73 ℉, as the check after switching back shows.
        click(program, R.id.period_3_image_view);
        ((SeekBar) program.findViewById(R.id.temp_seekbar)).setProgress(33);
        click(program, R.id.confirm_image_button);
        waitForLoading();
        switchUnit(main, R.id.celsius_radio_button);
        program = program4(main);
        // (73 − 32) × 5/9 ≈ 22.78 ℃, shown split into the whole 22 and the end text ".8℃".
        assertEquals("73 ℉ in ℃", "22", text(program, R.id.period_3_start_temperature_text_view));
        assertEquals(".8℃", text(program, R.id.period_3_end_temperature_text_view));

        // a day that fails to load leaves the sliders without effect
        unregisterElsewhere(main);
        // With the device gone, the Thursday load fails and shows an Error alert.
        click(program, R.id.thursday_text_view);
        assertEquals("Error", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((SeekBar) program.findViewById(R.id.temp_seekbar)).setProgress(20);
        // Moving the sliders after the failed load, including the end of a time drag, must not
        // throw; no other check is made here.
        timeListener = Shadows.shadowOf((SeekBar) program.findViewById(R.id.time_seekbar)).getOnSeekBarChangeListener();
        timeListener.onStopTrackingTouch(program.findViewById(R.id.time_seekbar));

        // leaving while a write or a load runs closes its loading dialog
        org.robolectric.android.controller.ActivityController<ProgramTypeAActivity> chooser =
                org.robolectric.Robolectric.buildActivity(ProgramTypeAActivity.class, new Intent().putExtra("deviceType", "03")).setup();
        // Picking program 4 starts a load, and the chooser is then destroyed while that load runs.
        chooser.get().findViewById(R.id.program_4_image_view).performClick();
        chooser.pause().stop().destroy();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Creating and destroying the program screen at once covers a screen whose own load is
        // still running.
        org.robolectric.Robolectric.buildActivity(Program4SettingActivity.class, new Intent().putExtra("deviceType", "03")).create().destroy();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        idle();
    }

    /**
     * Opens Program4SettingActivity from main through the type chooser and returns once its
     * loading dialog closes.
     */
    private static Program4SettingActivity program4(MainActivity main) {
        click(main, R.id.pro_view_image_button);
        ProgramTypeAActivity type = follow(main, ProgramTypeAActivity.class);
        click(type, R.id.program_4_image_view);
        Program4SettingActivity program = follow(type, Program4SettingActivity.class);
        waitForLoading();
        return program;
    }

    @Test
    public void renameAndCalibrate() {
        MainActivity main = newDevice();
        click(main, R.id.setting_image_button);
        SettingActivity setting = follow(main, SettingActivity.class);
        click(setting, R.id.edit_name_image_button);
        Activity edit = follow(setting, EditNameActivity.class);
        type(edit, R.id.device_name_text_view, "Hall");
        click(edit, R.id.confirm_image_button);
        // The rename screen finishes only after its write returns, so the test idles until then.
        idleUntil(edit::isFinishing);
        assertTrue(edit.isFinishing());
        refresh(main);
        // refresh makes main show the new name.
        assertEquals("Hall", text(main, R.id.device_name_text_view));

        click(setting, R.id.set_up_image_button);
        Activity setUp = follow(setting, SetUpActivity.class);
        // Choosing 12 reads back from the device info as calibration state "0c", which is 12 in
        // two hex digits.
        click(setUp, R.id.set_up_12_text_view);
        click(setUp, R.id.confirm_image_button);
        assertTrue(setUp.isFinishing());
        DeviceDetail detail = new DeviceDetail();
        detail.setDeviceDetailByResponseString((String) ((MyApplication) main.getApplication()).device2
                .getProperty(Constants.DEVICE_PROPERTIES_KEY_GET_DEVICE_INFO).getValue());
        assertEquals("0c", detail.getCalibrationState());

        click(setting, R.id.edit_name_image_button);
        edit = follow(setting, EditNameActivity.class);
        type(edit, R.id.device_name_text_view, "Den");
        // The second rename is refused because the device was removed in the cloud.
        unregisterElsewhere(main);
        click(edit, R.id.confirm_image_button);
        idleUntil(() -> toast().contains("device not found"));
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // A dialog's context wraps the activity that made it, so unwrapping it picks out the
            // edit screen's dialogs; only those must be closed.
            boolean ofEdit = ((android.view.ContextThemeWrapper) dialog.getContext()).getBaseContext() == edit;
            assertFalse("a refused rename leaves the screen usable", ofEdit && dialog.isShowing());
        }
    }
}
