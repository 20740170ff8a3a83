/*
 * Asks the SDK service for trace data about this device. sendHttp builds a URL from the stored
 * service URL, app id and unique device id, adds an optional traceId and date query, and POSTs an
 * empty body with the mediation key read from preferences. A successful response is parsed by Gson
 * into TraceResponseData and handed to the listener. Failures map to the same numeric codes as the
 * other clients, with the server's JSON "message" used when the error body has one. Requests are
 * tagged so release can cancel them.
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
import com.torrozo.android.sdk.lib.data.TraceResponseData;
import com.torrozo.android.sdk.lib.exception.InvalidSdkInitException;
import com.torrozo.android.sdk.lib.listener.TraceServiceListener;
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

public class TraceClient {
    /**
     * release cancels every request on the queue that carries an equal tag.
     */
    private String RequestTag = "TraceClient";
    private String tag = TraceClient.class.getSimpleName();
    private RequestQueue requestQueue;

    /**
     * Only the setter fills this; sendHttp delivers its parsed result to the listener instead.
     */
    private TraceResponseData traceResponseData;
    private TraceServiceListener listener;

    private URL serverUrl;

    private SetupUtil setupUtil;
    private ConfigPrefs configUtil;
    /**
     * Supplies the unique device id that forms part of every trace URL.
     */
    private DeviceIdentity simInfo;

    /**
     * A null context is logged and leaves every field null, so the instance cannot build URLs or
     * send.
     */
    public TraceClient(Context context) {
        if (context == null) {
            Log.e("torrozo_lib", getClass().getName() + " " + "context null object reference");
            return;
        }

        this.listener = null;
        this.requestQueue = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
        this.configUtil = new ConfigPrefs(context);
        this.setupUtil = new SetupUtil(context);
        this.simInfo = new DeviceIdentity(context);
    }

    public void setListener(TraceServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Later callbacks find the listener null and only log.
     */
    public void release() {
        if (requestQueue != null) {
            requestQueue.cancelAll(RequestTag);
        }

        if (configUtil != null)
            configUtil = null;
        if (listener != null)
            listener = null;
        if (setupUtil != null)
            setupUtil = null;
        if (simInfo != null)
            simInfo = null;
    }

    /**
     * Appends a query after the device-specific path. For example, traceId "a b" with no timestamp
     * gives "?traceId=a+b", timestamp "T1" alone gives "?date=T1", and both give
     * "?traceId=a+b&date=T1". The timestamp is appended unencoded, so it must already be URL-safe.
     */
    public URL getRequestUrl(String traceId, String timestamp) throws InvalidSdkInitException {
        URL url = null;

        try {
            String link = "";
            String query = "";

            String appId = configUtil.getAppId();

            String imei = simInfo.getUniqueDeviceId();

            String serviceUrl = configUtil.getServiceUrl();

            link = UrlBuilder.buildUrlWithImei(serviceUrl, "sdk-api", "v2", "account/trace", appId, imei);

            // The "?" is added whenever either argument is non-null, before their contents are
            // checked.
            if ((traceId != null) || (timestamp != null))
                query = "?";

            if (traceId != null && traceId.length() > 0) {
                // URLEncoder applies form encoding: a space becomes "+" and "/" becomes "%2F".
                String encodedTraceId = URLEncoder.encode(traceId, "UTF-8");
                query += "traceId=" + encodedTraceId;
            }

            if (timestamp != null) {
                if (traceId != null)
                    query += "&";
                query += "date=" + timestamp;
            }
            link += query;
            url = new URL(link);
        } catch (Exception e) {
            throw new InvalidSdkInitException(e);
        }

        return url;
    }

    /**
     * Requires a non-empty mediation key and a non-empty URL, otherwise it throws "Empty
     * Settings"; if the request is queued, it returns at once and results reach the listener
     * asynchronously.
     */
    public void sendHttp(String traceId, String timestamp) throws InvalidSdkInitException
    {
        final String key = getMediationKey();
        serverUrl = getRequestUrl(traceId, timestamp);
        if (key != null && serverUrl != null)
        {
          if((key.isEmpty() != true) && (serverUrl.toString().isEmpty() != true))
          {
            if (serverUrl != null)
            {
              Logger.Log("Trace URL: " + serverUrl.toString());
            }
            Log.i("torrozo_lib", "Trace URL: " + serverUrl.toString());
    			  // The body is empty; the trace parameters travel only in the URL query.
    			  CustomKeyObjectRequest jsonObjReq = new CustomKeyObjectRequest(Request.Method.POST, serverUrl.toString(), key, "", new Response.Listener<JSONObject>()
    			  {

              @Override
              public void onResponse(JSONObject response) {
                if (response != null) {
                    Logger.Log(response.toString());
                }
                if (response != null) {
                    Log.i("torrozo_lib", response.toString());
                }
                String responseMsg = response.toString();
                Gson gson = new Gson();
                // The parsed object goes only to the listener; traceResponseData is not updated.
                TraceResponseData objRet = gson.fromJson(responseMsg, TraceResponseData.class);

                if (listener != null)
                    listener.onResponse(objRet);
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

                // When the error has no network response, the access throws, the catch prints the
                // exception, and the mapped code and message are still reported.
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
          }
          else
          {
              Log.e("torrozo_lib", getClass().getName() + " " + "Empty Settings");
              throw new InvalidSdkInitException("Empty Settings");
          }
        }
        else
        {
            Log.e("torrozo_lib", getClass().getName() + " " + "Empty Settings");
            throw new InvalidSdkInitException("Empty Settings");
        }
    }

    public URL getServerUrl() {
        return serverUrl;
    }

    public TraceResponseData getTraceResponseData() {
        return traceResponseData;
    }

    public void setTraceResponseData(TraceResponseData traceResponseData) {
        this.traceResponseData = traceResponseData;
    }
    /**
     * A missing "PrefMediationKey" preference yields an empty string, which sendHttp rejects as
     * empty settings.
     */
    private String getMediationKey() {
        String key = "";
        key = configUtil.getStringPref("PrefMediationKey", "");
        return key;
    }

}
