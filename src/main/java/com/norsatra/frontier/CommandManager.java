/*
 * Builds command bytes from the current day and time or from a password, and reads temperature,
 * heating and battery fields from hex notification strings. Each builder produces hex text and
 * passes it through hexStringToBytes, which uses charToByte to turn each pair of hex characters
 * into one byte. The parsers rely on Util's hex and bit helpers. The program-read commands number
 * days Monday=1 to Sunday=7, while the time commands use Sunday=0 to Saturday=6.
 */
package com.norsatra.frontier;

import java.util.Calendar;
import java.util.Date;

public class CommandManager {

    /**
     * 读取今天的程序命令（周一=1 ... 周日=7）
     */
    public static byte[] getWriteCmdReadProGram() {
        // 实例化日期对象
        Calendar TodayCalendar = Calendar.getInstance();
        // 设置一周的第一天
        TodayCalendar.setFirstDayOfWeek(Calendar.THURSDAY);
        // 获取日期是今天在一周的第几天
        int week = TodayCalendar.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday as 1 and Monday as 2, so Sunday becomes 7 and every other day
        // drops by one: Monday 2 gives 1, Saturday 7 gives 6.
        if (week == Calendar.SUNDAY) {
            week = Constants.SUNDAY;
        } else {
            week -= 1;
        }
        // Prefixing "0" gives two hex characters and so one byte; Wednesday, for example, gives
        // "03" and byte 0x03.
        return hexStringToBytes("0" + week);
    }

    public static int getWriteCmdIntReadProGram() {

        // 实例化日期对象
        Calendar calendar = Calendar.getInstance();
        // 获取日期是今天在一周的第几天
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // Uses the same Monday=1 to Sunday=7 numbering as the byte version and returns a plain
        // int; after subtracting one, Sunday is the only day at 0.
        if (week == 0) {
            week = Constants.SUNDAY;
        }
        return week;
    }

    /**
     * 当前时间命令：星期、秒、分、时
     */
    public static byte[] getTimeNowCommand() {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Unlike the program-read commands, Sunday stays 0 here, so the day runs from 0 to 6.
        String week = Integer.toHexString(calendar.get(Calendar.DAY_OF_WEEK) - 1);
        String hour = Integer.toHexString(calendar.get(Calendar.HOUR_OF_DAY));
        String minute = Integer.toHexString(calendar.get(Calendar.MINUTE));
        String second = Integer.toHexString(calendar.get(Calendar.SECOND));
        hour = setLength(hour);
        minute = setLength(minute);
        second = setLength(second);
        // The byte order is day, second, minute, hour: Wednesday 14:05:09 gives "0309050e" and
        // bytes 03 09 05 0E. hexStringToBytes uppercases its input, so the lowercase digits from
        // toHexString are accepted.
        return hexStringToBytes(setLength(week) + second + minute + hour);
    }

    public static int getTimeNowIntCommand() {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String week = Integer.toHexString(calendar.get(Calendar.DAY_OF_WEEK) - 1).length() == 1 ?
                "0" + Integer.toHexString(calendar.get(Calendar.DAY_OF_WEEK) - 1) : Integer.toHexString(calendar.get(Calendar.DAY_OF_WEEK) - 1);
        String hour = Integer.toHexString(calendar.get(Calendar.HOUR_OF_DAY)).length() == 1 ?
                "0" + Integer.toHexString(calendar.get(Calendar.HOUR_OF_DAY)) : Integer.toHexString(calendar.get(Calendar.HOUR_OF_DAY));
        String minute = Integer.toHexString(calendar.get(Calendar.MINUTE)).length() == 1 ?
                "0" + Integer.toHexString(calendar.get(Calendar.MINUTE)) : Integer.toHexString(calendar.get(Calendar.MINUTE));
        String second = Integer.toHexString(calendar.get(Calendar.SECOND)).length() == 1 ?
                "0" + Integer.toHexString(calendar.get(Calendar.SECOND)) : Integer.toHexString(calendar.get(Calendar.SECOND));

        // The same four bytes are read as one big-endian hex number, so "0309050e" gives 50922766;
        // the day byte is at most 6, so the value always fits in a positive int.
        return Integer.parseInt(week + second + minute + hour, 16);
    }

    /**
     * 数据长度小于2位补0
     */
    public static String setLength(String str) {
        // Only one-character strings are padded; empty or longer strings come back unchanged.
        if (str.length() == 1) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * 读取指定星期的程序命令
     */
    public static byte[] getWriteCmdReadProGram(Integer value) {
        return hexStringToBytes("0" + value);
    }

    /**
     * 16进制表示的字符串转换为字节数组
     *
     * @param hexString
     *            16进制表示的字符串
     * @return byte[] 字节数组
     */
    public static byte[] hexStringToBytes(String hexString) {
        // Null or empty input returns null, not an empty array.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        // Each pair of characters makes one byte, high nibble first; with an odd length the last
        // character is ignored, so "ABC" yields only 0xAB.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * 密码命令：8位16进制数，按字节倒序
     */
    public static byte[] getPasswordCommand(String password) {
        // A password that is not a decimal integer leaves pswInt at 0 after the stack trace is
        // printed.
        int pswInt = 0;
        try {
            pswInt = Integer.parseInt(password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String hexString = Util.decimal2hex(pswInt);
        // The hex text is left-padded with spaces to eight characters, the spaces become zeros,
        // and the four byte pairs are reversed: "1e240" becomes "0001e240", then "40e20100",
        // giving bytes 40 E2 01 00.
        String old8 = String.format("%8s", hexString);
        String new8 = old8.replaceAll("\\s", "0");
        char[] chars = new8.toCharArray();
        String updateHexString = String.valueOf(chars[6]) + String.valueOf(chars[7]) + String.valueOf(chars[4]) + String.valueOf(chars[5]) + String.valueOf(chars[2]) + String.valueOf(chars[3]) + String.valueOf(chars[0]) + String.valueOf(chars[1]);
        return hexStringToBytes(updateHexString);
    }

    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /*
     *                      解析通知数据
     */

    /** 温度通知判断(true:摄氏度，false:华氏度)*/
    public static boolean getTemperatureFormat(String data) {
        // Takes the first decoded byte, splits it into bits with Util.byte2bits, and reports true
        // when the value Util.getBitsByIndex returns for index 3 is 0.
        return Util.getBitsByIndex(3, Util.byte2bits(Util.HexString2Bytes(data)[0])) == 0;
    }
    /** 当前温度*/
    public static double getTemperature(String data) {
        // Bytes 10 and 11 are joined as decimal text around a point, so 21 and 5 give 21.5; the
        // second byte is taken as digits, so 21 and 25 give 21.25.
        String temperature = String.valueOf(Util.HexString2Bytes(data)[10]) + "." + String.valueOf(Util.HexString2Bytes(data)[11]);
        return Double.parseDouble(temperature);
    }

    /** 是否加热*/
    public static String getDeviceIsHeat(String data){
        // Returns, as decimal text, the value Util.getBitsByIndex returns for index 2 of the first
        // byte's bits.
        return String.valueOf(Util.getBitsByIndex(2, Util.byte2bits(Util.HexString2Bytes(data)[0])));
    }
    /** 获取电量 */
    public static int getBattery(String data) {
        // Everything from character 34 onward goes to Util.hex2decimal; with two hex characters
        // per byte, that is byte 17 onward.
        return Util.hex2decimal(data.substring(34));
    }

    public static void main(String[] args) {
    }
}
