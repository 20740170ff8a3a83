/*
 * Fetches a check-in result from the service over Volley and hands it back through a listener. The
 * constructor builds preference, setup and device helpers from the context. sendHttp reads the
 * stored mediation key, builds the URL with getRequestUrl and queues a GET tagged with RequestTag.
 * A successful JSON body is parsed with Gson into CheckinResponseData, while a failure is turned
 * into a numeric code and message. Both results go to whatever listener is set when the callback
 * runs. release cancels queued requests carrying the same tag and drops the helpers, so sending
 * after release finds them gone.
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
import com.google.gson.Gson;
import com.torrozo.android.sdk.lib.device.DeviceIdentity;
import com.torrozo.android.sdk.lib.data.CheckinResponseData;
import com.torrozo.android.sdk.lib.exception.InvalidSdkInitException;
import com.torrozo.android.sdk.lib.listener.CheckinServiceListener;
import com.torrozo.android.sdk.lib.local.utils.ConfigPrefs;
import com.torrozo.android.sdk.lib.local.utils.JsonMapUtil;
import com.torrozo.android.sdk.lib.local.utils.UrlBuilder;
import com.torrozo.android.sdk.lib.log.Logger;
import com.torrozo.android.sdk.lib.network.CustomKeyObjectRequest;
import com.torrozo.android.sdk.lib.network.CustomVolleyRequestQueue;
import com.torrozo.android.sdk.lib.utils.SetupUtil;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class CheckinClient {
    /**
     * The same tag is passed to setTag and cancelAll, so release cancels only requests that carry
     * this tag on the queue.
     */
    private String RequestTag = "CheckinClient";
    /**
     * Log tag used when the error handler prints the server's error body.
     */
    private String tag = "CheckinClient";
    private RequestQueue requestQueue;
    private CheckinServiceListener listener;
    private ConfigPrefs configUtil;
    private SetupUtil setupUtil;
    private DeviceIdentity simInfo;
    /**
     * The last URL built by sendHttp, kept so getServerUrl can report it; it stays null until a
     * send has built a URL.
     */
    private URL   serverUrl;
    /**
     * Set only through setCheckinResponseData; sendHttp passes its results to the listener and
     * does not store them here.
     */
    private CheckinResponseData checkinResponseData;

    /***
     * Initialize class by passing context of the activity invoking this class
     * @param context: context of activity
     */
    public CheckinClient(Context context) {
        // Without a context the object stays unconfigured: every helper field remains null.
        if  ( context == null) {
            android.util.Log.e("torrozo_lib", getClass().getName() + " " + "context null object reference");
            return;
        }

        listener       = null;
        // The request queue comes from the shared CustomVolleyRequestQueue holder rather than
        // being created per client.
        requestQueue   = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
        configUtil     = new ConfigPrefs(context);
        setupUtil      = new SetupUtil(context);
        simInfo        = new DeviceIdentity(context);
    }
    /***
     * Setup listener function of the caller class
     */
    public void setListener(CheckinServiceListener listener) {
        this.listener = listener;
    }

    /***
     * Reset member variables of this class
     */
    public void release() {

        if  ( requestQueue != null) {
            // Cancelling by tag stops Volley from delivering the responses of pending requests, so
            // no callback fires after release; the queue itself is kept.
            requestQueue.cancelAll(RequestTag);
        }
        if  ( configUtil != null) {
            configUtil = null;
        }
        if  ( listener != null) {
            listener = null;
        }

        if  ( setupUtil != null) {
            setupUtil = null;
        }

        if  ( simInfo != null) {
            simInfo = null;
        }
    }

    /***
     * Build URL from user inputs and supplied system parameters
     * @param refId: optional reference id appended as query parameter
     * @return URL
     */
    public URL getRequestUrl( String refId ) throws InvalidSdkInitException {
        // Any failure is wrapped in InvalidSdkInitException, so callers handle a single checked
        // type. This covers a null helper after release, an encoding error and a malformed link.
        try {
            String appId  = configUtil.getAppId();
            String imei   = simInfo.getUniqueDeviceId();
            // UrlBuilder joins the service URL, the path parts sdk-api, v2 and account/nfcResult,
            // the app id and the unique device id.
            String link = UrlBuilder.buildUrlWithImei(configUtil.getServiceUrl(), "sdk-api",
                                        "v2", "account/nfcResult", appId, imei);
            if (refId != null) {
                // Form-encoding keeps spaces and reserved characters intact: refId "a b&c" becomes
                // "a+b%26c", appended as ?refId=a+b%26c.
                String encodedRefId = URLEncoder.encode(refId, "UTF-8");
                link += "?refId=" + encodedRefId;
            }
            return new URL(link);
        }
        catch (Exception e) {
            throw new InvalidSdkInitException( e );
        }
    }

    /***
     * Build and send HTTP request
     * @param refId: optional reference id appended as query parameter
     */
    public void sendHttp(String refId ) throws InvalidSdkInitException {
        String key   = getMediationKey();
        serverUrl = getRequestUrl( refId);

        // Both the key and the URL must be non-null and non-empty. Otherwise the send is refused
        // with InvalidSdkInitException before anything is queued.
        if  ( (key == null) || (serverUrl == null)) {
            android.util.Log.e("torrozo_lib", getClass().getName() + " " + "Empty Settings");
            throw new InvalidSdkInitException( "Empty Settings" );
        }
        else if  (key.isEmpty() || serverUrl.toString().isEmpty()) {
            android.util.Log.e("torrozo_lib", getClass().getName() + " " + "Empty Settings");
            throw new InvalidSdkInitException( "Empty Settings" );
        }
        if (serverUrl != null) {
            Logger.Log("Checkin Result URL: " + serverUrl.toString());
        }

        // A GET with an empty body; the stored key is handed to CustomKeyObjectRequest along with
        // the URL.
        CustomKeyObjectRequest jsonObjReq = new CustomKeyObjectRequest(Request.Method.GET,
                serverUrl.toString(), key, "",
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Logger.Log(response.toString());
                        }
                        // The JSON text is parsed again by Gson, mapping field names onto
                        // CheckinResponseData.
                        String responseMsg = response.toString();
                        Gson gson = new Gson();
                        CheckinResponseData objRet = gson.fromJson(responseMsg, CheckinResponseData.class);
                        // The listener is read when the callback runs, so one set or cleared after
                        // sendHttp still takes effect.
                        if  (listener !=  null) {
                            listener.onResponse( objRet );
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // The defaults of -1 and an empty message apply to any VolleyError not matched
                // below.
                String errorMsg = "";
                int errCode = -1;

                // Order matters: in Volley, NoConnectionError is a subclass of NetworkError, so it
                // must be tested first to get code 2 instead of 5.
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
                    // A JSON body with a "message" field overrides the generic text; for example,
                    // a ServerError with body {"message":"App not found"} reports code 4 with that
                    // text. If networkResponse is absent, the exception is caught below and the
                    // generic message stands.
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

                if  (listener !=  null) {
                    // The code always comes from the error type, even when the message was taken
                    // from the body.
                    listener.onErrorResponse( errCode, errorMsg);
                }
            }
        });

        // Adding request to request queue
        jsonObjReq.setTag(RequestTag);
        // Queuing returns at once; the result arrives later through the callbacks above.
        requestQueue.add(jsonObjReq);
    }

    /**
     * Returns null until sendHttp has built a URL.
     */
    public URL getServerUrl() {
        return serverUrl;
    }

    public CheckinResponseData getCheckinResponseData() {
        return checkinResponseData;
    }

    public void setCheckinResponseData(CheckinResponseData checkinResponseData) {
        this.checkinResponseData = checkinResponseData;
    }

    private String getMediationKey() {
        // Reads the key stored under PrefMediationKey with an empty default; sendHttp rejects an
        // empty key.
        return configUtil.getStringPref("PrefMediationKey", "");
    }
}
