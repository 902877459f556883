package com.norsatra.frontier;

import static com.norsatra.frontier.App.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.norsatra.frontier.activity.BoostActivity;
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
        new DeviceJobsTest().phoneOnHomeWifi();
    }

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
        Shadows.shadowOf(main).receiveResult(Shadows.shadowOf(main).getNextStartedActivity(),
                Shadows.shadowOf(child).getResultCode(), Shadows.shadowOf(child).getResultIntent());
        idle();
        main.findViewById(R.id.imageview_maim_lan_or_cloud).performClick();
        idle();
    }

    @Test
    public void boostHoldUnitAndShare() {
        String email = newEmail();
        signUp(email, "secret1");
        String friend = newEmail();
        signUp(friend, "secret1");
        DeviceActivity devices = DeviceJobsTest.addDevice(follow(logIn(email, "secret1"), DeviceActivity.class), "homepassword");
        MainActivity main = openDevice(devices);

        main.findViewById(R.id.boast_image_button).performClick();
        Intent boostIntent = Shadows.shadowOf(main).peekNextStartedActivity();
        Activity boost = open(BoostActivity.class, boostIntent);
        boost.findViewById(R.id.boost_2_radio_button).performClick();
        click(boost, R.id.confirm_image_button);
        answer(main, boost);
        assertEquals(View.VISIBLE, main.findViewById(R.id.boast_relative_layout).getVisibility());
        assertEquals("2", text(main, R.id.boast_text_view));
        click(main, R.id.show_boast_image_button);
        click(main, R.id.imageview_maim_lan_or_cloud);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.boast_relative_layout).getVisibility());

        main.findViewById(R.id.hold_image_button).performClick();
        Activity hold = open(HoldActivity.class, Shadows.shadowOf(main).peekNextStartedActivity());
        String before = text(hold, R.id.start_temperature_text_view);
        click(hold, R.id.plus_image_button);
        click(hold, R.id.plus_image_button);
        assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(text(hold, R.id.start_temperature_text_view)));
        click(hold, R.id.confirm_image_button);
        answer(main, hold);
        assertEquals(View.VISIBLE, main.findViewById(R.id.hold_relative_layout).getVisibility());
        assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(text(main, R.id.hold_start_temp_text_view)));

        click(main, R.id.setting_image_button);
        SettingActivity setting = follow(main, SettingActivity.class);
        click(setting, R.id.conversion_image_button);
        Activity conversion = follow(setting, ConversionActivity.class);
        conversion.findViewById(R.id.fahrenheit_radio_button).performClick();
        click(conversion, R.id.confirm_image_button);
        assertTrue(conversion.isFinishing());
        click(main, R.id.imageview_maim_lan_or_cloud);
        assertTrue(text(main, R.id.end_temperature_text_view).contains("℉"));

        click(setting, R.id.share_image_button);
        ShareActivity share = follow(setting, ShareActivity.class);
        click(share, R.id.imageview_device_share_add);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View editor = dialog.findViewById(R.id.nameEdit) != null ? dialog.getWindow().getDecorView() : share.getWindow().getDecorView();
        ((android.widget.EditText) editor.findViewById(R.id.nameEdit)).setText(friend);
        editor.findViewById(R.id.confirm_image_button).performClick();
        idle();
        assertEquals(share.getString(R.string.device_share_success), toast());

        click(devices, R.id.image_logout);
        DeviceActivity friendDevices = follow(logIn(friend, "secret1"), DeviceActivity.class);
        assertEquals(1, ((HorizontalListView) friendDevices.findViewById(R.id.choose_device_list_view)).getAdapter().getCount());
    }
}
