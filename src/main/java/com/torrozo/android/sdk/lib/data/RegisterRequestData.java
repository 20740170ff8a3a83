/*
 * Holds a registration request: LoginInfo, MobileInfo and VehicleInfo objects, plus a
 * registrationKey, a name, a staffId and a coordinate array, all starting null.
 */
package com.torrozo.android.sdk.lib.data;

public class RegisterRequestData {
    LoginInfo loginInfo;
    MobileInfo mobileInfo;
    VehicleInfo vehicleInfo;
    private String registrationKey;
    private String name;
    /**
     * This class sets neither the array's length nor the order of its entries, and because it
     * holds boxed Double values it may contain null elements.
     */
    private Double[] coordinate;
    private String staffId;

    public LoginInfo getLoginInfo() { return loginInfo; }
    public MobileInfo getMobileInfo() { return mobileInfo; }
    public VehicleInfo getVehicleInfo() { return vehicleInfo; }
    public String getRegistrationKey() { return registrationKey; }
    public String getName() { return name; }
    /**
     * Returns the stored array itself, so writing to one of its elements changes this object.
     */
    public Double[] getCoordinate() { return coordinate; }
    public String getStaffId() { return staffId; }

    public void setLoginInfo(LoginInfo value) { loginInfo = value; }
    public void setMobileInfo(MobileInfo value) { mobileInfo = value; }
    public void setVehicleInfo(VehicleInfo value) { vehicleInfo = value; }
    public void setRegistrationKey(String value) { registrationKey = value; }
    public void setName(String value) { name = value; }
    public void setCoordinate(Double[] value) { coordinate = value; }
    public void setStaffId(String value) { staffId = value; }
}
