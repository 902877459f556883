package com.norsatra.frontier;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

/**
 * Hex, bit and time helpers shared by the screens and the device codecs.
 */
public class Util {

    /** Shows the status bar over the screen content. */
    public static void displayStatusBar(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** "0A1b" gives {0x0A, 0x1B}. */
    public static byte[] HexString2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** The eight bits of b, most significant first: 0x4B gives "01001011". */
    public static String byte2bits(byte b) {
        return getFormat8String(Integer.toHexString(b & 0xFF));
    }

    /** Bit index counted from the least significant bit (index 0) of byte2bits' text. */
    public static int getBitsByIndex(int index, String bits) {
        return bits.charAt(bits.length() - 1 - index) - '0';
    }

    public static Integer hex2decimal(String hex) {
        return Integer.parseInt(hex, 16);
    }

    public static String decimal2hex(int value) {
        return Integer.toHexString(value);
    }

    /** Four hex digits as an int: "0102" gives 258. */
    public static int parseHex4(String hex) {
        return Integer.parseInt(hex, 16);
    }

    public static String getFormat2String(String value) {
        return padLeft(value, 2);
    }

    public static String getFormat2String(int value) {
        return padLeft(String.valueOf(value), 2);
    }

    public static String getFormat3String(String binary) {
        return padLeft(binary, 3);
    }

    public static String getFormat5String(String binary) {
        return padLeft(binary, 5);
    }

    /** Two hex digits as eight binary digits: "4b" gives "01001011". */
    public static String getFormat8String(String hex) {
        return padLeft(Integer.toBinaryString(Integer.parseInt(hex, 16)), 8);
    }

    /** Eight binary digits as two hex digits: "01001011" gives "4b". */
    public static String binaryToHexString(String binary) {
        return padLeft(Integer.toHexString(Integer.parseInt(binary, 2)), 2);
    }

    /** "14:00" gives "2:00 PM", "0:00" gives "12:00 AM". */
    public static String get12hTimeFrom24h(String time) {
        String[] parts = time.split(":");
        int hour = Integer.parseInt(parts[0]);
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        return hour12 + ":" + parts[1] + (hour < 12 ? " AM" : " PM");
    }

    /** "12/17/2026 2:00 PM" (month/day/year) gives "17/12/2026 14:00" (day/month/year). */
    public static String get24hDateFrom12h(String date) {
        String[] parts = date.split(" ");
        String[] mdy = parts[0].split("/");
        String[] time = parts[1].split(":");
        int hour = Integer.parseInt(time[0]) % 12;
        if ("PM".equals(parts[2])) {
            hour += 12;
        }
        return mdy[1] + "/" + mdy[0] + "/" + mdy[2] + " " + hour + ":" + time[1];
    }

    public static ProgressDialog getProgressDialog(Context context, String message, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    private static String padLeft(String value, int length) {
        StringBuilder builder = new StringBuilder(value);
        while (builder.length() < length) {
            builder.insert(0, '0');
        }
        return builder.toString();
    }
}
