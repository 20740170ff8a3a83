/*
 * Callback for a profile update; success carries no data, failure a code and message.
 */
package com.torrozo.android.sdk.lib.listener;

public interface UpdateProfileServiceListener {
    void onResponse();

    void onErrorResponse(int errorCode, String errorMessage);
}
