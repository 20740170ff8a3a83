/*
 * Mutable holder of vehicle strings in package-visible fields, passed as given into the
 * registration and profile-update requests.
 */
package com.torrozo.android.sdk.lib.data;

public class VehicleInfo {
    String no;
    String model;
    String driver;

    public String getNo() { return no; }
    public String getModel() { return model; }
    public String getDriver() { return driver; }

    public void setNo(String value) { no = value; }
    public void setModel(String value) { model = value; }
    public void setDriver(String value) { driver = value; }
}
