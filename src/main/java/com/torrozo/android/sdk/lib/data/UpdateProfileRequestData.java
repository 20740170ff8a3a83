/*
 * Carries name, staffId, LoginInfo and VehicleInfo, the same fields as the response types without
 * configInfo. All four fields are package-private, so code in the same package can assign them
 * without the setters.
 */
package com.torrozo.android.sdk.lib.data;

public class UpdateProfileRequestData {
    String name;
    String staffId;
    LoginInfo loginInfo;
    VehicleInfo vehicleInfo;

    public String getName() {
        return name;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public VehicleInfo getVehicleInfo() {
        return vehicleInfo;
    }

    public String getStaffId() {
        return staffId;
    }

    public void setLoginInfo(LoginInfo value) { loginInfo = value; }
    public void setVehicleInfo(VehicleInfo value) { vehicleInfo = value; }
    public void setName(String value) { name = value; }
    public void setStaffId(String value) { staffId = value; }
}
