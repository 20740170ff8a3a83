/*
 * Fetches this device's account profile from the SDK service and applies it locally. sendHttp
 * builds the account URL with required=true, validates the stored key and URL, and queues an
 * authenticated GET. On success the JSON is parsed into a full profile and reset flags are raised
 * for services whose settings changed. The profile is then stored in preferences with defaults
 * filled in, and a mapped ProfileResponseData goes to the listener. Errors become a numeric code
 * and a message, and release cancels pending requests and drops references.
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
import com.torrozo.android.sdk.lib.device.DeviceIdentity;
import com.torrozo.android.sdk.lib.data.ProfileResponseData;
import com.torrozo.android.sdk.lib.exception.InvalidSdkInitException;
import com.torrozo.android.sdk.lib.listener.ViewProfileServiceListener;
import com.torrozo.android.sdk.lib.local.data.ProfileResponseFullData;
import com.torrozo.android.sdk.lib.local.utils.ConfigPrefs;
import com.torrozo.android.sdk.lib.local.utils.JsonMapUtil;
import com.torrozo.android.sdk.lib.local.utils.ResponseMapper;
import com.torrozo.android.sdk.lib.local.utils.UrlBuilder;
import com.torrozo.android.sdk.lib.log.Logger;
import com.torrozo.android.sdk.lib.network.CustomKeyObjectRequest;
import com.torrozo.android.sdk.lib.network.CustomVolleyRequestQueue;
import com.torrozo.android.sdk.lib.utils.SetupUtil;

import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class ViewProfileClient {
    /**
     * Tag put on every request this client queues so release can cancel them; the tag field below
     * is the logcat tag for logged error bodies.
     */
    private String RequestTag = "ViewProfileClient";
    private String tag = "ViewProfileClient";
    private ViewProfileServiceListener listener;
    private URL serverUrl;
    private DeviceIdentity simInfo;
    private RequestQueue requestQueue;
    private ConfigPrefs configUtil;
    private ProfileResponseData profileResponseData;
    private SetupUtil setupUtil;
    /**
     * A null context is logged and the constructor returns at once, leaving the queue, preferences
     * and helpers unset.
     */
    public ViewProfileClient(Context context) {
        if (context == null) {
            Log.e("torrozo_lib",  getClass().getName() + " " +  "context null object reference" );
            return;
        }
        this.listener = null;

        this.requestQueue = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
        this.configUtil = new ConfigPrefs(context);
        this.setupUtil = new SetupUtil(context);
        this.simInfo = new DeviceIdentity(context);

    }

    public void setListener(ViewProfileServiceListener listener){ this.listener = listener; }

    /**
     * Cancels requests carrying RequestTag that the queue has not finished, so Volley delivers
     * neither callback for them, then clears the remaining references.
     */
    public void release() {
        if(this.requestQueue != null)
        {
            this.requestQueue.cancelAll(RequestTag);
        }

        if (configUtil != null) {
            configUtil = null;
        }

        if (listener != null) {
            listener = null;
        }

        if (setupUtil != null) {
            setupUtil = null;
        }

        if (simInfo != null) {
            simInfo = null;
        }
    }

    /**
     * Builds the account URL from the stored service URL, fixed segments, app id and unique device
     * id. Because every Exception is caught, a failure while reading preferences or the device id
     * also surfaces as InvalidSdkInitException.
     */
    public URL getRequestUrl() throws InvalidSdkInitException {
        try
        {
            String appId = configUtil.getAppId();
            String imei = simInfo.getUniqueDeviceId();
            String link = UrlBuilder.buildUrlWithImei(configUtil.getServiceUrl(), "sdk-api", "v2","account", appId, imei);
            // Appended as a literal query string after whatever the builder returns.
            link += "?required=true";
            return new URL(link);
        } catch (Exception e) {
            throw new InvalidSdkInitException(e);
        }
    }

    public void sendHttp() throws InvalidSdkInitException {
        // The preference default is the empty string, so a key that was never stored fails the
        // emptiness check below rather than the null check.
        String key = getMediationKey();

        serverUrl = getRequestUrl();
        // Both checks must pass before the request is created; a failing check throws
        // InvalidSdkInitException and nothing is queued.
        if (key == null || serverUrl == null) {
            Log.e("torrozo_lib",  getClass().getName() + " " +  "Empty Settings");
            throw new InvalidSdkInitException("Empty Settings");
        }
        if (key.isEmpty() || serverUrl.toString().isEmpty()) {
            Log.e("torrozo_lib",  getClass().getName() + " " +  "Empty Settings");
            throw new InvalidSdkInitException("Empty Settings");
        }
        Logger.Log("ViewProfile URL: " + serverUrl.toString());
        // A GET with an empty body; the key travels through CustomKeyObjectRequest, and the reply
        // arrives as a JSONObject.
        CustomKeyObjectRequest jsonObjReq = new CustomKeyObjectRequest(Request.Method.GET,
                serverUrl.toString(), key, "",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ResponseMapper responseMapper = new ResponseMapper();

                        if (response != null) {
                            Logger.Log(response.toString());
                        }
                        String responseMsg = response.toString();
                        Gson gson = new Gson();
                        // Gson parses the reply text into the full profile, from which both the
                        // reset checks and the listener's result are derived.
                        ProfileResponseFullData obj = gson.fromJson(responseMsg, ProfileResponseFullData.class);
                        // Flag the services for a restart when the server changed their settings
                        if(obj.getConfigInfo() != null && configUtil.getConfigInterval() != obj.getConfigInfo().getConfigSync())
                        {
                            // Raised when the stored config interval differs from the received
                            // configSync, for example a stored 60 against a received 120; a reply
                            // without config info never raises it.
                            configUtil.setResetConfigService("TRUE");
                        }
                        // Raised when the stored foreground setting differs from the received
                        // location report's fg value; a reply without config info or without a
                        // location report never raises it.
                        if(obj.getConfigInfo() != null && obj.getConfigInfo().getLocRpt() != null && configUtil.getForeground() != obj.getConfigInfo().getLocRpt().getFg())
                        {
                            configUtil.setResetDgnssService("TRUE");
                        }
                        // The listener's result is mapped from the same parsed object that is
                        // applied to preferences.
                        ProfileResponseData objRet = responseMapper.toProfileResponse(obj);
                        if(configUtil != null) {
                            // Runs only after both reset checks, so those checks compare against
                            // values stored before this reply; populateDefaults runs after the
                            // reply is applied.
                            configUtil.applyProfileResponse(obj);
                            configUtil.populateDefaults();
                        }
                        // The listener receives the mapped profile, not the raw JSON.
                        if (listener != null) { listener.onResponse(objRet); }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMsg = "";
                        int errCode = -1;
                        // Maps the Volley error class to a code from 1 to 7, leaving -1 and an
                        // empty message for any other class. NoConnectionError is a subclass of
                        // NetworkError, so it must be tested first, or a missing connection would
                        // report 5 instead of 2.
                        if(error instanceof TimeoutError) {
                            errCode = 1;
                            errorMsg = "Server Timeout Error";
                        }
                        else if(error instanceof NoConnectionError) {
                            errCode = 2;
                            errorMsg = "Network Connection Error";
                        }
                        else if(error instanceof AuthFailureError) {
                            errCode = 3;
                            errorMsg = "Authentication Error";
                        }
                        else if(error instanceof ServerError) {
                            errCode = 4;
                            errorMsg = "Server Error";
                        }
                        else if(error instanceof NetworkError) {
                            errCode = 5;
                            errorMsg = "Network Error";
                        }
                        else if (error instanceof ParseError) {
                            errCode = 6;
                            errorMsg = "Parse Error";
                        }
                        else if (error instanceof RedirectError) {
                            errCode = 7;
                            errorMsg = "Redirect Error";
                        }

                        // Prefer the server's own "message" from the error body when present
                        try {
                            // When the error has no network response, this access throws and is
                            // caught below, keeping the mapped message. For example, an
                            // AuthFailureError whose body is {"message":"Bad key"} reports code 3
                            // with the message Bad key.
                            if (error.networkResponse.data != null) {
                                byte[] htmlBodyBytes = error.networkResponse.data;
                                Log.e(tag, new String(htmlBodyBytes), error);
                                String errMsgBody = new String(htmlBodyBytes);
                                Map<String, String> map = JsonMapUtil.toMap(errMsgBody);
                                if (map != null && map.get("message") != null) {
                                    errorMsg = map.get("message");
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        if (listener != null) { listener.onErrorResponse(errCode, errorMsg); }
                    }
                });

        // Tagging is what lets release find and cancel this request.
        jsonObjReq.setTag(RequestTag);
        requestQueue.add(jsonObjReq);
    }

    /**
     * Holds the URL built by the latest sendHttp call, or null before the first call.
     */
    public URL getServerUrl() { return serverUrl; }

    /**
     * Reads the key from the PrefMediationKey preference and returns an empty string when it is
     * absent.
     */
    private String getMediationKey() {
        return configUtil.getStringPref("PrefMediationKey", "");
    }

    /**
     * The success callback hands its result to the listener and does not write this field; it
     * changes only through setProfileResponseData.
     */
    public ProfileResponseData getProfileResponseData() {
        return profileResponseData;
    }

    public void setProfileResponseData(ProfileResponseData profileResponseData) {
        this.profileResponseData = profileResponseData;
    }
}
