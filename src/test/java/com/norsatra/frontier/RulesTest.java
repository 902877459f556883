/*
 * Checks helpers that need no account or cloud device: bit, hex and time formatting in Util, email
 * validation, decoding of device-info and device-detail hex strings, program encoding, message
 * extraction from cloud errors, DispatchGroup counting, Device hashing and Program parcelling, the
 * stored service location, the hold screen's lower limits and the connection-test bypass. Each
 * test builds its own inputs and checks results directly, with no looper idling except what the
 * hold screen's clicks do.
 */
package com.norsatra.frontier;

import static org.junit.Assert.*;

import com.mitenia.aylasdk.error.AylaError;
import com.norsatra.frontier.moudle.DeviceDetail;
import com.norsatra.frontier.util.CallbackKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mitenia.aylasdk.AylaSystemSettings;
import com.norsatra.frontier.activity.HoldActivity;

import org.robolectric.Shadows;

import tw.rendalia.norsatra.DeviceConnectionHelper;
import tw.rendalia.norsatra.DispatchGroup;
import tw.rendalia.norsatra.FieldManager;
import tw.rendalia.norsatra.EmailChecker;
import tw.rendalia.norsatra.ProgramHelper;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void utilBitsPaddingHexAndTime() {
        // 0x4b becomes the string 01001011. getBitsByIndex counts from the right: index 0 is the
        // last character (1), index 2 the third from the end (0).
        String bits = Util.byte2bits(Util.HexString2Bytes("4b")[0]);
        assertEquals("01001011", bits);
        assertEquals(1, Util.getBitsByIndex(0, bits));
        assertEquals(0, Util.getBitsByIndex(2, bits));
        // Bit 3 of the first byte tells the two temperature-format constants apart: set for
        // Fahrenheit, clear for Celsius.
        assertEquals(1, Util.getBitsByIndex(3, Util.byte2bits(Util.HexString2Bytes(Constants.TEMPERATURE_FAHRENHEIT)[0])));
        assertEquals(0, Util.getBitsByIndex(3, Util.byte2bits(Util.HexString2Bytes(Constants.TEMPERATURE_CELSIUS)[0])));
        // 0xfb is 251; as a byte it wraps to 251 - 256 = -5.
        assertEquals(-5, Util.hex2decimal("fb").byteValue());
        // The getFormatN helpers left-pad with zeros to width N, from a number or from a string.
        assertEquals("05", Util.getFormat2String(5));
        assertEquals("0a", Util.getFormat2String("a"));
        assertEquals("011", Util.getFormat3String("11"));
        assertEquals("01001", Util.getFormat5String("1001"));
        assertEquals("01001011", Util.getFormat8String("4b"));
        assertEquals("4b", Util.binaryToHexString("01001011"));
        // Leading zeros are kept: 00001011 gives 0b, not b.
        assertEquals("0b", Util.binaryToHexString("00001011"));
        // Four hex digits read as one value: 0x0102 = 1 * 256 + 2 = 258.
        assertEquals(258, Util.parseHex4("0102"));
        assertEquals("2:00 PM", Util.get12hTimeFrom24h("14:00"));
        // Hour 0 becomes 12 AM and hour 12 stays 12 PM; the hour is not zero-padded.
        assertEquals("12:00 AM", Util.get12hTimeFrom24h("0:00"));
        assertEquals("12:00 PM", Util.get12hTimeFrom24h("12:00"));
        // Month and day swap places and the time goes to 24-hour form; midnight becomes 0:00, with
        // no padding on day, month or hour.
        assertEquals("17/12/2026 14:00", Util.get24hDateFrom12h("12/17/2026 2:00 PM"));
        assertEquals("1/3/2027 0:00", Util.get24hDateFrom12h("3/1/2027 12:00 AM"));
    }

    @Test
    public void emailChecker() {
        // A domain without a dot, a space or an empty string is rejected.
        assertTrue(EmailChecker.isEmail("jane.doe@example.com"));
        assertFalse(EmailChecker.isEmail("jane.doe@example"));
        assertFalse(EmailChecker.isEmail("jane doe@example.com"));
        assertFalse(EmailChecker.isEmail(""));
    }

    @Test
    public void commandManagerReadsDeviceInfo() {
        String info = "0d0300000000000000001505000000000855";
        // The first bytes 0x0d and 0x05 differ only in bit 3; the method gives false when it is
        // set and true when it is clear.
        assertFalse(CommandManager.getTemperatureFormat(info));
        assertTrue(CommandManager.getTemperatureFormat("05" + info.substring(2)));
        assertEquals(21.5, CommandManager.getTemperature(info), 0.0001);
        assertEquals("1", CommandManager.getDeviceIsHeat(info));
        assertEquals(85, CommandManager.getBattery(info));
        // 1234 is 0x04D2, written as four little-endian bytes.
        assertArrayEquals(new byte[]{(byte) 0xD2, 0x04, 0x00, 0x00}, CommandManager.getPasswordCommand("1234"));
        assertArrayEquals(new byte[]{0x03}, CommandManager.getWriteCmdReadProGram(3));
    }

    @Test
    public void deviceDetailDecodesEveryField() {
        DeviceDetail detail = new DeviceDetail();
        // An 18-byte response as 36 hex characters; each getter returns its field as hex text, a
        // "0"/"1" string or a flag, and getBattery as a number.
        detail.setDeviceDetailByResponseString("7f0102102000e8030416051500120023090c");
        assertTrue(detail.isSystemPower());
        assertTrue(detail.isAntiFreezing());
        assertTrue(detail.isHeat());
        assertEquals("1", detail.getTempFormat());
        assertEquals("1", detail.getOverrideStatus());
        assertTrue(detail.isVacationPower());
        assertEquals("1", detail.getHoldStatus());
        assertEquals("01", detail.getDeviceType());
        assertEquals("02", detail.getNewBoastClock());
        assertEquals("10", detail.getVacationStartFromNowHour1());
        assertEquals("20", detail.getVacationStartFromNowHour2());
        assertEquals("00", detail.getVacationEndFromNowHour1());
        assertEquals("e8", detail.getVacationEndFromNowHour2());
        assertEquals("03", detail.getCurrentProgramPeriod());
        assertEquals("04", detail.getTempOverrideStart());
        assertEquals("16", detail.getTempOverrideEnd());
        assertEquals("05", detail.getTempNowStart());
        assertEquals("15", detail.getTempNowEnd());
        assertEquals("09", detail.getCalibrationState());
        assertEquals(12, detail.getBattery());
        // The same object is reused, so this also shows the decoder overwrites the flags set by
        // the previous string.
        detail.setDeviceDetailByResponseString("000300000000000000000000000000000000");
        assertFalse(detail.isSystemPower());
        assertEquals("0", detail.getHoldStatus());
    }

    @Test
    public void programEncoding() {
        ProgramHelper.Period[] four = {new ProgramHelper.Period(9, 35, 21, 5), new ProgramHelper.Period(12, 0, 16, 0),
                new ProgramHelper.Period(17, 30, 21, 0), new ProgramHelper.Period(22, 0, 16, 5)};
        // A day byte plus three bytes per period: 2 + 4 * 6 = 26 hex characters, and 2 + 6 * 6 =
        // 38 for six periods.
        String hex = ProgramHelper.Companion.set1252ACHex(3, four);
        assertEquals(26, hex.length());
        // Day 03 comes first, then the first period, whose last two bytes are 0x15 = 21 and 05,
        // its third and fourth constructor arguments.
        assertEquals("034b1505", hex.substring(0, 8));
        ProgramHelper.Period[] six = new ProgramHelper.Period[6];
        for (int i = 0; i < 6; i++) six[i] = new ProgramHelper.Period(i * 3, 50, 20, 0);
        assertEquals(38, ProgramHelper.Companion.set1252ACHex(7, six).length());
    }

    @Test
    public void detailMessageFromTheCloudsJson() {
        // A JSON body after the status code gives one "field: message" line per error, each ending
        // in a newline; an "error" field gives its text alone; text that is not JSON comes back
        // unchanged.
        assertEquals("email: has already been taken\n", CallbackKt.getDetailMessage(
                new AylaError(AylaError.ErrorType.ServerError, "422 {\"errors\":{\"email\":[\"has already been taken\"]}}")));
        assertEquals("Invalid token", CallbackKt.getDetailMessage(new AylaError(AylaError.ErrorType.AuthError, "{\"error\":\"Invalid token\"}")));
        assertEquals("no json here", CallbackKt.getDetailMessage(new AylaError(AylaError.ErrorType.AuthError, "no json here")));
    }

    @Test
    public void dispatchGroupNotifiesAfterLastLeave() {
        DispatchGroup group = new DispatchGroup();
        int[] runs = {0};
        group.enter();
        group.enter();
        // notify is registered while two enters are open; its block runs only when the second
        // leave brings the count to zero.
        group.notify(() -> runs[0]++);
        group.leave();
        assertEquals(0, runs[0]);
        group.leave();
        assertEquals(1, runs[0]);
    }

    @Test
    public void deviceEntriesHashByMacAndProgramsSurviveAParcel() {
        java.util.Set<com.norsatra.frontier.moudle.Device> devices = new java.util.HashSet<>();
        // Two separate Device objects with the same MAC count as one in a HashSet, so equals and
        // hashCode go by the MAC.
        for (int i = 0; i < 2; i++) {
            com.norsatra.frontier.moudle.Device device = new com.norsatra.frontier.moudle.Device();
            device.setDeviceMac("AA:BB:CC:DD:EE:FF");
            devices.add(device);
        }
        assertEquals(1, devices.size());

        com.norsatra.frontier.moudle.Program program = new com.norsatra.frontier.moudle.Program();
        program.setP6Hour(22);
        program.setP6EndTemp(5);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeParcelable(program, 0);
        // Rewinding to position 0 is needed before reading back what was just written.
        parcel.setDataPosition(0);
        com.norsatra.frontier.moudle.Program read = parcel.readParcelable(com.norsatra.frontier.moudle.Program.class.getClassLoader());
        // Only the hour was set and the time reads back as 22:00, so the minutes default to zero.
        assertEquals("22:00", read.getP6Time());
        assertEquals(5, read.getP6EndTemp());
    }

    @Test
    public void fieldManagerStoresLocationAndPicksTheSecret() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // With nothing stored the location is Europe and the EU secret is used; after China is
        // stored, the US secret is picked.
        assertEquals(AylaSystemSettings.ServiceLocation.Europe, FieldManager.loadServiceLocation(app));
        assertEquals(app.getString(R.string.app_secret_eu), FieldManager.getAppSecretWithField(app));
        FieldManager.setFieldSetting(app, AylaSystemSettings.ServiceLocation.China);
        assertEquals(AylaSystemSettings.ServiceLocation.China, FieldManager.loadServiceLocation(app));
        assertEquals(app.getString(R.string.app_secret_us), FieldManager.getAppSecretWithField(app));
    }

    private static android.content.Intent temperature(String whole, String tenths, boolean celsius) {
        // Whole degrees and tenths go in as separate strings, with isCelsius choosing the unit.
        return new android.content.Intent().putExtra("startTemp", whole).putExtra("endTemp", tenths).putExtra("isCelsius", celsius);
    }

    @Test
    public void holdStopsAtItsMinimumInBothUnits() {
        android.app.Activity hold = App.open(HoldActivity.class, temperature("6", "0", true));
        // From 6.0 ℃ four minus clicks stop at 5, the lowest value the screen allows in Celsius.
        for (int i = 0; i < 4; i++) {
            App.click(hold, R.id.minus_image_button);
        }
        assertEquals("5", App.text(hold, R.id.start_temperature_text_view));
        assertEquals(".0℃", App.text(hold, R.id.end_temperature_text_view));
        App.click(hold, R.id.confirm_image_button);
        // The result holds the whole degrees times 256; with .0 tenths, 5 ℃ gives 1280.
        assertEquals(5 * 256, Shadows.shadowOf(hold).getResultIntent().getIntExtra(Constants.MAIN_RESULTS_DATA_KEY, 0));

        hold = App.open(HoldActivity.class, temperature("41", "0", false));
        // From 41 ℉ the second click has no effect at 40, and the tenths label shows the unit
        // alone.
        App.click(hold, R.id.minus_image_button);
        App.click(hold, R.id.minus_image_button);
        assertEquals("40", App.text(hold, R.id.start_temperature_text_view));
        assertEquals("℉", App.text(hold, R.id.end_temperature_text_view));
        App.click(hold, R.id.plus_image_button);
        App.click(hold, R.id.confirm_image_button);
        // 41 * 256 = 10496.
        assertEquals(41 * 256, Shadows.shadowOf(hold).getResultIntent().getIntExtra(Constants.MAIN_RESULTS_DATA_KEY, 0));
    }

    @Test
    public void deviceConnectionTestIsBypassed() {
        int[] successes = {0};
        DeviceConnectionHelper.ConnectionCallback callback = new DeviceConnectionHelper.ConnectionCallback() {
            @Override
            public void onSuccess() {
                successes[0]++;
            }

            @Override
            public void onFailure() {
            }
        };
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get();
        // Without the bypass no success is reported by the time doTest returns; passing
        // Constants.BYPASS_DEVICE_CONNECTION_TEST makes onSuccess run exactly once before it
        // returns.
        DeviceConnectionHelper.getHelper().doTest(activity, "AC000W1", false, callback);
        assertEquals(0, successes[0]);
        DeviceConnectionHelper.getHelper().doTest(activity, "AC000W1", Constants.BYPASS_DEVICE_CONNECTION_TEST, callback);
        assertEquals(1, successes[0]);
    }
}
