/*
 * Callback for login: the parsed response on success, or an error code and message on failure.
 */
package com.torrozo.android.sdk.lib.listener;

import com.torrozo.android.sdk.lib.data.LoginResponseData;

public interface LoginServiceListener {
    void onResponse(LoginResponseData response);

    void onErrorResponse(int errorCode, String errorMessage);
}
