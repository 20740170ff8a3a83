/*
 * Callback for logout; success carries no data, failure a code and message.
 */
package com.torrozo.android.sdk.lib.listener;

public interface LogoutServiceListener {
    void onResponse();

    void onErrorResponse(int errorCode, String errorMessage);
}
