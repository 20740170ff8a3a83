/*
 * A Volley JSON request that sends its body string unchanged and always carries one key header.
 * getHeaders returns a new map holding only the key header. parseNetworkResponse turns the reply
 * text into a JSONObject, treats blank text as {}, and turns any parse failure into a ParseError
 * that reaches the error listener.
 */
package com.torrozo.android.sdk.lib.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A request that sends its body text as given (JSON, or "[GZIP]" plus compressed text) with the
 * service or mediation key in the KEY_HEADER header, and hands the JSON reply to the listener.
 */
public class CustomKeyObjectRequest extends JsonRequest<JSONObject> {
    public static final String KEY_HEADER = "x-api-key";

    private final String key;

    public CustomKeyObjectRequest(int method, String url, String key, String body,
                                  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
        this.key = key;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // A null key is sent as an empty value, so the header is always present.
        headers.put(KEY_HEADER, key == null ? "" : key);
        return headers;
    }

    /**
     * An empty reply body is handed on as an empty JSON object.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The reply is decoded as UTF-8 whatever its charset header says, then trimmed, so a
            // reply of only whitespace counts as empty.
            String text = new String(response.data, StandardCharsets.UTF_8).trim();
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            // Cache entries come from the reply headers, so Volley's cache follows what the server
            // sends.
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
