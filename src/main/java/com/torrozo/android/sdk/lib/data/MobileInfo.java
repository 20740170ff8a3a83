/*
 * Setter-only holder for the device block that PopulateLoginRequestData.PrepareMobileInfo builds
 * and then attaches to login and registration requests.
 */
package com.torrozo.android.sdk.lib.data;

/**
 * The device part of the login and registration bodies; imei is the device id that every later
 * URL ends with.
 */
public class MobileInfo {
    private String imei;
    private String appVersion;
    private String token;

    public void setImei(String value) { imei = value; }
    public void setAppVersion(String value) { appVersion = value; }
    public void setToken(String value) { token = value; }
}
