/*
 * Changes the account password on the SDK service. sendHttpUpdate builds a body from LoginInfo
 * through PopulateUpdatePasswordRequestData, serialises it with Gson and sends it as a PUT. The
 * request carries the mediation key read from preferences and goes to the "account/chgPwd"
 * endpoint, built from the service URL, app id and unique device id. Success notifies the listener
 * with no data; failure reports a numeric code and a message. Requests are tagged so release can
 * cancel them.
 */
package com.torrozo.android.sdk.lib.client;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RedirectError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torrozo.android.sdk.lib.device.DeviceIdentity;
import com.torrozo.android.sdk.lib.data.LoginInfo;
import com.torrozo.android.sdk.lib.data.UpdatePasswordRequestData;
import com.torrozo.android.sdk.lib.data.utils.PopulateUpdatePasswordRequestData;
import com.torrozo.android.sdk.lib.exception.InvalidSdkInitException;
import com.torrozo.android.sdk.lib.listener.UpdatePasswordServiceListener;
import com.torrozo.android.sdk.lib.local.utils.ConfigPrefs;
import com.torrozo.android.sdk.lib.local.utils.JsonMapUtil;
import com.torrozo.android.sdk.lib.local.utils.UrlBuilder;
import com.torrozo.android.sdk.lib.log.Logger;
import com.torrozo.android.sdk.lib.network.CustomKeyObjectRequest;
import com.torrozo.android.sdk.lib.network.CustomVolleyRequestQueue;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class UpdatePasswordClient {
    /**
     * release cancels every request on the queue that carries an equal tag.
     */
    private String RequestTag = "UpdatePasswordClient";
    private String tag = UpdatePasswordClient.class.getSimpleName();
    private RequestQueue requestQueue;
    private URL serverUrl;
    private UpdatePasswordServiceListener listener;

    private ConfigPrefs configUtil;
    private DeviceIdentity simInfo;
    private Context context;

    /**
     * A null context is logged and leaves every field null, so no request can be built or sent.
     */
    public UpdatePasswordClient(Context context) {
        if (context == null) {
            Log.e("torrozo_lib", getClass().getName() + " " + "context null object reference");
            return;
        }

        this.context = context;
        this.listener = null;
        this.requestQueue = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
        this.configUtil = new ConfigPrefs(context);
        this.simInfo = new DeviceIdentity(context);
    }

    public void setListener(UpdatePasswordServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Once the listener is dropped, a late callback only logs.
     */
    public void release() {
        if (requestQueue != null) {
            requestQueue.cancelAll(RequestTag);
        }


        if (configUtil != null)
            configUtil = null;
        if (listener != null)
            listener = null;
        if (simInfo != null)
            simInfo = null;
    }

    /**
     * Combines the service URL, the fixed segments "sdk-api", "v2" and "account/chgPwd", the app
     * id and the device id; a malformed result is rethrown as InvalidSdkInitException.
     */
    public URL getRequestUrl() throws InvalidSdkInitException {
        try {
            String appId = configUtil.getAppId();

            String imei = simInfo.getUniqueDeviceId();

            String link = UrlBuilder.buildUrlWithImei(configUtil.getServiceUrl(), "sdk-api", "v2", "account/chgPwd", appId, imei);

            return new URL(link);
        } catch (MalformedURLException e) {
            throw new InvalidSdkInitException(e);
        }
    }

    /**
     * The request body is built before the key and URL are checked, and the method returns once
     * the request is queued; the outcome arrives only through the listener.
     */
    public void sendHttpUpdate(LoginInfo loginInfo) throws InvalidSdkInitException {
        PopulateUpdatePasswordRequestData regObj = new PopulateUpdatePasswordRequestData();

        UpdatePasswordRequestData loginData = regObj.PrepareUpdatePasswordRequestData(context, loginInfo);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String jsonMsg = gson.toJson(loginData);


        final String key = getMediationKey();
        serverUrl = getRequestUrl();

        // Both a null and an empty key or URL end in the same "Empty Settings" exception.
        if (key != null && serverUrl != null) {
            if ((key.isEmpty() != true) && (serverUrl.toString().isEmpty() != true)) {
                Logger.Log("Register URL: " + serverUrl.toString());

                // PUT is used here, while registration and trace requests use POST.
                CustomKeyObjectRequest jsonObjReq = new CustomKeyObjectRequest(Request.Method.PUT, serverUrl.
                        toString(), key, jsonMsg, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {
                            Logger.Log(response.toString());
                        }

                        // The response body is only logged; the listener learns of success but
                        // receives no data.
                        if (listener != null)
                            listener.onResponse();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        String errorMsg = "";

                        // Stays -1 when the error matches none of the types below.
                        int errCode = -1;

                        // Map the Volley error type to an SDK error code
                        if (error instanceof TimeoutError) {
                            errCode = 1;
                            errorMsg = "Server Timeout Error";
                        } else if (error instanceof NoConnectionError) {
                            errCode = 2;
                            errorMsg = "Network Connection Error";
                        } else if (error instanceof AuthFailureError) {
                            errCode = 3;
                            errorMsg = "Authentication Error";
                        } else if (error instanceof ServerError) {
                            errCode = 4;
                            errorMsg = "Server Error";
                        } else if (error instanceof NetworkError) {
                            errCode = 5;
                            errorMsg = "Network Error";
                        } else if (error instanceof ParseError) {
                            errCode = 6;
                            errorMsg = "Parse Error";
                        } else if (error instanceof RedirectError) {
                            errCode = 7;
                            errorMsg = "Redirect Error";
                        }

                        // A JSON error body with a "message" field overrides the generic text. A
                        // missing network response or an unparsable body is caught and printed,
                        // leaving the mapped message.
                        try {
                            if (error.networkResponse.data != null) {
                                byte[] htmlBodyBytes = error.networkResponse.data;

                                Log.e(tag, new String(htmlBodyBytes), error);

                                String errMsgBody = new String(htmlBodyBytes);

                                Map<String, String> map = JsonMapUtil.toMap(errMsgBody);

                                if (map != null) {
                                    if (map.get("message") != null) {
                                        errorMsg = map.get("message");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (listener != null)
                            listener.onErrorResponse(errCode, errorMsg);
                    }
                });

                jsonObjReq.setTag(RequestTag);
                requestQueue.add(jsonObjReq);
            } else {
                Log.e("torrozo_lib", getClass().getName() + " " + "Empty Settings");
                throw new InvalidSdkInitException("Empty Settings");
            }
        } else {
            Log.e("torrozo_lib", getClass().getName() + " " + "Empty Settings");
            throw new InvalidSdkInitException("Empty Settings");
        }
    }

    public URL getServerUrl() {
        return serverUrl;
    }

    /**
     * Returns an empty string when "PrefMediationKey" is not stored, which sendHttpUpdate then
     * rejects.
     */
    private String getMediationKey() {
        String key = "";
        key = configUtil.getStringPref("PrefMediationKey", "");

        return key;
    }
}
