/*
 * Serializable record for one listed device: name, code, MAC, heat and unit flags, temperature,
 * power state, battery, info text, a sort rank and a connection flag. Identity goes by MAC only.
 * equals and hashCode both use the MAC, so two records with the same MAC match in sets and maps
 * even when their other fields differ.
 */
package com.norsatra.frontier.moudle;

import java.io.Serializable;

public class Device implements Serializable {
    private String deviceName;
    private String deviceCode;
    private String deviceMac;
    private boolean isHeat;
    private boolean isCelsius;
    private Double temperature;
    private String powerState;//开关机状态
    private int battery;
    private String info;
    private int sort = 1; //0first
    private boolean isConnect;


    public int getSort() {
        return sort;
    }

    /**
     * setFirst and setEnd are the only writers of sort, so it stays 0 or 1; new records start at
     * 1.
     */
    public void setFirst() {
        sort = 0;
    }

    public void setEnd() {
        sort = 1;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public void setConnect(boolean connect) {
        isConnect = connect;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public Double getTemperature() {
        return temperature;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String power) {
        this.powerState = power;
    }

    public boolean isCelsius() {
        return isCelsius;
    }

    public void setCelsius(boolean celsius) {
        isCelsius = celsius;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public boolean isHeat() {
        return isHeat;
    }

    /**
     * Only the exact string 1 sets the flag; null, 0 or any other text clears it.
     */
    public void setHeat(String heat) {
        if ("1".equals(heat)) {
            isHeat = true;
        } else {
            isHeat = false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof Device) {
            Device other = (Device) obj;
            // A record with a null MAC never equals another instance. Equal records share a
            // non-null MAC, so hashCode agrees with equals, and a null MAC hashes to 0.
            return other.getDeviceMac() != null ? other.getDeviceMac().equals(this.getDeviceMac()) : false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return deviceMac != null ? deviceMac.hashCode() : 0;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
