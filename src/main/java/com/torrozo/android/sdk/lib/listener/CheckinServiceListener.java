/*
 * Callback for a check-in call: the parsed data on success, or an error code and message.
 */
package com.torrozo.android.sdk.lib.listener;

import com.torrozo.android.sdk.lib.data.CheckinResponseData;

public interface CheckinServiceListener {
    void onResponse(CheckinResponseData response);

    void onErrorResponse(int errorCode, String errorMessage);
}
