/*
 * Callback for a trace call: the parsed response on success, or an error code and message.
 */
package com.torrozo.android.sdk.lib.listener;

import com.torrozo.android.sdk.lib.data.TraceResponseData;

public interface TraceServiceListener {
    void onResponse(TraceResponseData response);

    void onErrorResponse(int errorCode, String errorMessage);
}
