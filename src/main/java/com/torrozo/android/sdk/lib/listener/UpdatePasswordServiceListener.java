/*
 * Callback for a password change; success carries no data, failure a code and message.
 */
package com.torrozo.android.sdk.lib.listener;

public interface UpdatePasswordServiceListener {
    void onResponse();

    void onErrorResponse(int errorCode, String errorMessage);
}
