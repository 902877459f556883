// Stand-in for the TH-1252 thermostat behind the cloud: it keeps its own state, answers the
// property writes the app sends and reports get_device_info and get_program in the device's
// encodings.
package com.mitenia.aylasdk.cloud;

import android.os.Handler;
import android.os.Looper;

import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaProperty;
import com.mitenia.aylasdk.change.Change;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class Thermostat {
    static final String[] PROPERTY_NAMES = {"get_device_info", "req_device_info", "sys_device_name", "req_program",
            "get_program", "set_program", "set_clock", "set_boost", "sys_power", "set_override", "set_hold",
            "set_vacation", "set_calibration", "sys_temp_format", "set_dev_type", "factory_reset"};
    // The device's own schedule: start hour, minute and setpoint in tenths of a degree Celsius.
    private static final int[][] DEFAULT_4 = {{6, 0, 210}, {8, 0, 160}, {17, 0, 210}, {22, 0, 160}};
    private static final int[][] DEFAULT_6 = {{6, 0, 210}, {8, 0, 160}, {11, 30, 200}, {13, 30, 160}, {17, 0, 210}, {22, 0, 160}};

    public static class Watcher {
        final AylaDevice device;
        public final AylaDevice.DeviceChangeListener listener;

        public Watcher(AylaDevice device, AylaDevice.DeviceChangeListener listener) {
            this.device = device;
            this.listener = listener;
        }
    }

    public final String dsn;
    public final String oemModel = "TH-1252";
    public final String timeZone = TimeZone.getDefault().getID();
    public final Map<String, AylaProperty> properties = new LinkedHashMap<>();
    public final List<Watcher> listeners = new CopyOnWriteArrayList<>();
    public String ownerEmail;
    public boolean online;

    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Date> updatedAt = new HashMap<>();
    private final Map<Integer, String> programs = new HashMap<>();
    private boolean power = true;
    private boolean fahrenheit;
    private int type = 3;
    private int boost;
    private int holdTenths;
    private int overrideTenths;
    private String vacation = "0000000000";
    private long vacationSetAt;
    private int calibration = 8;
    private final int roomTenths;
    private final int battery;
    private long clockOffsetMs;

    Thermostat(String dsn) {
        this.dsn = dsn;
        int seed = Math.abs(dsn.hashCode());
        roomTenths = 180 + seed % 40;
        battery = 40 + seed % 61;
        for (String name : PROPERTY_NAMES) {
            properties.put(name, new AylaProperty<>(this, name));
        }
        values.put("sys_device_name", "TH-1252 " + dsn.substring(dsn.length() - 4));
        report(new Date());
    }

    public synchronized Object value(String name) {
        return values.get(name);
    }

    public synchronized Date updatedAt(String name) {
        return updatedAt.get(name);
    }

    /** Applies a write as the device does; its new state is then reported to every watcher. */
    public void write(String name, Object value, Date createdAt) {
        synchronized (this) {
            values.put(name, value);
            updatedAt.put(name, createdAt);
            String text = String.valueOf(value);
            switch (name) {
                case "sys_power": power = toInt(text) == 1; break;
                case "set_boost": boost = toInt(text); break;
                case "set_override":
                    overrideTenths = fromCommand(toInt(text));
                    if (overrideTenths != 0) holdTenths = 0;
                    break;
                case "set_hold":
                    holdTenths = fromCommand(toInt(text));
                    if (holdTenths != 0) overrideTenths = 0;
                    break;
                case "set_vacation": vacation = text; vacationSetAt = System.currentTimeMillis(); break;
                case "set_calibration": calibration = toInt(text); break;
                case "sys_temp_format": fahrenheit = toInt(text) == 1; break;
                case "set_dev_type": type = toInt(text); break;
                case "set_clock": setClock(toInt(text)); break;
                case "set_program":
                    // The program arrives in the unit the device shows and is kept in Celsius.
                    StringBuilder kept = new StringBuilder(text.substring(0, 2));
                    for (int at = 2; at + 6 <= text.length(); at += 6) {
                        kept.append(text, at, at + 2).append(celsius(fromCommand(hex(text, at + 2) * 256 + hex(text, at + 4))));
                    }
                    programs.put(Integer.parseInt(text.substring(0, 2)), kept.toString());
                    values.put("get_program", shown(kept.toString()));
                    updatedAt.put("get_program", new Date());
                    break;
                case "req_program":
                    values.put("get_program", shown(program(toInt(text))));
                    updatedAt.put("get_program", new Date());
                    break;
                default: break;
            }
        }
        // The device reports its new state to the cloud after the write has been acknowledged.
        new Handler(Looper.getMainLooper()).post(() -> report(new Date()));
    }

    private static int toInt(String text) {
        return (int) Double.parseDouble(text);
    }

    /** The app sends whole * 256 + tenths, in the unit the device shows. */
    private int fromCommand(int command) {
        int whole = command / 256;
        int tenths = command % 256;
        return fahrenheit && command != 0 ? Math.round((whole - 32) * 50 / 9f) : whole * 10 + tenths;
    }

    private void setClock(int packed) {
        int week = packed >>> 24, second = (packed >> 16) & 0xFF, minute = (packed >> 8) & 0xFF, hour = packed & 0xFF;
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        Calendar device = (Calendar) now.clone();
        int today = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1;
        device.add(Calendar.DAY_OF_MONTH, week - today);
        device.set(Calendar.HOUR_OF_DAY, hour);
        device.set(Calendar.MINUTE, minute);
        device.set(Calendar.SECOND, second);
        clockOffsetMs = device.getTimeInMillis() - now.getTimeInMillis();
    }

    private Calendar clock() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        calendar.setTimeInMillis(System.currentTimeMillis() + clockOffsetMs);
        return calendar;
    }

    private static int hex(String text, int at) {
        return Integer.parseInt(text.substring(at, at + 2), 16);
    }

    /** "DD" and 6 hex digits a period: time byte (hour << 3 | minute / 10), whole, tenths; kept in Celsius. */
    private String program(int day) {
        String kept = programs.get(day);
        int length = type == 1 ? 38 : 26;
        if (kept != null && kept.length() == length) {
            return kept;
        }
        StringBuilder text = new StringBuilder(String.format(Locale.US, "%02d", day));
        for (int[] period : type == 1 ? DEFAULT_6 : DEFAULT_4) {
            text.append(String.format(Locale.US, "%02x", period[0] << 3 | period[1] / 10)).append(celsius(period[2]));
        }
        return text.toString();
    }

    /** A kept program as get_program answers it, in the unit the device shows. */
    private String shown(String program) {
        StringBuilder text = new StringBuilder(program.substring(0, 2));
        for (int at = 2; at + 6 <= program.length(); at += 6) {
            text.append(program, at, at + 2).append(temperature(hex(program, at + 2) * 10 + hex(program, at + 4)));
        }
        return text.toString();
    }

    private int[] currentPeriod() {
        Calendar clock = clock();
        int day = clock.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : clock.get(Calendar.DAY_OF_WEEK) - 1;
        String program = program(day);
        int minutes = clock.get(Calendar.HOUR_OF_DAY) * 60 + clock.get(Calendar.MINUTE);
        int count = (program.length() - 2) / 6;
        int period = count;
        for (int i = 0; i < count; i++) {
            int time = hex(program, 2 + i * 6);
            if ((time >> 3) * 60 + (time & 7) * 10 <= minutes) period = i + 1;
        }
        int base = 2 + (period - 1) * 6;
        int setpoint = hex(program, base + 2) * 10 + hex(program, base + 4);
        return new int[]{period, setpoint};
    }

    private String temperature(int tenths) {
        if (fahrenheit) {
            return String.format(Locale.US, "%02x00", Math.round(tenths * 9 / 50f + 32));
        }
        return celsius(tenths);
    }

    private static String celsius(int tenths) {
        return String.format(Locale.US, "%02x%02x", tenths / 10, tenths % 10);
    }

    private void report(Date at) {
        synchronized (this) {
            int[] period = currentPeriod();
            int room = roomTenths + (calibration - 8) * 5;
            int hours = (int) ((System.currentTimeMillis() - vacationSetAt) / 3600000L);
            int start = Math.max(0, Integer.parseInt(vacation.substring(4, 6) + vacation.substring(2, 4), 16) - hours);
            int end = Math.max(0, Integer.parseInt(vacation.substring(8, 10) + vacation.substring(6, 8), 16) - hours);
            int setpoint = holdTenths != 0 ? holdTenths : overrideTenths != 0 ? overrideTenths : period[1];
            int flags = (power ? 1 : 0) | (end > 0 && vacation.startsWith("01") ? 2 : 0) | (power && room < setpoint ? 4 : 0)
                    | (fahrenheit ? 8 : 0) | (overrideTenths != 0 ? 16 : 0) | (end > 0 ? 32 : 0) | (holdTenths != 0 ? 64 : 0);
            String info = String.format(Locale.US, "%02x%02x%02x%02x%02x%02x%02x%02x", flags, type, boost,
                    start & 0xFF, start >> 8, end & 0xFF, end >> 8, period[0])
                    + temperature(setpoint)
                    + temperature(room) + temperature(room - 20) + temperature(350)
                    + String.format(Locale.US, "%02x%02x", calibration, battery);
            values.put("get_device_info", info);
            values.put("req_device_info", 0);
            updatedAt.put("get_device_info", at);
        }
        Change change = new Change();
        for (Watcher watcher : listeners) {
            new Handler(Looper.getMainLooper()).post(() -> watcher.listener.deviceChanged(watcher.device, change));
        }
    }
}
