package com.torrozo.android.sdk.lib.data;

/**
 * The account service part of Api; no member is read.
 */
public class Service {
}
