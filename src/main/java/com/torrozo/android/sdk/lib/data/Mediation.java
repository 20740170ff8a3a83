package com.torrozo.android.sdk.lib.data;

/**
 * The data service part of Api; no member is read.
 */
public class Mediation {
}
