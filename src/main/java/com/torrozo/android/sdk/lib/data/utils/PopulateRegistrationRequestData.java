/*
 * Assembles a registration request from the caller's values plus the device MobileInfo built by
 * PopulateLoginRequestData, and throws InvalidImeiException when the device has no id.
 */
package com.torrozo.android.sdk.lib.data.utils;

import android.content.Context;

import com.torrozo.android.sdk.lib.data.LoginInfo;
import com.torrozo.android.sdk.lib.data.RegisterRequestData;
import com.torrozo.android.sdk.lib.data.VehicleInfo;
import com.torrozo.android.sdk.lib.exception.InvalidImeiException;

public class PopulateRegistrationRequestData {
    /**
     * The coordinate is [longitude, latitude], and is left out unless both are given.
     */
    public RegisterRequestData PrepareRegistrationRequestData(Context context, String registrationKey, String name, String staffId,
                                                              LoginInfo loginInfo, VehicleInfo vehicleInfo, String appVersion, String token,
                                                              Double longitude, Double latitude) throws InvalidImeiException {
        RegisterRequestData data = new RegisterRequestData();
        data.setRegistrationKey(registrationKey);
        data.setName(name);
        data.setStaffId(staffId);
        data.setLoginInfo(loginInfo);
        data.setVehicleInfo(vehicleInfo);
        // Reuses the login path's device block, so registration and login identify the device the
        // same way.
        data.setMobileInfo(PopulateLoginRequestData.PrepareMobileInfo(context, appVersion, token));
        // Both values must be non-null: longitude 121.5 with latitude 25.0 gives [121.5, 25.0],
        // while a latitude given alone sets no coordinate at all.
        if (longitude != null && latitude != null) {
            data.setCoordinate(new Double[]{longitude, latitude});
        }
        return data;
    }
}
