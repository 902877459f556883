/*
 * Holds app-wide constants: intent extra and preference key names, device property key names, and
 * the short hex-string codes for status, power, temperature format, boost and device type. The day
 * numbers here run from Monday=1 to Sunday=7, and CommandManager produces these numbers when it
 * converts from java.util.Calendar.
 */
package com.norsatra.frontier;

/**
 * Some configs
 */

public class Constants {

    /** App的名字 */
    public static final String APP_NAME = "Smart-KI";

    /** 是否启动Region选择功能 */
    public static final boolean ENABLE_REGION = true;

    public static final String TAG = "0201051302";
    public static final boolean BYPASS_DEVICE_CONNECTION_TEST = true;

    public static final Integer IS_IN_DELETE = 0;
    public static final Integer NOT_IN_DELETE = 1;
    public static final Integer MOVE_UP = 2;

    /**
     * Two-character hex status codes, "00" for success and "01" for failure; each becomes one byte
     * once decoded.
     */
    public static final String FAIL = "01";

    public static final String SUCCESS = "00";

    /**
     * 日期类型：开始 / 结束
     */
    public static final Integer INTENT_DATE_TYPE_START = 0;
    /**
     * Integer codes for which end of a date range is meant: 0 for start, 1 for end.
     */
    public static final Integer INTENT_DATE_TYPE_END = 1;

    /**
     * Intent date value
     */
    public static final String INTENT_DATE = "date";
    public static final String INTENT_DATE_TYPE = "dateType";
    public static final String INTENT_DATE_START_DATE_VALUE = "startDateValue";
    public static final String INTENT_DATE_END_DATE_VALUE = "endDateValue";


    public static final String SHARED_PREFERENCES = "sharedPreferences";

    public static final String PREFERENCES_LIST_SELECT = "preferencesListSelect";
    public static final String PREFERENCES_PASSWORD = "preferencesPassword";

    /**
     * 设备名字
     */
    public static final String INTENT_DEVICE_NAME = "deviceName";
    public static final String INTENT_DEVICE_TYPE = "deviceType";
    public static final String INTENT_DEVICE_MAC = "deviceMac";

    /**
     * 是否是摄氏度
     */
    public static final String INTENT_IS_CELSIUS = "isCelsius";
    public static final String INTENT_CALIBRATION_STATE = "calibrationState";//校准状态
    public static final String INTENT_SET_UP_VALUE = "setUpValue";//设置的值
    public static final String INTENT_START_TEMP = "startTemp";
    public static final String INTENT_END_TEMP = "endTemp";
    /**
     * 是程序还是SETUP
     */
    public static final String INTENT_BOOLEAN_PROGRAM_TYPE = "isType";

    /**
     * Holds the same text "01" as FAIL and SYSTEM_POWER_ON, so a check on the value alone cannot
     * tell these apart.
     */
    public static final String TEMPERATURE_CONVERSION_FAHRENHEIT = "01";

    /**
     * Monday-first numbering from 1 to 7; java.util.Calendar instead has SUNDAY=1 and SATURDAY=7,
     * and CommandManager maps Calendar's Sunday to SUNDAY=7 here.
     */
    public static final Integer MONDAY = 1;
    public static final Integer TUESDAY = 2;
    public static final Integer WEDNESDAY = 3;
    public static final Integer THURSDAY = 4;
    public static final Integer FRIDAY = 5;
    public static final Integer SATURDAY = 6;
    public static final Integer SUNDAY = 7;

    /**
     * Unlike most fields here, these are not final, so any code can reassign them at run time.
     */
    public static String DEVICE_STATUS_ONLINE = "Online";
    public static String DEVICE_STATUS_OFFLINE = "Offline";

    /**
     * Device properties available keys
     */

    public static String DEVICE_PROPERTIES_KEY_REQ_DEVICE_INFO = "req_device_info";
    public static String DEVICE_PROPERTIES_KEY_GET_DEVICE_INFO = "get_device_info";

    public static String DEVICE_PROPERTIES_KEY_SYS_DEVICE_NAME = "sys_device_name";
    public static String DEVICE_PROPERTIES_KEY_REQ_PROGRAM = "req_program";
    public static String DEVICE_PROPERTIES_KEY_GET_PROGRAM = "get_program";
    public static String DEVICE_PROPERTIES_KEY_SET_PROGRAM = "set_program";

    public static String DEVICE_PROPERTIES_KEY_SET_CLOCK = "set_clock";
    public static String DEVICE_PROPERTIES_KEY_SET_BOOST = "set_boost";
    public static String DEVICE_PROPERTIES_KEY_SYS_POWER = "sys_power";
    public static String DEVICE_PROPERTIES_KEY_SET_OVERRIDE = "set_override";
    public static String DEVICE_PROPERTIES_KEY_SET_HOLD = "set_hold";
    public static String DEVICE_PROPERTIES_KEY_SET_VACATION = "set_vacation";

    public static String DEVICE_PROPERTIES_KEY_SET_CALIBRATION = "set_calibration";
    public static String DEVICE_PROPERTIES_KEY_SYS_TEMP_FORMAT = "sys_temp_format";

    public static String DEVICE_PROPERTIES_KEY_SET_DEV_TYPE = "set_dev_type";
    public static String DEVICE_PROPERTIES_KEY_SET_FACTORY_RESET = "factory_reset";

    public static int DEVICE_PROPERTIES_VALUE_0 = 0;
    public static int DEVICE_PROPERTIES_VALUE_1 = 1;
    public static int DEVICE_PROPERTIES_VALUE_2 = 2;
    public static int DEVICE_PROPERTIES_VALUE_3 = 3;
    public static int DEVICE_PROPERTIES_VALUE_4 = 4;

    /**
     * 温度格式：摄氏度 / 华氏度
     */
    public static final String TEMPERATURE_CELSIUS = "00";
    /**
     * As hex, "00" is zero and "08" is 8, which has only bit 3 set when the least significant bit
     * counts as 0.
     */
    public static final String TEMPERATURE_FAHRENHEIT = "08";

    public static String MAIN_RESULTS_DATA_KEY = "main_results_data_key";
    /**
     * 关机 / 开机
     */
    public static final String SYSTEM_POWER_OFF = "00";
    /**
     * Each power code is one byte written as two hex characters.
     */
    public static final String SYSTEM_POWER_ON = "01";
    /**
     * 无保持模式
     */
    public static final String HOLD_DISABLE = "0000";
    /**
     * 取消覆盖
     */
    public static final String OVERRIDE_DISABLE = "0000";
    /**
     * 取消假期
     */
    public static final String VACATION_DISABLE = "0000000000";

    /**
     * Boost: 关闭及各档位
     */
    public static final String BOAST_DISABLE = "00";
    /**
     * Boost levels 01 to 03 follow BOAST_DISABLE "00", and each is a one-byte hex code.
     */
    public static final String BOAST_01 = "01";
    public static final String BOAST_02 = "02";
    public static final String BOAST_03 = "03";

    /**
     * TYPE A(大) ---------------------> 01
     * TYPE B(小) ---------------------> 02
     * TYPE C(ON-OFF) ----------------> 03
     */
    public static final String TYPE_A_06_PROGRAM = "01";
    /**
     * The values follow the table above: "01" is TYPE A, "02" is TYPE B and "03" is TYPE C
     * (ON-OFF).
     */
    public static final String TYPE_B = "02";
    public static final String TYPE_A_04_PROGRAM = "03";

    /**
     * Single-character switch values "1" and "0", unlike the two-character hex codes above.
     */
    public static final String ON = "1";
    public static final String OFF = "0";
}
