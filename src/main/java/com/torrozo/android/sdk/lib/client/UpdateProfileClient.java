/*
 * Sends a profile update for this device to the SDK service and reports the outcome through a
 * listener. The constructor takes the request queue, preference store and device identity from the
 * context. sendHttpUpdate builds a JSON body from the name, staff id, login and vehicle details,
 * reads the stored key, builds the account URL from the app id and device id, and queues an
 * authenticated PUT. Non-null values are written to preferences only after the server answers
 * successfully, and failures are reduced to a numeric code and a message. release cancels pending
 * requests and drops the held references.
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
import com.torrozo.android.sdk.lib.data.UpdateProfileRequestData;
import com.torrozo.android.sdk.lib.data.VehicleInfo;
import com.torrozo.android.sdk.lib.data.utils.PopulateUpdateProfileRequestData;
import com.torrozo.android.sdk.lib.exception.InvalidSdkInitException;
import com.torrozo.android.sdk.lib.listener.UpdateProfileServiceListener;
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

public class UpdateProfileClient {
    /**
     * Tag put on every request this client queues, so that release can cancel them with cancelAll;
     * the separate tag field is only the logcat tag used when an error body is logged.
     */
    private String RequestTag = "UpdateProfileClient";
    private String tag = "UpdateProfileClient";
    private Context context;
    private UpdateProfileServiceListener listener;
    private URL serverUrl;
    private DeviceIdentity simInfo;
    private RequestQueue requestQueue;
    private ConfigPrefs configUtil;
    /**
     * A null context is logged and the constructor returns at once, leaving the queue, preferences
     * and device identity unset.
     */
    public UpdateProfileClient(Context context) {
        if (context == null) {
            Log.e("torrozo_lib",  getClass().getName() + " " +  "context null object reference" );
            return ;
        }
        this.listener = null;

        this.context = context;
        this.requestQueue = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
        this.configUtil = new ConfigPrefs(context);
        this.simInfo = new DeviceIdentity(context);
    }

    public void setListener(UpdateProfileServiceListener listener){ this.listener = listener; }

    /**
     * Cancels requests carrying RequestTag that the queue has not finished, so Volley delivers
     * neither callback for them, then clears the listener, preference and device identity
     * references.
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

        if (simInfo != null) {
            simInfo = null;
        }

    }
    /**
     * Joins the stored service URL with the fixed segments sdk-api, v2 and account, the stored app
     * id and the unique device id; a string that java.net.URL cannot parse is rethrown as
     * InvalidSdkInitException.
     */
    public URL getRequestUrl() throws InvalidSdkInitException {
        try {
            String appId = configUtil.getAppId();
            String imei = simInfo.getUniqueDeviceId();
            String link = UrlBuilder.buildUrlWithImei(configUtil.getServiceUrl(), "sdk-api", "v2","account", appId, imei);
            return new URL(link);
        } catch (MalformedURLException e) {
            throw new InvalidSdkInitException(e);
        }
    }

    /**
     * Null arguments are handed to the request builder as they are and are skipped when values are
     * saved after success; the method throws before anything is queued when the key or URL is
     * missing.
     */
    public void sendHttpUpdate(final String name,
                               final String staffId,
                               final LoginInfo loginInfo,
                               final VehicleInfo vehicleInfo
    ) throws InvalidSdkInitException {
        PopulateUpdateProfileRequestData reqObj = new PopulateUpdateProfileRequestData();
        UpdateProfileRequestData requestData = reqObj.PrepareUpdateProfileRequestData(this.context, name, staffId, loginInfo, vehicleInfo);

        // Pretty printing changes only the whitespace of the body and of the logged JSON, not its
        // fields.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String jsonMsg = gson.toJson(requestData);

        // The preference default is the empty string, so a key that was never stored fails the
        // emptiness check below rather than the null check.
        String key = getMediationKey();

        serverUrl = getRequestUrl();
        // Both checks must pass before the request is created; a failing check throws
        // InvalidSdkInitException and nothing is queued.
        if (key == null || serverUrl == null) {
            Log.e("torrozo_lib",  getClass().getName() + " " + "Empty Settings");
            throw new InvalidSdkInitException("Empty Settings");
        }

        if (key.isEmpty() || serverUrl.toString().isEmpty()) {
            Log.e("torrozo_lib",  getClass().getName() + " " +  "Empty Settings");
            throw new InvalidSdkInitException("Empty Settings");
        }
        Logger.Log("UpdateProfile URL: " + serverUrl.toString());
        Logger.Log("Json: " + jsonMsg);

       // The key is passed into CustomKeyObjectRequest together with the JSON body, and the
       // server's reply reaches the success callback as a JSONObject.
       CustomKeyObjectRequest jsonObjReq = new CustomKeyObjectRequest(Request.Method.PUT,
               serverUrl.toString(), key, jsonMsg,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Logger.Log(response.toString());
                        }
                        String responseMsg = response.toString();
                        Logger.Log("Save Parameters");

                        // Saving happens only here, after a successful reply, so preferences keep
                        // the previous profile when the update fails; each value is written only
                        // if its argument was non-null.
                        if (name != null) {
                            configUtil.setName(name);
                            Logger.Log("Name: " + (name == null ? "" : name));
                        }

                        if (staffId != null) {
                            configUtil.setStaffId(staffId);
                            Logger.Log("StaffId: " + (staffId == null ? "" : staffId));
                        }

                        if (loginInfo != null) {
                            // Of the login info, only the name is stored.
                            configUtil.setLoginName(loginInfo.getName());
                            Logger.Log("Login Name: " + (loginInfo.getName() == null ? "" : loginInfo.getName()));
                        }
                        if (vehicleInfo != null) {
                            // Null vehicle fields are stored as empty strings, so a vehicle sent
                            // without a model clears any model stored earlier.
                            configUtil.setVehicleNo(vehicleInfo.getNo() == null ? "" : vehicleInfo.getNo());
                            configUtil.setVehicleModel(vehicleInfo.getModel() == null ? "" : vehicleInfo.getModel());
                            configUtil.setVehicleDriver(vehicleInfo.getDriver() == null ? "" : vehicleInfo.getDriver());
                            Logger.Log("Vehicle No: " + (vehicleInfo.getNo() == null ? "" : vehicleInfo.getNo()) +
                                    ", Model: " + (vehicleInfo.getModel() == null ? "" : vehicleInfo.getModel()) +
                                    ", Driver: " + (vehicleInfo.getDriver() == null ? "" : vehicleInfo.getDriver()));
                        }

                        // The listener only learns that the update succeeded; the reply body is
                        // logged but not passed on.
                        if (listener != null) {
                            listener.onResponse();
                        }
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

                        // Prefer the server's own "message" from the error body when present
                        try {
                            // When the error has no network response, this access throws and is
                            // caught below, keeping the mapped message. For example, a ServerError
                            // whose body is {"message":"Invalid app"} reports code 4 with the
                            // message Invalid app.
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

                        if (listener != null) {
                            listener.onErrorResponse(errCode, errorMsg);
                        }
                    }
                }
        );

        // Tagging is what lets release find and cancel this request.
        jsonObjReq.setTag(RequestTag);
        requestQueue.add(jsonObjReq);
    }

    /**
     * Holds the URL built by the latest sendHttpUpdate call, or null before the first call.
     */
    public URL getServerUrl() { return serverUrl; }

    /**
     * Reads the key from the PrefMediationKey preference and returns an empty string when it is
     * absent.
     */
    private String getMediationKey() {
        return configUtil.getStringPref("PrefMediationKey", "");
    }
}
