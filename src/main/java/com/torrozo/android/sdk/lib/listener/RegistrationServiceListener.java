/*
 * Callback for registration: the parsed response on success, or an error code and message.
 */
package com.torrozo.android.sdk.lib.listener;

import com.torrozo.android.sdk.lib.data.RegisterResponseData;

public interface RegistrationServiceListener {
    void onResponse(RegisterResponseData response);

    void onErrorResponse(int errorCode, String errorMessage);
}
