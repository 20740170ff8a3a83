/*
 * Copies the name, staff id, credentials and vehicle details into an UpdateProfileRequestData.
 * Unlike registration, it adds no device block and no coordinate, so it needs no device id and
 * never throws InvalidImeiException.
 */
package com.torrozo.android.sdk.lib.data.utils;

import android.content.Context;

import com.torrozo.android.sdk.lib.data.LoginInfo;
import com.torrozo.android.sdk.lib.data.UpdateProfileRequestData;
import com.torrozo.android.sdk.lib.data.VehicleInfo;

public class PopulateUpdateProfileRequestData {
    public UpdateProfileRequestData PrepareUpdateProfileRequestData(Context context, String name, String staffId,
                                                                    LoginInfo loginInfo, VehicleInfo vehicleInfo) {
        UpdateProfileRequestData data = new UpdateProfileRequestData();
        data.setName(name);
        data.setStaffId(staffId);
        data.setLoginInfo(loginInfo);
        data.setVehicleInfo(vehicleInfo);
        return data;
    }
}
