/*
 * Has the same five fields and accessors as LoginResponseData and RegisterResponseData: name,
 * staffId, LoginInfo, VehicleInfo and a ConfigDataInfo kept as configInfo. All of them are private
 * and start null.
 */
package com.torrozo.android.sdk.lib.data;

public class ProfileResponseData {
    private String name;
    private String staffId;
    private LoginInfo loginInfo;
    private VehicleInfo vehicleInfo;
    private ConfigDataInfo configInfo;

    public String getName() {
        return name;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public ConfigDataInfo getConfigInfo() {
        return configInfo;
    }

    public VehicleInfo getVehicleInfo() {
        return vehicleInfo;
    }

    public String getStaffId() {
        return staffId;
    }

    public void setName(String value) { name = value; }

    public void setLoginInfo(LoginInfo value) { loginInfo = value; }

    /**
     * Stores the reference as given, so passing null clears the previous value.
     */
    public void setConfigInfo(ConfigDataInfo value) { configInfo = value; }

    public void setVehicleInfo(VehicleInfo value) { vehicleInfo = value; }

    public void setStaffId(String value) { staffId = value; }
}
