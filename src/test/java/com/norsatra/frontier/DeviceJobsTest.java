/*
 * Covers account-level device tasks: adding a thermostat through Wi-Fi setup, then listing,
 * opening and powering it. It also covers removing a device by dragging it to the trash, leaving
 * the app with two back presses, and two password screens. Before each test, phoneOnHomeWifi fakes
 * a connected Wi-Fi link and a scan holding one secured home network and one open network named
 * like a device. setUpDevice and addDevice walk the add flow against that scan, and
 * ControlJobsTest uses them as well. Each test logs in with a freshly signed-up account, so its
 * device list starts empty.
 */
package com.norsatra.frontier;

import static com.norsatra.frontier.App.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import com.norsatra.frontier.activity.DeviceAPSettingActivity;
import com.norsatra.frontier.activity.DeviceActivity;
import com.norsatra.frontier.activity.EditPasswordActivity;
import com.norsatra.frontier.activity.MainActivity;
import com.norsatra.frontier.activity.PasswordErrorActivity;
import com.norsatra.frontier.activity.SearchActivity;
import com.norsatra.frontier.activity.SettingActivity;
import com.norsatra.frontier.view.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * A random 12-character upper-case suffix gives each test instance its own device SSID.
     */
    private final String deviceSsid = "NorsaTra-" + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();

    @Before
    public void phoneOnHomeWifi() {
        // a new app process starts with no setup in progress
        ReflectionHelpers.setField(tw.rendalia.norsatra.SetupManager.getInstance(), "_aylaSetup", null);
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The home network is WPA2-secured at −50 dBm and the device network is open at −40 dBm;
        // setUpDevice expects exactly one device in the search and one network in the network list
        // out of these two.
        Shadows.shadowOf(wifi).setScanResults(Arrays.asList(scan("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50), scan(deviceSsid, "[ESS]", -40)));
    }

    private static ScanResult scan(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    /** Adds the thermostat from DeviceActivity's add button; returns the device list afterwards. */
    static DeviceActivity addDevice(DeviceActivity devices, String password) {
        return follow(setUpDevice(devices, password), DeviceActivity.class);
    }

    /** Goes through Wi-Fi setup up to sending the home network's password; returns the setup screen. */
    static DeviceAPSettingActivity setUpDevice(DeviceActivity devices, String password) {
        click(devices, R.id.imageview_device_list_add);
        SearchActivity search = follow(devices, SearchActivity.class);
        // One second of main-thread time lets the search fill its list before the count is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        HorizontalListView found = search.findViewById(R.id.device_list_view);
        assertEquals(1, found.getAdapter().getCount());
        found.getChildAt(0).findViewById(R.id.device_image_view).performClick();
        DeviceAPSettingActivity setup = follow(search, DeviceAPSettingActivity.class);
        ListView networks = setup.findViewById(R.id.listview_device_ap_list);
        assertEquals(1, networks.getAdapter().getCount());
        // Row 0 is the only network offered.
        networks.performItemClick(null, 0, 0);
        idle();
        android.widget.EditText field = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edittext_wifi_password_input);
        // Show password clears the transformation method, so the typed text is visible.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.show_password).performClick();
        assertNull(field.getTransformationMethod());
        typePassword(ShadowAlertDialog.getLatestAlertDialog(), password);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_wifi_confirm).performClick();
        idle();
        return setup;
    }

    private static void typePassword(android.app.Dialog dialog, String text) {
        ((android.widget.EditText) dialog.findViewById(R.id.edittext_wifi_password_input)).setText(text);
    }

    private static DeviceActivity loggedIn() {
        // Each call signs up a new address, so the device list starts empty.
        String email = newEmail();
        signUp(email, "secret1");
        return follow(logIn(email, "secret1"), DeviceActivity.class);
    }

    @Test
    public void addDeviceThenListOpenAndPowerIt() {
        DeviceActivity devices = loggedIn();
        assertEquals("2.0.18", text(devices, R.id.version_text_view));
        // A password of "short" is answered with a password-incorrect alert, and back then returns
        // to the search screen.
        DeviceAPSettingActivity setup = setUpDevice(devices, "short");
        assertEquals("Device password incorrect", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        drain();
        setup.onBackPressed();
        idle();
        follow(setup, SearchActivity.class);

        devices = addDevice(loggedIn(), "homepassword");
        HorizontalListView list = devices.findViewById(R.id.choose_device_list_view);
        assertEquals(1, list.getAdapter().getCount());
        // The count label matches the one added device.
        assertEquals("1", text(devices, R.id.count_text_view));
        View row = list.getChildAt(0);
        // Temperatures show in Celsius until the unit is changed.
        assertTrue(((android.widget.TextView) row.findViewById(R.id.temperature_text_view)).getText().toString().endsWith("℃"));

        // A raw down/up pair opens the device, as in ControlJobsTest.openDevice.
        row.findViewById(R.id.device_house_relative_layout).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.findViewById(R.id.device_house_relative_layout).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        MainActivity main = follow(devices, MainActivity.class);
        com.mitenia.aylasdk.AylaProperty clock = ((MyApplication) main.getApplication()).device2.getAylaDevice()
                .getProperty(Constants.DEVICE_PROPERTIES_KEY_SET_CLOCK);
        // The clock property gets a value only after opening the device has set it, so the test
        // waits for it.
        idleUntil(() -> clock.getValue() != null);
        assertNotNull("the device clock is set", clock.getValue());
        assertFalse(text(main, R.id.start_temperature_text_view).isEmpty());

        View power = main.findViewById(R.id.power_image_view);
        // The first power press disables the boost button, and the second enables it again.
        click(main, R.id.power_image_view);
        assertFalse(main.findViewById(R.id.boast_image_button).isEnabled());
        click(main, R.id.power_image_view);
        assertTrue(main.findViewById(R.id.boast_image_button).isEnabled());
    }

    private static void touch(View view, int action, int x, int y) {
        // Each event has down time and event time 0, and the main thread runs after every event.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    /** Holds the device, drags it onto the trash and lets go; returns the confirmation dialog. */
    private static android.app.AlertDialog dragToTrash(DeviceActivity devices) {
        View house = ((HorizontalListView) devices.findViewById(R.id.choose_device_list_view)).getChildAt(0)
                .findViewById(R.id.device_house_relative_layout);
        // Pending work is drained first, so the latest dialog read at the end comes from the drag.
        drain();
        int[] trash = new int[2];
        // The trash's screen position is the drop target; one pixel inside its corner lands on it.
        devices.findViewById(R.id.trash_image_view).getLocationOnScreen(trash);
        touch(house, android.view.MotionEvent.ACTION_DOWN, 0, 0);
        touch(house, android.view.MotionEvent.ACTION_MOVE, 150, 150);
        touch(house, android.view.MotionEvent.ACTION_MOVE, trash[0] + 1, trash[1] + 1);
        touch(house, android.view.MotionEvent.ACTION_UP, trash[0] + 1, trash[1] + 1);
        // A drag must not start MainActivity the way a tap on the device does.
        assertNull(Shadows.shadowOf(devices).getNextStartedActivity());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void dragToTrashRemovesTheDeviceAfterConfirmation() {
        DeviceActivity devices = addDevice(loggedIn(), "homepassword");
        HorizontalListView list = devices.findViewById(R.id.choose_device_list_view);
        // Declining keeps the device in the list.
        dragToTrash(devices).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());

        android.app.AlertDialog confirm = dragToTrash(devices);
        // A title click while the confirmation is up does not stop the confirmation from removing
        // the device.
        click(devices, R.id.text_device_list_title);
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(devices.getString(R.string.unregister_success), toast());
        assertEquals(0, list.getAdapter().getCount());
        // The app's device map is emptied as well as the list.
        assertTrue(((MyApplication) devices.getApplication()).aylaDeviceMap.isEmpty());
        // A further title click leaves the list empty.
        click(devices, R.id.text_device_list_title);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void backTwiceExits() {
        DeviceActivity devices = loggedIn();
        SecurityManager original = System.getSecurityManager();
        int[] exits = {0};
        // The security manager turns the app's exit into a SecurityException and counts each
        // attempt, so the test process keeps running.
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission check means only exit is intercepted.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits[0]++;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The first back press only warns with the exit toast.
            devices.onBackPressed();
            assertEquals(devices.getString(R.string.exit_toast), toast());
            assertEquals(0, exits[0]);
            try {
                devices.onBackPressed();
            } catch (SecurityException expected) {
                // the app asked to end the process
            }
            assertEquals(1, exits[0]);
        } finally {
            // The original manager is restored even when an assertion fails, so later tests are
            // unaffected.
            System.setSecurityManager(original);
        }
    }

    @Test
    public void oldScreensCheckTheirEntries() {
        Activity edit = open(EditPasswordActivity.class);
        // Three characters are refused with the password toast; four are accepted.
        type(edit, R.id.password_edit_text, "abc");
        type(edit, R.id.password_confirm_edit_text, "abc");
        click(edit, R.id.confirm_image_button);
        assertEquals(edit.getString(R.string.toast_password), toast());
        type(edit, R.id.password_edit_text, "abcd");
        type(edit, R.id.password_confirm_edit_text, "abcd");
        click(edit, R.id.confirm_image_button);
        assertEquals(edit.getString(R.string.toast_password_successful), toast());
        follow(edit, SettingActivity.class);

        Activity error = open(PasswordErrorActivity.class);
        // "12" is refused, while "1234" opens a dialog.
        type(error, R.id.password_edit_text, "12");
        click(error, R.id.confirm_image_button);
        assertEquals(error.getString(R.string.toast_password), toast());
        type(error, R.id.password_edit_text, "1234");
        click(error, R.id.confirm_image_button);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // The error broadcast closes that dialog.
        error.sendBroadcast(new android.content.Intent("com.example.bluetooth.le.ACTION_ERROR"));
        idle();
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        click(error, R.id.confirm_image_button);
        // After a second confirm, the data broadcast finishes the screen and starts MainActivity.
        error.sendBroadcast(new android.content.Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"));
        idle();
        assertTrue(error.isFinishing());
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(error).getNextStartedActivity().getComponent().getClassName());
    }
}
