/*
 * Builds the login request body: a LoginInfo with the name and password, plus the device
 * MobileInfo. PrepareMobileInfo is static and package-visible so that the registration builder can
 * reuse it. It throws before any request object is returned when DeviceIdentity yields no id.
 */
package com.torrozo.android.sdk.lib.data.utils;

import android.content.Context;

import com.torrozo.android.sdk.lib.data.LoginInfo;
import com.torrozo.android.sdk.lib.data.LoginRequestData;
import com.torrozo.android.sdk.lib.data.MobileInfo;
import com.torrozo.android.sdk.lib.device.DeviceIdentity;
import com.torrozo.android.sdk.lib.exception.InvalidImeiException;

public class PopulateLoginRequestData {
    /**
     * The device part of login and registration: this device's unique id, the app version and the
     * token. Throws when the device has no usable id.
     */
    static MobileInfo PrepareMobileInfo(Context context, String appVersion, String token) throws InvalidImeiException {
        // A fresh DeviceIdentity is made on every call, and an empty id is treated like null, so a
        // request never carries a blank imei.
        String deviceId = new DeviceIdentity(context).getUniqueDeviceId();
        if (deviceId == null || deviceId.isEmpty()) {
            throw new InvalidImeiException("No device id");
        }
        MobileInfo mobileInfo = new MobileInfo();
        mobileInfo.setImei(deviceId);
        mobileInfo.setAppVersion(appVersion);
        mobileInfo.setToken(token);
        return mobileInfo;
    }

    public LoginRequestData PrepareLoginRequestData(Context context, String name, String pwd, String appVersion, String token) throws InvalidImeiException {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setName(name);
        loginInfo.setPwd(pwd);

        LoginRequestData data = new LoginRequestData();
        data.setLoginInfo(loginInfo);
        // This runs after loginInfo is attached, but if it throws InvalidImeiException no partly
        // built data reaches the caller.
        data.setMobileInfo(PrepareMobileInfo(context, appVersion, token));
        return data;
    }
}
