/*
 * Exposes a URL and a key through getters only; this class declares no way to assign them.
 */
package com.torrozo.android.sdk.lib.data;

/**
 * The data service (mediation) that reports go to.
 */
public class Med {
    private String url;
    private String key;

    public String getUrl() { return url; }
    public String getKey() { return key; }
}
