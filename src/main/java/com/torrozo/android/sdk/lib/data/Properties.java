/*
 * Stores a battery Integer, a voltage Double and the Boolean flags chargingOn, powerConnectOn,
 * gpsTrackingOn, networkOn, sdCardOn, alarmEnable and accOn. NmeaRequestData carries one instance.
 */
package com.torrozo.android.sdk.lib.data;

public class Properties {
    private Integer battery;
    Boolean chargingOn;
    Boolean powerConnectOn;
    Boolean gpsTrackingOn;
    Boolean networkOn;
    Boolean sdCardOn;
    /**
     * This is the only field with a default: alarmEnable starts as true, while every other field
     * starts null.
     */
    Boolean alarmEnable = true;
    Double voltage;
    Boolean accOn;

    public Integer getBattery() {
        return battery;
    }

    public Boolean getPowerConnectOn() {
        return powerConnectOn;
    }

    public Boolean getChargingOn() {
        return chargingOn;
    }

    public Boolean getGpsTrackingOn() {
        return gpsTrackingOn;
    }

    public Boolean getSdCardOn() {
        return sdCardOn;
    }

    public Boolean getNetworkOn() {
        return networkOn;
    }

    /**
     * alarmEnable() and accOn() lack the get prefix, so bean-style tools that look for getX names
     * will not list them.
     */
    public Boolean alarmEnable() {
        return alarmEnable;
    }

    public Boolean accOn() {
        return accOn;
    }

    public Double getVoltage() {
        return voltage;
    }

    public void setBattery(Integer value) { battery = value; }

    public void setPowerConnectOn(Boolean value) { powerConnectOn = value; }

    public void setChargingOn(Boolean value) { chargingOn = value; }

    public void setGpsTrackingOn(Boolean value) { gpsTrackingOn = value; }

    public void setSdCardOn(Boolean value) { sdCardOn = value; }

    public void setNetworkOn(Boolean value) { networkOn = value; }

    /**
     * Passing null here makes alarmEnable() return null instead of the default true.
     */
    public void setAlarmEnable(Boolean value) { alarmEnable = value; }

    public void setAccOn(Boolean value) { accOn = value; }

    public void setVoltage(Double value) { voltage = value; }
}
