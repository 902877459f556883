/*
 * Decodes a hex status string into typed fields, one byte at a time. Byte 0 is a bit field. Its
 * bit indexes 0 to 6, as read by Util.getBitsByIndex, fill the power, antifreeze, heat and
 * vacation-power flags and the raw temperature-format, override and hold values. Bytes 1 to 16 are
 * kept as two-character hex strings without conversion, and everything from byte 17 on becomes the
 * battery number. setDeviceDetailByResponseString fills every field in one pass; the other setters
 * and getters only hold the values.
 */
package com.norsatra.frontier.moudle;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.norsatra.frontier.Util;

public class DeviceDetail implements Parcelable {
    //byte[0]
    private boolean systemPower;
    /**
     * Apart from systemPower's boolean overload, these flags are set only from strings, where 0
     * and 1 are the only values that change them.
     */
    private boolean antiFreezing;
    private boolean heat;
    /**
     * tempFormat, overrideStatus and holdStatus keep their bit as text, not as a boolean.
     */
    private String tempFormat;
    private String overrideStatus;
    private boolean vacationPower;
    private String holdStatus;
    //byte[1]
    private String deviceType;
    //byte[2]
    private String newBoastClock;
    //byte[3]
    private String vacationStartFromNowHour1;
    //byte[4]
    private String vacationStartFromNowHour2;
    //byte[5]
    private String vacationEndFromNowHour1;
    //byte[6]
    private String vacationEndFromNowHour2;
    //byte[7]
    private String currentProgramPeriod;
    //byte[8]
    private String tempOverrideStart;
    //byte[9]
    private String tempOverrideEnd;
    //byte[10]
    private String tempNowStart;
    //byte[11]
    private String tempNowEnd;
    //byte[12]
    private String tempGroundStart;
    //byte[13]
    private String tempGroundEnd;
    //byte[14]
    private String tempLimitStart;
    //byte[15]
    private String tempLimitEnd;
    //byte[16]
    private String calibrationState;
    //byte[17]
    private int battery;

    public String getVacationStartFromNowHour1() {
        return vacationStartFromNowHour1;
    }

    public void setVacationStartFromNowHour1(String vacationStartFromNowHour1) {
        this.vacationStartFromNowHour1 = vacationStartFromNowHour1;
    }

    public String getVacationStartFromNowHour2() {
        return vacationStartFromNowHour2;
    }

    public void setVacationStartFromNowHour2(String vacationStartFromNowHour2) {
        this.vacationStartFromNowHour2 = vacationStartFromNowHour2;
    }

    public String getVacationEndFromNowHour1() {
        return vacationEndFromNowHour1;
    }

    public void setVacationEndFromNowHour1(String vacationEndFromNowHour1) {
        this.vacationEndFromNowHour1 = vacationEndFromNowHour1;
    }

    public String getVacationEndFromNowHour2() {
        return vacationEndFromNowHour2;
    }

    public void setVacationEndFromNowHour2(String vacationEndFromNowHour2) {
        this.vacationEndFromNowHour2 = vacationEndFromNowHour2;
    }

    public String getTempNowStart() {
        return tempNowStart;
    }

    public void setTempNowStart(String tempNowStart) {
        this.tempNowStart = tempNowStart;
    }

    public String getTempNowEnd() {
        return tempNowEnd;
    }

    public void setTempNowEnd(String tempNowEnd) {
        this.tempNowEnd = tempNowEnd;
    }

    public String getCurrentProgramPeriod() {
        return currentProgramPeriod;
    }

    public void setCurrentProgramPeriod(String currentProgramPeriod) {
        this.currentProgramPeriod = currentProgramPeriod;
    }

    public String getNewBoastClock() {
        return newBoastClock;
    }

    public void setNewBoastClock(String newBoastClock) {
        this.newBoastClock = newBoastClock;
    }

    public boolean isSystemPower() {
        return systemPower;
    }

    /**
     * Any value other than 0 or 1, null included, leaves the flag as it was, so it keeps its
     * previous value or the default false.
     */
    public void setSystemPower(String state) {
        if ("0".equals(state)) {
            systemPower = false;
        } else if ("1".equals(state)) {
            systemPower = true;
        }
    }

    /**
     * Overload for callers that already hold a boolean; it sets the field with no check.
     */
    public void setSystemPower(boolean systemPower) {
        this.systemPower = systemPower;
    }

    public boolean isAntiFreezing() {
        return antiFreezing;
    }

    public void setAntiFreezing(String state) {
        if ("0".equals(state)) {
            antiFreezing = false;
        } else if ("1".equals(state)) {
            antiFreezing = true;
        }
    }

    public boolean isHeat() {
        return heat;
    }

    public void setHeat(String state) {
        if ("0".equals(state)) {
            heat = false;
        } else if ("1".equals(state)) {
            heat = true;
        }
    }

    public String getTempFormat() {
        return tempFormat;
    }

    public void setTempFormat(String tempFormat) {
        this.tempFormat = tempFormat;
    }

    public String getOverrideStatus() {
        return overrideStatus;
    }

    public void setOverrideStatus(String overrideStatus) {
        this.overrideStatus = overrideStatus;
    }

    public boolean isVacationPower() {
        return vacationPower;
    }

    public void setVacationPower(String state) {
        if ("0".equals(state)) {
            vacationPower = false;
        } else if ("1".equals(state)) {
            vacationPower = true;
        }
    }

    public String getHoldStatus() {
        return holdStatus;
    }

    public void setHoldStatus(String holdStatus) {
        this.holdStatus = holdStatus;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getTempGroundStart() {
        return tempGroundStart;
    }

    public void setTempGroundStart(String tempGroundStart) {
        this.tempGroundStart = tempGroundStart;
    }

    public String getTempGroundEnd() {
        return tempGroundEnd;
    }

    public void setTempGroundEnd(String tempGroundEnd) {
        this.tempGroundEnd = tempGroundEnd;
    }

    public String getTempLimitStart() {
        return tempLimitStart;
    }

    public void setTempLimitStart(String tempLimitStart) {
        this.tempLimitStart = tempLimitStart;
    }

    public String getTempLimitEnd() {
        return tempLimitEnd;
    }

    public void setTempLimitEnd(String tempLimitEnd) {
        this.tempLimitEnd = tempLimitEnd;
    }

    public String getTempOverrideStart() {
        return tempOverrideStart;
    }

    public void setTempOverrideStart(String tempOverrideStart) {
        this.tempOverrideStart = tempOverrideStart;
    }

    public String getTempOverrideEnd() {
        return tempOverrideEnd;
    }

    public void setTempOverrideEnd(String tempOverrideEnd) {
        this.tempOverrideEnd = tempOverrideEnd;
    }

    public String getCalibrationState() {
        return calibrationState;
    }

    public void setCalibrationState(String calibrationState) {
        this.calibrationState = calibrationState;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    /**
     * Needs at least 34 hex characters, two per byte, or the substring calls throw; byte N sits at
     * characters 2N to 2N+2. Byte 0 is decoded again with Util.HexString2Bytes and Util.byte2bits
     * for each of the seven bit reads.
     */
    public void setDeviceDetailByResponseString(@NonNull String response) {
        // Bit index 0 of byte 0 feeds systemPower. String.valueOf turns the bit into the text that
        // the string setters test against 0 and 1.
        this.setSystemPower(String.valueOf(Util.getBitsByIndex(0, Util.byte2bits(Util.HexString2Bytes(response)[0]))));
        this.setAntiFreezing(String.valueOf(Util.getBitsByIndex(1, Util.byte2bits(Util.HexString2Bytes(response)[0]))));
        this.setHeat(String.valueOf(Util.getBitsByIndex(2, Util.byte2bits(Util.HexString2Bytes(response)[0]))));
        // Indexes 3, 4 and 6 are stored as raw text and not tested, so any value is kept.
        this.setTempFormat(String.valueOf(Util.getBitsByIndex(3, Util.byte2bits(Util.HexString2Bytes(response)[0]))));
        this.setOverrideStatus(String.valueOf(Util.getBitsByIndex(4, Util.byte2bits(Util.HexString2Bytes(response)[0]))));
        this.setVacationPower(String.valueOf(Util.getBitsByIndex(5, Util.byte2bits(Util.HexString2Bytes(response)[0]))));
        this.setHoldStatus(String.valueOf(Util.getBitsByIndex(6, Util.byte2bits(Util.HexString2Bytes(response)[0]))));
        // From here the string is read two characters per byte; a response starting 1203 gives
        // device type 03.
        this.setDeviceType(response.substring(2,4));
        this.setNewBoastClock(response.substring(4,6));
        // Bytes 3 to 6 hold the vacation start and end hours as two pieces each, stored as
        // separate hex pairs in the order they arrive, with no swap or conversion.
        this.setVacationStartFromNowHour1(response.substring(6,8));
        this.setVacationStartFromNowHour2(response.substring(8,10));
        this.setVacationEndFromNowHour1(response.substring(10,12));
        this.setVacationEndFromNowHour2(response.substring(12,14));
        this.setCurrentProgramPeriod(response.substring(14,16));
        this.setTempOverrideStart(response.substring(16,18));
        this.setTempOverrideEnd(response.substring(18,20));
        this.setTempNowStart(response.substring(20,22));
        this.setTempNowEnd(response.substring(22,24));
        this.setTempGroundStart(response.substring(24,26));
        this.setTempGroundEnd(response.substring(26,28));
        this.setTempLimitStart(response.substring(28,30));
        this.setTempLimitEnd(response.substring(30,32));
        this.setCalibrationState(response.substring(32,34));
        // Byte 17 takes everything from character 34 onward, not just two characters, and converts
        // it with Util.hex2decimal; a 36-character response supplies one battery byte.
        this.setBattery(Util.hex2decimal(response.substring(34)));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
