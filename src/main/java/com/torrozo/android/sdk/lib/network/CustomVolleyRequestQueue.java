/*
 * Creates one Volley RequestQueue on the first getInstance call and returns the same wrapper after
 * that; synchronized keeps two concurrent first calls from building two queues.
 */
package com.torrozo.android.sdk.lib.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue of the process, shared by the clients and the tracking service.
 */
public class CustomVolleyRequestQueue {
    private static CustomVolleyRequestQueue instance;
    private final RequestQueue requestQueue;

    private CustomVolleyRequestQueue(Context context) {
        // Uses the application context, so the static instance does not keep alive an Activity or
        // Service passed in by the first caller.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized CustomVolleyRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new CustomVolleyRequestQueue(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
