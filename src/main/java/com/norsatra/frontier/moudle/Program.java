/*
 * Holds a schedule of six periods and a change flag, and lets it cross process or component
 * boundaries as a Parcelable. Each period has an hour, a minute, a StartTemp and an EndTemp value,
 * reached through plain getters and setters that check no ranges. writeToParcel and CREATOR must
 * agree on one layout: a 24-int array, then one int for the flag. The getPnTime methods build an
 * "h:m" label for a period from its hour and minute.
 */
package com.norsatra.frontier.moudle;

import android.os.Parcel;
import android.os.Parcelable;

import com.norsatra.frontier.Util;

@Deprecated
public class Program implements Parcelable{

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only ints and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: indices 0 to 11 alternate hour and minute for periods 1 to 6, and indices 12 to
        // 23 alternate StartTemp and EndTemp. For example, p3Minute is at index 5 and p4EndTemp at
        // index 19. createFromParcel reads by these same indices, so any reordering here must be
        // matched there.
        dest.writeIntArray(new int[]{p1Hour, p1Minute, p2Hour, p2Minute, p3Hour, p3Minute,
                p4Hour, p4Minute, p5Hour, p5Minute, p6Hour, p6Minute,
                p1StartTemp, p1EndTemp, p2StartTemp, p2EndTemp, p3StartTemp, p3EndTemp,
                p4StartTemp, p4EndTemp, p5StartTemp, p5EndTemp, p6StartTemp, p6EndTemp});
        // The boolean is written as an int after the array, so it must also be read after the
        // array.
        dest.writeInt(isChange ? 1 : 0);
    }

    public static final Creator<Program> CREATOR = new Creator<Program>() {
        @Override
        public Program createFromParcel(Parcel in) {
            // Reads the length-prefixed array written by writeIntArray. The code below assumes at
            // least 24 elements; a shorter array throws ArrayIndexOutOfBoundsException.
            int[] v = in.createIntArray();
            Program program = new Program();
            program.p1Hour = v[0];
            program.p1Minute = v[1];
            program.p2Hour = v[2];
            program.p2Minute = v[3];
            program.p3Hour = v[4];
            program.p3Minute = v[5];
            program.p4Hour = v[6];
            program.p4Minute = v[7];
            program.p5Hour = v[8];
            program.p5Minute = v[9];
            program.p6Hour = v[10];
            program.p6Minute = v[11];
            program.p1StartTemp = v[12];
            program.p1EndTemp = v[13];
            program.p2StartTemp = v[14];
            program.p2EndTemp = v[15];
            program.p3StartTemp = v[16];
            program.p3EndTemp = v[17];
            program.p4StartTemp = v[18];
            program.p4EndTemp = v[19];
            program.p5StartTemp = v[20];
            program.p5EndTemp = v[21];
            program.p6StartTemp = v[22];
            program.p6EndTemp = v[23];
            // Only the value 1 restores true; any other int gives false.
            program.isChange = in.readInt() == 1;
            return program;
        }

        @Override
        public Program[] newArray(int size) {
            // Required by Parcelable.Creator for typed arrays; the slots start as null.
            return new Program[size];
        }
    };

    /**
     * Hour and minute of each period; parcel indices 0 to 11 in this order.
     */
    private int p1Hour;
    private int p1Minute;
    private int p2Hour;
    private int p2Minute;
    private int p3Hour;
    private int p3Minute;
    private int p4Hour;
    private int p4Minute;
    private int p5Hour;
    private int p5Minute;
    private int p6Hour;
    private int p6Minute;

    /**
     * Start and end values of each period; parcel indices 12 to 23 in this order.
     */
    private int p1StartTemp;
    private int p1EndTemp;
    private int p2StartTemp;
    private int p2EndTemp;
    private int p3StartTemp;
    private int p3EndTemp;
    private int p4StartTemp;
    private int p4EndTemp;
    private int p5StartTemp;
    private int p5EndTemp;
    private int p6StartTemp;
    private int p6EndTemp;

    /**
     * Starts false on a new instance and survives a parcel round trip.
     */
    private boolean isChange = false;

    public boolean isChange() {
        return isChange;
    }

    public void setChange(boolean change) {
        isChange = change;
    }

    public int getP1Hour() {
        return p1Hour;
    }

    public void setP1Hour(int p1Hour) {
        this.p1Hour = p1Hour;
    }

    public int getP1Minute() {
        return p1Minute;
    }

    public void setP1Minute(int p1Minute) {
        this.p1Minute = p1Minute;
    }

    public int getP2Hour() {
        return p2Hour;
    }

    public void setP2Hour(int p2Hour) {
        this.p2Hour = p2Hour;
    }

    public int getP2Minute() {
        return p2Minute;
    }

    public void setP2Minute(int p2Minute) {
        this.p2Minute = p2Minute;
    }

    public int getP3Hour() {
        return p3Hour;
    }

    public void setP3Hour(int p3Hour) {
        this.p3Hour = p3Hour;
    }

    public int getP3Minute() {
        return p3Minute;
    }

    public void setP3Minute(int p3Minute) {
        this.p3Minute = p3Minute;
    }

    public int getP4Hour() {
        return p4Hour;
    }

    public void setP4Hour(int p4Hour) {
        this.p4Hour = p4Hour;
    }

    public int getP4Minute() {
        return p4Minute;
    }

    public void setP4Minute(int p4Minute) {
        this.p4Minute = p4Minute;
    }

    public int getP5Hour() {
        return p5Hour;
    }

    public void setP5Hour(int p5Hour) {
        this.p5Hour = p5Hour;
    }

    public int getP5Minute() {
        return p5Minute;
    }

    public void setP5Minute(int p5Minute) {
        this.p5Minute = p5Minute;
    }

    public int getP6Hour() {
        return p6Hour;
    }

    public void setP6Hour(int p6Hour) {
        this.p6Hour = p6Hour;
    }

    public int getP6Minute() {
        return p6Minute;
    }

    public void setP6Minute(int p6Minute) {
        this.p6Minute = p6Minute;
    }

    public int getP1StartTemp() {
        return p1StartTemp;
    }

    public void setP1StartTemp(int p1StartTemp) {
        this.p1StartTemp = p1StartTemp;
    }

    public int getP1EndTemp() {
        return p1EndTemp;
    }

    public void setP1EndTemp(int p1EndTemp) {
        this.p1EndTemp = p1EndTemp;
    }

    public int getP2StartTemp() {
        return p2StartTemp;
    }

    public void setP2StartTemp(int p2StartTemp) {
        this.p2StartTemp = p2StartTemp;
    }

    public int getP2EndTemp() {
        return p2EndTemp;
    }

    public void setP2EndTemp(int p2EndTemp) {
        this.p2EndTemp = p2EndTemp;
    }

    public int getP3StartTemp() {
        return p3StartTemp;
    }

    public void setP3StartTemp(int p3StartTemp) {
        this.p3StartTemp = p3StartTemp;
    }

    public int getP3EndTemp() {
        return p3EndTemp;
    }

    public void setP3EndTemp(int p3EndTemp) {
        this.p3EndTemp = p3EndTemp;
    }

    public int getP4StartTemp() {
        return p4StartTemp;
    }

    public void setP4StartTemp(int p4StartTemp) {
        this.p4StartTemp = p4StartTemp;
    }

    public int getP4EndTemp() {
        return p4EndTemp;
    }

    public void setP4EndTemp(int p4EndTemp) {
        this.p4EndTemp = p4EndTemp;
    }

    public int getP5StartTemp() {
        return p5StartTemp;
    }

    public void setP5StartTemp(int p5StartTemp) {
        this.p5StartTemp = p5StartTemp;
    }

    public int getP5EndTemp() {
        return p5EndTemp;
    }

    public void setP5EndTemp(int p5EndTemp) {
        this.p5EndTemp = p5EndTemp;
    }

    public int getP6StartTemp() {
        return p6StartTemp;
    }

    public void setP6StartTemp(int p6StartTemp) {
        this.p6StartTemp = p6StartTemp;
    }

    public int getP6EndTemp() {
        return p6EndTemp;
    }

    public void setP6EndTemp(int p6EndTemp) {
        this.p6EndTemp = p6EndTemp;
    }

    /**
     * Both numbers are turned into decimal strings (7 becomes "7"), each is passed through
     * Util.getFormat2String, and the results are joined with a colon. The exact width of each part
     * depends on that helper.
     */
    public String getP1Time() {
        String h = Util.getFormat2String(p1Hour + "");
        String m = Util.getFormat2String(p1Minute + "");
        return h + ":" + m;
    }

    /**
     * Same formatting as getP1Time, using the period 2 fields.
     */
    public String getP2Time() {
        String h = Util.getFormat2String(p2Hour + "");
        String m = Util.getFormat2String(p2Minute + "");
        return h + ":" + m;
    }

    /**
     * Same formatting as getP1Time, using the period 3 fields.
     */
    public String getP3Time() {
        String h = Util.getFormat2String(p3Hour + "");
        String m = Util.getFormat2String(p3Minute + "");
        return h + ":" + m;
    }

    /**
     * Same formatting as getP1Time, using the period 4 fields.
     */
    public String getP4Time() {
        String h = Util.getFormat2String(p4Hour + "");
        String m = Util.getFormat2String(p4Minute + "");
        return h + ":" + m;
    }

    /**
     * Same formatting as getP1Time, using the period 5 fields.
     */
    public String getP5Time() {
        String h = Util.getFormat2String(p5Hour + "");
        String m = Util.getFormat2String(p5Minute + "");
        return h + ":" + m;
    }

    /**
     * Same formatting as getP1Time, using the period 6 fields.
     */
    public String getP6Time() {
        String h = Util.getFormat2String(p6Hour + "");
        String m = Util.getFormat2String(p6Minute + "");
        return h + ":" + m;
    }
}
