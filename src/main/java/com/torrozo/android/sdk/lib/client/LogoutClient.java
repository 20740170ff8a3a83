/*
 * Signs the device out of the service and wipes locally stored settings. sendHttpLogout reads the
 * mediation key, builds a URL from the app id and unique device id, and clears stored settings. It
 * then queues a POST with an empty body tagged with RequestTag. Settings are cleared again in both
 * the success and error callbacks, so the wipe happens whatever the server answers. release
 * cancels queued requests with that tag and drops the helpers.
 */
package com.torrozo.android.sdk.lib.client;

import android.content.Context;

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
import com.torrozo.android.sdk.lib.device.DeviceIdentity;
import com.torrozo.android.sdk.lib.exception.InvalidSdkInitException;
import com.torrozo.android.sdk.lib.listener.LogoutServiceListener;
import com.torrozo.android.sdk.lib.local.utils.ConfigPrefs;
import com.torrozo.android.sdk.lib.local.utils.JsonMapUtil;
import com.torrozo.android.sdk.lib.local.utils.UrlBuilder;
import com.torrozo.android.sdk.lib.log.Logger;
import com.torrozo.android.sdk.lib.network.CustomKeyObjectRequest;
import com.torrozo.android.sdk.lib.network.CustomVolleyRequestQueue;
import com.torrozo.android.sdk.lib.utils.SetupUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class LogoutClient {
    /**
     * Shared by setTag and cancelAll so release cancels only requests carrying this tag.
     */
    private String RequestTag = "LogoutClient";
    private String tag = "LogoutClient";
    private RequestQueue requestQueue;
    private LogoutServiceListener listener;
    private ConfigPrefs configUtil = null;
    private DeviceIdentity simInfo = null;
    private SetupUtil setupUtil = null;

    /***
     * Initialize class by passing context of the activity invoking this class
     * @param context: context of activity
     */
    public LogoutClient(Context context) {

        // Without a context every helper field stays null.
        if  ( context == null) {
            android.util.Log.e("torrozo_lib", getClass().getName() + " " + "context null object reference");
            return;
        }

        listener       = null;
        requestQueue   = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
        configUtil     = new ConfigPrefs(context);
        simInfo        = new DeviceIdentity(context);
        setupUtil      = new SetupUtil(context);

    }

    /***
     * Call backs from the mobile service will be given to the  listener
     * @param listener
     */
    public void setListener(LogoutServiceListener listener) {
        this.listener = listener;
    }

    /***
     * Reset all the member variables of this class
     */
    public void release() {

        if  ( requestQueue != null) {
            // Cancelling by tag keeps pending logout callbacks from firing after release.
            requestQueue.cancelAll(RequestTag);
        }

        if  ( configUtil != null) {
            configUtil = null;
        }

        if  ( simInfo != null) {
            simInfo = null;
        }

        if  ( listener != null) {
            listener = null;
        }

        if  ( setupUtil != null) {
            setupUtil = null;
        }
    }

    /***
     * Build URL from user inputs and supplied system parameters
     * @return URL
     */
    public URL getRequestUrl() throws InvalidSdkInitException {
        // Only MalformedURLException is wrapped; the device id part comes from DeviceIdentity and
        // can be null when no id is found.
        try {
            String appId  = configUtil.getAppId();
            String link =   UrlBuilder.buildUrlWithImei(configUtil.getServiceUrl(), "sdk-api", "v2", "account/logout", appId, simInfo.getUniqueDeviceId());
            return new URL(link);
        }
        catch (MalformedURLException e) {
            throw new InvalidSdkInitException( e );
        }
    }

    /***
     * Build HTTP request
     */
    public void sendHttpLogout( ) throws InvalidSdkInitException {

        // The key and URL are both read before the clearAll below, so the request still carries
        // them after local settings are wiped.
        String key   = getMediationKey();
        URL serverUrl = getRequestUrl();

        // This returns quietly, with no exception and no callback, when the key or URL is null;
        // only null values stop the send here.
        if  ( (key == null) || (serverUrl == null)) {
            android.util.Log.e("torrozo_lib", getClass().getName() + " " + "Empty Settings");
            return;
        }

        Logger.Log("Logout URL: " + serverUrl.toString());
        Logger.Log( "Clean data");

        // Stored settings are cleared before the request is queued, so the local sign-out takes
        // effect even if the network call never completes.
        configUtil.clearAll();

        CustomKeyObjectRequest jsonObjReq = new CustomKeyObjectRequest(Request.Method.POST,
                serverUrl.toString(), key, "",
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // On success the listener is told before settings are cleared a second
                        // time; the error path clears first and then notifies.
                        if (listener != null) {
                            listener.onResponse();
                        }
                        configUtil.clearAll();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // The defaults of -1 and an empty message apply to any error not matched below.
                String errorMsg = "";
                int errCode = -1;

                // NoConnectionError extends NetworkError in Volley, so it is tested first to
                // report code 2 rather than 5.
                if(error instanceof TimeoutError){
                    errCode = 1;
                    errorMsg = "Server Timeout Error";
                }else if(error instanceof NoConnectionError){
                    errCode = 2;
                    errorMsg = "Network Connection Error";
                }else if(error instanceof AuthFailureError){
                    errCode = 3;
                    errorMsg = "Authentication Error";
                }else if(error instanceof ServerError){
                    errCode = 4;
                    errorMsg = "Server Error";
                }else if(error instanceof NetworkError){
                    errCode = 5;
                    errorMsg = "Network Error";
                }else if(error instanceof ParseError){
                    errCode = 6;
                    errorMsg = "Parse Error";
                }else if(error instanceof RedirectError){
                    errCode = 7;
                    errorMsg = "Redirect Error";
                }

                try{
                    // A JSON "message" field in the body replaces the generic text. If
                    // networkResponse is absent, the exception is caught below and the generic
                    // message stands.
                    if(error.networkResponse.data != null) {
                        //get response body and read the server's error message
                        byte[] htmlBodyBytes = error.networkResponse.data;
                        android.util.Log.e(tag,new String(htmlBodyBytes), error);

                        String errMsgBody = new String(htmlBodyBytes);
                        Map<String, String> map = JsonMapUtil.toMap(errMsgBody);
                        if (map != null && map.get("message") != null) {
                            errorMsg = map.get("message");
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                // Settings are cleared before the listener is told, so the local sign-out holds
                // for every failure code.
                configUtil.clearAll();

                if  (listener !=  null) {
                    listener.onErrorResponse( errCode, errorMsg);
                }
            }
        });

        // Adding request to request queue
        jsonObjReq.setTag(RequestTag);
        requestQueue.add(jsonObjReq);
    }

    private String getMediationKey() {
        // Reads the key stored under PrefMediationKey with an empty default.
        return configUtil.getStringPref("PrefMediationKey", "");
    }
}
