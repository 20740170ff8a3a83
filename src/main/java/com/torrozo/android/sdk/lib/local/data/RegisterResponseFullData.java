/*
 * Mutable holder for a registration result: a name, a staff id, and the nested login, vehicle and
 * config objects. Setters keep the given references and getters hand them back unchanged, so any
 * field is null until set and no value is checked. Its fields match the login and profile holders
 * exactly, yet the three classes are separate, so they must be kept in step by hand.
 */
package com.torrozo.android.sdk.lib.local.data;

import com.torrozo.android.sdk.lib.data.ConfigInfo;
import com.torrozo.android.sdk.lib.data.LoginInfo;
import com.torrozo.android.sdk.lib.data.VehicleInfo;

public class RegisterResponseFullData {
    private String name;
    private String staffId;
    private LoginInfo loginInfo;
    private VehicleInfo vehicleInfo;
    private ConfigInfo configInfo;

    public String getName() {
        return this.name;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public VehicleInfo getVehicleInfo() {
        return vehicleInfo;
    }

    public ConfigInfo getConfigInfo() {
        return configInfo;
    }

    public String getStaffId() {
        return staffId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public void setVehicleInfo(VehicleInfo vehicleInfo) {
        this.vehicleInfo = vehicleInfo;
    }

    public void setConfigInfo(ConfigInfo configInfo) {
        this.configInfo = configInfo;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }
}
