/*
 * Holds a single name string, exposed through a getter only.
 */
package com.torrozo.android.sdk.lib.data;

public class Result {
    private String name;

    public String getName() { return name; }
}
