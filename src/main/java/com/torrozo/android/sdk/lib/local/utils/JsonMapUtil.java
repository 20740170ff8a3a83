/*
 * Flattens one JSON object into a map of strings. A JSON null becomes a Java null value, while
 * numbers, booleans, arrays and nested objects become their text.
 */
package com.torrozo.android.sdk.lib.local.utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the top-level members of a JSON object as text; the clients take "message" from an error
 * body.
 */
public class JsonMapUtil {
    /**
     * Nested values come back as their JSON text. Text that is not a JSON object throws.
     */
    public static Map<String, String> toMap(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // For {"code":5,"data":{"a":1}}, code maps to "5" and data maps to {"a":1}.
            map.put(key, object.isNull(key) ? null : String.valueOf(object.get(key)));
        }
        return map;
    }
}
