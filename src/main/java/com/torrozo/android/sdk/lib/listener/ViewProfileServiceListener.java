/*
 * Callback for viewing the profile: the parsed profile on success, or an error code and message.
 */
package com.torrozo.android.sdk.lib.listener;

import com.torrozo.android.sdk.lib.data.ProfileResponseData;

public interface ViewProfileServiceListener {
    void onResponse(ProfileResponseData response);

    void onErrorResponse(int errorCode, String errorMessage);
}
