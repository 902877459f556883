/*
 * Exercises the program, clock, timezone and calibration helpers against one device that each
 * test's setup creates in the cloud object returned by AylaCloud.of, registers to a freshly
 * signed-up account and loads through DeviceManager. Tests change the device by writing properties
 * through write() and read them back with the helper under test. Each asynchronous step is
 * followed by an idle, idleUntil or looper call so its callback has run before the assertions.
 * ProgramHelper's last requested program is static and shared, so setup clears it and the
 * freshness test sets and clears it itself.
 */
package com.norsatra.frontier;

import static com.norsatra.frontier.App.*;
import static org.junit.Assert.*;

import com.mitenia.aylasdk.AylaDatapoint;
import com.mitenia.aylasdk.AylaSystemSettings;
import com.mitenia.aylasdk.cloud.AylaCloud;
import com.norsatra.frontier.activity.DeviceActivity;
import com.norsatra.frontier.util.DeviceManager;
import com.norsatra.frontier.util.NorsaTraDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import tw.rendalia.norsatra.ProgramHelper;
import tw.rendalia.norsatra.SetClockHelper;
import tw.rendalia.norsatra.TimezoneHelper;

/** Rules under the device jobs, run against a thermostat registered to a signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    /**
     * The first device DeviceManager lists after setup; each test gets a new one.
     */
    private NorsaTraDevice device;

    @Before
    public void registeredDevice() {
        String email = newEmail();
        signUp(email, "secret1");
        follow(logIn(email, "secret1"), DeviceActivity.class);
        // The DSN takes characters 4 to 11 of the email, so newEmail must give at least 12
        // characters or substring throws.
        String dsn = "AC000W" + email.substring(4, 12);
        AylaCloud cloud = AylaCloud.of(AylaSystemSettings.ServiceLocation.USA);
        cloud.device(dsn);
        cloud.deviceOnline(dsn, "token");
        // register declares a checked exception; wrapping it in AssertionError lets setup skip a
        // throws clause while a failed registration still stops the test.
        try {
            cloud.register(dsn, "token", email);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        List<NorsaTraDevice> devices = new ArrayList<>();
        // The list arrives through a callback; idle() lets it run before get(0), which throws if
        // no device was loaded.
        DeviceManager.getInstance().getDeviceList(devices::addAll, null);
        idle();
        device = devices.get(0);
        // A last request left by an earlier test would change getProgram's freshness answer, so it
        // is reset here.
        ProgramHelper.Companion.setLastReqProgram(null);
    }

    private void write(String name, Object value) {
        // Success is ignored and the failure callback is null; idle() then runs the queued work so
        // the property holds the new value before the next read.
        device.setProperty(name, value, obj -> { }, null);
        idle();
    }

    private static ProgramHelper.Period[] periods(int count) {
        ProgramHelper.Period[] periods = new ProgramHelper.Period[count];
        // Example: i = 1 gives Period(7, 30, 19, 5); the fourth argument alternates 0 and 5, so
        // neighbouring periods differ in all but the second argument.
        for (int i = 0; i < count; i++) {
            periods[i] = new ProgramHelper.Period(4 + i * 3, 30, 18 + i, i % 2 * 5);
        }
        return periods;
    }

    private Exception getProgram(int day, int type, int retries) {
        // Starts as a sentinel so a callback that never ran reads as "no answer", distinct from
        // the null passed on success. The result is read as soon as getProgram returns, so only an
        // answer given before then is seen.
        Exception[] result = {new Exception("no answer")};
        ProgramHelper.Companion.getProgram$frontier(day, device, type, retries, e -> {
            result[0] = e;
            return Unit.INSTANCE;
        });
        return result[0];
    }

    @Test
    public void programsReadBackAndRefuseWrongLengthOrDay() {
        // Four periods for day 2 read back field by field through the 1252C reader; asking that
        // reader for day 3, or using the 1252A reader, gives null.
        write(Constants.DEVICE_PROPERTIES_KEY_SET_PROGRAM, ProgramHelper.Companion.set1252ACHex(2, periods(4)));
        ProgramHelper.Period[] read = ProgramHelper.Companion.readTH_1252C_PROG(device, 2);
        for (int i = 0; i < 4; i++) {
            assertEquals(periods(4)[i].getTime(), read[i].getTime());
            assertEquals(periods(4)[i].getTempInt(), read[i].getTempInt());
            assertEquals(periods(4)[i].getTempDec(), read[i].getTempDec());
        }
        assertNull(ProgramHelper.Companion.readTH_1252C_PROG(device, 3));
        assertNull(ProgramHelper.Companion.readTH_1252A_PROG(device, 2));

        // Six periods are what the 1252A reader accepts; the 1252C reader refuses them.
        write(Constants.DEVICE_PROPERTIES_KEY_SET_PROGRAM, ProgramHelper.Companion.set1252ACHex(5, periods(6)));
        assertEquals(periods(6)[5].getTime(), ProgramHelper.Companion.readTH_1252A_PROG(device, 5)[5].getTime());
        assertNull(ProgramHelper.Companion.readTH_1252C_PROG(device, 5));
    }

    @Test
    public void getProgramChecksFreshnessLengthDayAndType() {
        write(Constants.DEVICE_PROPERTIES_KEY_SET_PROGRAM, ProgramHelper.Companion.set1252ACHex(2, periods(4)));
        assertNull(getProgram(2, ProgramHelper.TH_1252C, 0));
        assertTrue(getProgram(3, ProgramHelper.TH_1252C, 0).getMessage().contains("expect: 03"));
        assertTrue(getProgram(2, ProgramHelper.TH_1252A, 0).getMessage().contains("length 38"));

        // A last request dated a minute ahead makes the stored property older than the request,
        // which getProgram reports as "old data".
        ProgramHelper.Companion.setLastReqProgram(new AylaDatapoint<>(2, new Date(System.currentTimeMillis() + 60000)));
        assertEquals("old data", getProgram(2, ProgramHelper.TH_1252C, 0).getMessage());

        // a retry reads again 3 s later and takes the answer that has come by then
        Exception[] result = {new Exception("no answer")};
        ProgramHelper.Companion.getProgram$frontier(2, device, ProgramHelper.TH_1252C, 1, e -> {
            result[0] = e;
            return Unit.INSTANCE;
        });
        // The last request is still the future date set above, so the first read is stale and,
        // with one retry left, nothing answers yet.
        assertEquals("no answer", result[0].getMessage());
        // Clearing the last request before the retry lets the read made 3 s later pass the
        // freshness check and answer null.
        ProgramHelper.Companion.setLastReqProgram(null);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(result[0]);

        // A value holding only the day byte is too short for any program.
        write(Constants.DEVICE_PROPERTIES_KEY_SET_PROGRAM, "02");
        assertTrue(getProgram(2, ProgramHelper.TH_1252C, 0).getMessage().startsWith("length <= 2"));
    }

    @Test
    public void aProgramWriteThatFailsAtOnceStillAnswers() {
        android.app.Activity screen = open(DeviceActivity.class);
        // Removing set_program from the cloud's copy of the device makes the write fail at once;
        // the callback must still receive that error.
        AylaCloud.of(AylaSystemSettings.ServiceLocation.USA).device(device.dsn).properties.remove(Constants.DEVICE_PROPERTIES_KEY_SET_PROGRAM);
        Exception[] result = {null};
        ProgramHelper.Companion.setTypeAProgramWith(screen, device, ProgramHelper.TH_1252C, java.util.Collections.singletonList(1), periods(4), e -> result[0] = e);
        idleUntil(() -> result[0] != null);
        assertEquals("Cannot find property: set_program", result[0].getMessage());
    }

    /** The clock the device was last sent, once the helper's threads have had time to send one. */
    private Object clock() {
        long until = System.currentTimeMillis() + 300;
        // Runs queued work until 300 ms of wall-clock time pass, so each clock() call costs at
        // least that long.
        idleUntil(() -> System.currentTimeMillis() > until);
        return device.getAylaDevice().getProperty(Constants.DEVICE_PROPERTIES_KEY_SET_CLOCK).getValue();
    }

    @Test
    public void clockIsSentOnceAfterAFreshDeviceInfo() {
        SetClockHelper.Companion.onDatainfoUpdate(device);
        // Without an earlier setClock, a device-info update sends nothing and the property stays
        // null.
        assertNull("an unarmed device gets no clock", clock());

        SetClockHelper.Companion.setClock(device, e -> null);
        assertNotNull("armed, the clock follows the next fresh device info", clock());
        // Writing 0 marks the property, so a second send would replace it and the next assertion
        // would see another value.
        write(Constants.DEVICE_PROPERTIES_KEY_SET_CLOCK, 0);
        SetClockHelper.Companion.onDatainfoUpdate(device);
        assertEquals("sent once", 0, clock());

        // A false flag and a start time a minute ahead make the current device info older than the
        // start, so no clock is sent.
        SetClockHelper.Companion.getFlags().put(device.dsn, false);
        SetClockHelper.Companion.getStartTime().put(device.dsn, new Date(System.currentTimeMillis() + 60000));
        SetClockHelper.Companion.onDatainfoUpdate(device);
        assertEquals("stale device info sends no clock", 0, clock());

        // Without the device-info property, setClock answers with its error before returning,
        // since the assertion follows with no idle.
        AylaCloud.of(AylaSystemSettings.ServiceLocation.USA).device(device.dsn).properties.remove(Constants.DEVICE_PROPERTIES_KEY_GET_DEVICE_INFO);
        Exception[] answer = {null};
        SetClockHelper.Companion.setClock(device, e -> {
            answer[0] = e;
            return null;
        });
        assertEquals("device info not found", answer[0].getMessage());
    }

    @Test
    public void timezonePacksWeekSecondMinuteHour() {
        // Lower-case and zero-padded to two digits: 59 gives "3b".
        assertEquals("05", TimezoneHelper.Companion.toTwoDigitalHex(5));
        assertEquals("3b", TimezoneHelper.Companion.toTwoDigitalHex(59));
        int[] packed = {-1};
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a Monday-first week still packs Monday as 1
        try {
            TimezoneHelper.getTimezone(device, v -> {
                packed[0] = v;
                return Unit.INSTANCE;
            }, () -> Unit.INSTANCE);
            idle();
        } finally {
            Locale.setDefault(locale);
        }
        Calendar now = Calendar.getInstance();
        // Calendar counts Sunday as 1, so this maps Monday to Saturday onto 1 to 6 and Sunday onto
        // 7.
        int week = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1;
        // Bits 24-31 hold the weekday and bits 0-7 the hour; the unsigned shift keeps the top byte
        // free of sign extension.
        assertEquals(week, packed[0] >>> 24);
        assertEquals(now.get(Calendar.HOUR_OF_DAY), packed[0] & 0xFF);
        int minutes = now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        // Bits 8-15 are compared as minutes and bits 16-23 as seconds; 2 seconds of slack cover
        // time passing between packing and reading Calendar.
        int packedMinutes = (packed[0] >> 8 & 0xFF) * 60 + (packed[0] >> 16 & 0xFF);
        assertTrue(Math.abs(minutes - packedMinutes) <= 2);
    }

    @Test
    public void calibrationStepLabelsInBothUnits() {
        ((MyApplication) org.robolectric.RuntimeEnvironment.getApplication()).device2 = device;
        android.content.Intent intent = new android.content.Intent().putExtra("startTemp", "15").putExtra("endTemp", "05")
                .putExtra("calibrationState", "01");
        android.app.Activity setUp = open(com.norsatra.frontier.activity.SetUpActivity.class, intent.putExtra("isCelsius", true));
        assertEquals("-3.5", text(setUp, R.id.set_up_1_text_view));
        assertEquals("-3", text(setUp, R.id.set_up_2_text_view));
        assertEquals(".5℃", text(setUp, R.id.end_temp_text_view));
        // The same intent is reused; putExtra replaces isCelsius, so only the unit differs between
        // the two screens.
        setUp = open(com.norsatra.frontier.activity.SetUpActivity.class, intent.putExtra("isCelsius", false));
        assertEquals("-7", text(setUp, R.id.set_up_1_text_view));
        assertEquals("-6", text(setUp, R.id.set_up_2_text_view));
        assertEquals("℉", text(setUp, R.id.end_temp_text_view));
        assertEquals("21", text(setUp, R.id.start_temp_text_view));
    }
}
