/*
 * Registers this device with the SDK service. sendHttpRegistration builds a request body through
 * PopulateRegistrationRequestData and serialises it with Gson. It then POSTs the body with the
 * stored service key to an endpoint built from the configured service URL and app id. A successful
 * response is mapped to RegisterResponseData, written into ConfigPrefs and passed to the listener,
 * while a failure becomes a numeric code and a message for the listener. Every request carries one
 * tag so release can cancel pending work, and settings are read from preferences on each send, so
 * they must be stored beforehand.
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
import com.torrozo.android.sdk.lib.data.LoginInfo;
import com.torrozo.android.sdk.lib.data.RegisterRequestData;
import com.torrozo.android.sdk.lib.data.RegisterResponseData;
import com.torrozo.android.sdk.lib.data.VehicleInfo;
import com.torrozo.android.sdk.lib.data.utils.PopulateRegistrationRequestData;
import com.torrozo.android.sdk.lib.exception.InvalidImeiException;
import com.torrozo.android.sdk.lib.exception.InvalidSdkInitException;
import com.torrozo.android.sdk.lib.listener.RegistrationServiceListener;
import com.torrozo.android.sdk.lib.local.data.RegisterResponseFullData;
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

public class RegistrationClient {
    /**
     * release cancels by this tag, so it removes every request on the queue that carries an equal
     * tag, not only those queued by this instance.
     */
    private String RequestTag = "RegistrationClient";
    private String tag = RegistrationClient.class.getSimpleName();
    private Context context;
    private RequestQueue requestQueue;
    /**
     * Only setLoginResponseData fills this; the response callback hands its result to the listener
     * and never stores it here.
     */
    private RegisterResponseData registerResponseData;
    private URL serverUrl;
    private RegistrationServiceListener listener;
    private SetupUtil setupUtil;
    /**
     * Both prefs objects are built from the same context: a successful response is written through
     * config and defaults are then populated through configUtil.
     */
    private ConfigPrefs configUtil;
    private ConfigPrefs config;

    /**
     * A null context is logged and leaves every field null, so the instance cannot build URLs or
     * queue requests; callers must pass a valid context.
     */
    public RegistrationClient(Context context) {
        if (context == null) {
            Log.e("torrozo_lib", getClass().getName() + " " + "context null object reference");
            return;
        }

        this.listener = null;
        this.context = context;
        this.requestQueue = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
        this.config = new ConfigPrefs(context);
        this.setupUtil = new SetupUtil(context);
        this.configUtil = new ConfigPrefs(context);
    }

    public void setListener(RegistrationServiceListener listener) {
        this.listener = listener;
    }

    /**
     * After this, a callback that still arrives finds listener and config null, so it neither
     * persists the response nor notifies anyone.
     */
    public void release() {
        if (requestQueue != null) {
            requestQueue.cancelAll(RequestTag);
        }

        if (config != null)
            config = null;
        if (listener != null)
            listener = null;
        if (setupUtil != null)
            setupUtil = null;
        if (configUtil != null)
            configUtil = null;
    }

    /**
     * Joins the stored service URL, the fixed segments "sdk-api", "v2" and "account/register", and
     * the app id; a malformed result is rethrown as InvalidSdkInitException so callers handle one
     * exception type for bad settings.
     */
    public URL getRequestUrl() throws InvalidSdkInitException {
        try {
            String appId = config.getAppId();

            String link = UrlBuilder.buildUrl(config.getServiceUrl(), "sdk-api", "v2",
                "account/register", appId);
            return new URL(link);
        } catch (MalformedURLException e) {
            throw new InvalidSdkInitException(e);
        }
    }

    /**
     * Sends no app version, token or location; the remaining arguments are passed on as null.
     */
    public void sendHttpRegistration(String registrationKey, String name, String staffId, LoginInfo loginInfo, VehicleInfo vehicleInfo) throws InvalidImeiException, InvalidSdkInitException {
        sendHttpRegistration(registrationKey, name, staffId, loginInfo, vehicleInfo, null, null, null, null);
    }

    /**
     * Sends no location; longitude and latitude are passed on as null.
     */
    public void sendHttpRegistration(String registrationKey, String name, String staffId, LoginInfo loginInfo, VehicleInfo vehicleInfo, String appVersion, String token) throws InvalidImeiException, InvalidSdkInitException {
        sendHttpRegistration(registrationKey, name, staffId, loginInfo, vehicleInfo, appVersion, token, null, null);
    }

    /**
     * Queues the request and returns at once, so the outcome arrives only through the listener;
     * settings problems surface synchronously as InvalidSdkInitException.
     */
    public void sendHttpRegistration(String registrationKey, String name, String staffId, LoginInfo loginInfo, VehicleInfo vehicleInfo, String appVersion, String token, Double longitude, Double latitude) throws
            InvalidImeiException,
            InvalidSdkInitException {
        PopulateRegistrationRequestData regObj = new PopulateRegistrationRequestData();
        RegisterRequestData loginData = regObj.PrepareRegistrationRequestData(context, registrationKey, name, staffId, loginInfo, vehicleInfo, appVersion, token, longitude, latitude);
        // Pretty printing only adds whitespace, so the JSON content the server receives is
        // unchanged.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String jsonMsg = gson.toJson(loginData);

        final String key = config.getServiceKey();
        // Stored so that getServerUrl reports the endpoint of the most recent send.
        serverUrl = getRequestUrl();

        // getRequestUrl either returns a URL or throws, so in practice this branch depends on the
        // key; only a null key is rejected here.
        if (key != null && serverUrl != null) {
            Log.d(tag, "Register URL: " + serverUrl.toString());

            CustomKeyObjectRequest jsonObjReq = new CustomKeyObjectRequest(Request.Method.POST, serverUrl.
                    toString(), key, jsonMsg, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    ResponseMapper responseMapper = new ResponseMapper();
                    if (response != null) {
                        Logger.Log(response.toString());
                    }
                    String responseMsg = response.toString();
                    Gson gson = new Gson();
                    // The full response is parsed into the local RegisterResponseFullData, then
                    // ResponseMapper reduces it to the public RegisterResponseData given to the
                    // listener.
                    RegisterResponseFullData obj = gson.fromJson(responseMsg, RegisterResponseFullData.class);

                    RegisterResponseData objRet = responseMapper.toRegisterResponse(obj);

                    // Settings are stored before the listener runs, so listener code already sees
                    // the updated configuration.
                    if (config != null) {
                        config.applyRegisterResponse(obj);
                        configUtil.populateDefaults();
                    }

                    if (listener != null)
                        listener.onResponse(objRet);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    String errorMsg = "";

                    // Stays -1 for a null error or any type not matched below, and the message
                    // then stays empty unless the body supplies one.
                    int errCode = -1;

                    Log.d(tag, "Failed with error msg:\t" + (error == null ? "" : error.getMessage
                            ()));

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

                    // A JSON error body with a "message" field replaces the generic text; for
                    // example, a ServerError whose body is {"message":"Invalid key"} reports code
                    // 4 with "Invalid key". A body that fails to parse is caught and printed, and
                    // the mapped message stands.
                    try {
                        if (error != null && error.networkResponse != null && error
                                .networkResponse.data != null) {
                            byte[] htmlBodyBytes = error.networkResponse.data;

                            // The bytes are decoded with the platform default charset.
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

                    // An authentication failure wipes every stored setting through clearAll before
                    // the listener is told.
                    if (error instanceof AuthFailureError) {
                        configUtil.clearAll();
                    }

                    if (listener != null)
                        listener.onErrorResponse(errCode, errorMsg);
                }
            });

            // The tag is what lets release cancel this request if it is still pending.
            jsonObjReq.setTag(RequestTag);
            requestQueue.add(jsonObjReq);
        } else {
            Log.e("torrozo_lib", getClass().getName() + " " + "Empty Settings");
            throw new InvalidSdkInitException("Empty Settings");
        }
    }

    /**
     * Returns null unless setLoginResponseData was called.
     */
    public RegisterResponseData getRegisterResponseData() {
        return registerResponseData;
    }

    public void setLoginResponseData(RegisterResponseData registerResponseData) {
        this.registerResponseData = registerResponseData;
    }

    /**
     * Null until a send call has computed the endpoint.
     */
    public URL getServerUrl() {
        return serverUrl;
    }
}
