/*
 * Compile-time build constants for the library: a debug build with the debug flag on, an empty
 * flavor, the library package name, and version 2.6 with code 1.
 */
package com.torrozo.android.sdk.lib;

public final class SdkBuildConfig {
  public static final String buildType = "debug";
  public static final boolean debugEnabled = Boolean.parseBoolean("true");
  public static final String flavor = "";
  public static final String libraryPackageName = "com.torrozo.android.sdk.lib";
  public static final int versionCode = 1;
  public static final String versionName = "2.6";
}
