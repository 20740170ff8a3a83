/*
 * Posts login credentials to the service and applies the answer to stored settings. sendHttpLogin
 * builds a LoginRequestData from the context and credentials, serializes it with Gson, and queues
 * a POST to the URL from getRequestUrl using the stored service key. On success the response is
 * parsed into LoginResponseFullData, written into preferences, and mapped to a LoginResponseData
 * for the listener. On failure a numeric code and message are produced, and an authentication
 * failure also clears stored settings. release cancels tagged requests and drops the helpers.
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
import com.google.gson.GsonBuilder;
import com.torrozo.android.sdk.lib.data.LoginInfo;
import com.torrozo.android.sdk.lib.data.LoginRequestData;
import com.torrozo.android.sdk.lib.data.LoginResponseData;
import com.torrozo.android.sdk.lib.data.utils.PopulateLoginRequestData;
import com.torrozo.android.sdk.lib.exception.InvalidImeiException;
import com.torrozo.android.sdk.lib.exception.InvalidSdkInitException;
import com.torrozo.android.sdk.lib.listener.LoginServiceListener;
import com.torrozo.android.sdk.lib.local.data.LoginResponseFullData;
import com.torrozo.android.sdk.lib.local.utils.ConfigPrefs;
import com.torrozo.android.sdk.lib.local.utils.JsonMapUtil;
import com.torrozo.android.sdk.lib.local.utils.ResponseMapper;
import com.torrozo.android.sdk.lib.local.utils.UrlBuilder;
import com.torrozo.android.sdk.lib.log.Logger;
import com.torrozo.android.sdk.lib.network.CustomKeyObjectRequest;
import com.torrozo.android.sdk.lib.network.CustomVolleyRequestQueue;
import com.torrozo.android.sdk.lib.utils.SetupUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class LoginClient {
    /**
     * Shared by setTag and cancelAll so release cancels only requests carrying this tag.
     */
    private String RequestTag = "LoginClient";
    private String tag = "LoginClient";
    private RequestQueue requestQueue;
    private LoginServiceListener listener;
    private ConfigPrefs config;
    private SetupUtil setupUtil;
    /**
     * Kept because each login has to build its request data from the context.
     */
    private Context context;
    private LoginResponseData loginResponseData;
    /**
     * A second ConfigPrefs on the same context; it runs populateDefaults and clearAll, while
     * config handles reads and applyLoginResponse.
     */
    private ConfigPrefs configUtil;

    public LoginClient(Context context) {
        // Without a context every field stays null, including the queue and both preference
        // helpers.
        if  ( context == null) {
            android.util.Log.e("torrozo_lib", getClass().getName() + " " + "context null object reference");
            return;
        }

        listener       = null;
        this.context   = context;
        requestQueue   = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
        config         = new ConfigPrefs(context);
        setupUtil      = new SetupUtil(context);
        configUtil     = new ConfigPrefs(context);
    }
    /***
     * Setup listener function of the caller class
     */
    public void setListener(LoginServiceListener listener) {
        this.listener = listener;
    }

    /***
     * Reset member variables of this class
     */
    public void release() {

        if  ( requestQueue != null) {
            // Cancelling by tag keeps pending login callbacks from firing after release.
            requestQueue.cancelAll(RequestTag);
        }
        if  ( config != null) {
            config = null;
        }
        if  ( listener != null) {
            listener = null;
        }

        if  ( setupUtil != null) {
            setupUtil = null;
        }
        if  ( configUtil != null) {
            configUtil = null;
        }
    }

    /***
     * Build URL from user inputs and supplied system parameters
     * @return URL
     */
    public URL getRequestUrl() throws InvalidSdkInitException {

        // Only MalformedURLException is wrapped here; other exceptions, such as one from a null
        // config after release, propagate unchanged.
        try {
            String appId  = config.getAppId();
            // Unlike the check-in and logout URLs, this one carries the app id but no device id.
            String link =   UrlBuilder.buildUrl(config.getServiceUrl(), "sdk-api",
                                    "v2", "account/login", appId);
            return new URL(link);
        }
        catch (MalformedURLException e) {
            throw new InvalidSdkInitException( e );
        }
    }

    /***
     * Build HTTP request
     * @param loginInfo: login credentials
     * @throws InvalidImeiException: no valid IMEI number
     * @throws InvalidSdkInitException: SDK not initialized
     */
    public void sendHttpLogin(LoginInfo loginInfo) throws InvalidImeiException, InvalidSdkInitException {
        // Convenience overload that sends no app version and no token.
        sendHttpLogin(loginInfo, null, null);
    }

    /***
     * Build HTTP request
     * @param loginInfo: login credentials
     * @param appVersion: app version number
     * @param token: token sent with the login request
     */
    public void sendHttpLogin(LoginInfo loginInfo, String appVersion, String token) throws InvalidImeiException, InvalidSdkInitException {

        PopulateLoginRequestData loginObj = new PopulateLoginRequestData();
        // loginInfo must be non-null; its name and password, plus the optional version and token,
        // are assembled into the request body.
        LoginRequestData loginData = loginObj.PrepareLoginRequestData(context, loginInfo.getName(), loginInfo.getPwd(), appVersion, token);

        // Pretty printing only adds whitespace; the server receives the same JSON fields.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String jsonMsg = gson.toJson( loginData );
        // Uses the service key, not the mediation key read by the check-in and logout clients;
        // only a null key or URL stops the send here.
        String key   = config.getServiceKey();
        URL serverUrl = getRequestUrl();

        if  ( (key == null) || (serverUrl == null)) {
            android.util.Log.e("torrozo_lib", getClass().getName() + " " + "Empty Settings");
            throw new InvalidSdkInitException( "Empty Settings" );
        }

        Logger.Log("Login URL: " + serverUrl.toString());

        // A POST whose body is the serialized login JSON.
        CustomKeyObjectRequest jsonObjReq = new CustomKeyObjectRequest(Request.Method.POST,
                serverUrl.toString(), key, jsonMsg,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ResponseMapper responseMapper = new ResponseMapper();
                        String responseMsg = response.toString();
                        if (response != null) {
                            Logger.Log(response.toString());
                        }
                        Gson gson = new Gson();
                        // The full response is parsed first because both the mapper and
                        // applyLoginResponse need it; the listener only receives the reduced
                        // LoginResponseData.
                        LoginResponseFullData obj = gson.fromJson(responseMsg, LoginResponseFullData.class);
                        LoginResponseData objRet =  responseMapper.toLoginResponse( obj);

                        // Stored settings are updated only while config is still set, meaning
                        // release has not run.
                        if(config != null){
                            // populateDefaults runs only after the login response has been stored.
                            config.applyLoginResponse( obj );
                            configUtil.populateDefaults();
                        }

                        // The listener is called after preferences are updated, so settings it
                        // reads already reflect this login.
                        if (listener != null) {
                            listener.onResponse( objRet );
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The defaults of -1 and an empty message apply to any error not matched below,
                // including a null error, since instanceof is false for null.
                String errorMsg = "";
                int errCode = -1;

                android.util.Log.d(tag,"Failed with error msg:\t" + (error == null ? "" : error.getMessage()));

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
                    // Each level is checked, so an error without a body keeps the generic message.
                    // A 401 with body {"message":"Bad credentials"} arrives as AuthFailureError
                    // and reports code 3 with that text.
                    if(error != null && error.networkResponse != null && error.networkResponse.data != null) {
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
                // An authentication failure wipes all stored settings before the listener is told,
                // so it runs with settings already cleared.
                if(  error instanceof AuthFailureError){
                    configUtil.clearAll();
                }

                if  (listener !=  null) {
                    listener.onErrorResponse( errCode, errorMsg);
                }
            }
        });

        // Adding request to request queue
        jsonObjReq.setTag(RequestTag);
        requestQueue.add(jsonObjReq);
    }

    /**
     * Holds only what setLoginResponseData stored; sendHttpLogin passes its results to the
     * listener instead.
     */
    public LoginResponseData getLoginResponseData() {
        return loginResponseData;
    }

    public void setLoginResponseData(LoginResponseData loginResponseData) {
        this.loginResponseData = loginResponseData;
    }
}
