/*
 * Wraps the caller's LoginInfo as it is in an UpdatePasswordRequestData. No device block is added
 * and nothing is read from the context, so unlike login and registration this builder never
 * throws.
 */
package com.torrozo.android.sdk.lib.data.utils;

import android.content.Context;

import com.torrozo.android.sdk.lib.data.LoginInfo;
import com.torrozo.android.sdk.lib.data.UpdatePasswordRequestData;

public class PopulateUpdatePasswordRequestData {
    /**
     * loginInfo carries the new password in pwd and the old one in opwd.
     */
    public UpdatePasswordRequestData PrepareUpdatePasswordRequestData(Context context, LoginInfo loginInfo) {
        UpdatePasswordRequestData data = new UpdatePasswordRequestData();
        data.setLoginInfo(loginInfo);
        return data;
    }
}
