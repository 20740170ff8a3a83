/*
 * Carries one integer setting, assigned through setInterval; no getter is declared here.
 */
package com.torrozo.android.sdk.lib.data;

/**
 * interval is the config sync interval in seconds.
 */
public class Config {
    private int interval;

    public void setInterval(int value) { interval = value; }
}
