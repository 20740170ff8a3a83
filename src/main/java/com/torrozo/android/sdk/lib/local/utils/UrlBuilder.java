/*
 * Builds service URLs by joining path segments with one slash between each pair, and picks a
 * fallback base when none is given.
 */
package com.torrozo.android.sdk.lib.local.utils;

public class UrlBuilder {
    public static String resolveUrl(String url, String subPath, String defaultUrl) {
        String serverUrl = url;

        if(url == null)
            serverUrl = defaultUrl;

        if("".equals(url))
            serverUrl = defaultUrl;

        if(serverUrl.endsWith("/"))
            return serverUrl + subPath;
        else
            return serverUrl + "/" + subPath;
    }

    public static String buildUrl(String domain, String subPath1, String sdkVersion, String subPath2, String appId) {
        String url = "";

        if(subPath1.isEmpty() == false)
            url = joinUrl(domain, subPath1);

        if(sdkVersion.isEmpty() == false)
            url = joinUrl(url, sdkVersion);

        if(subPath2.isEmpty() == false)
            url = joinUrl(url, subPath2);

        if(appId.isEmpty() == false)
            url = joinUrl(url, appId);

        return url;
    }

    /**
     * Same as buildUrl, with imei appended as a final segment when it is non-empty.
     */
    public static String buildUrlWithImei(String domain, String subPath1, String sdkVersion, String subPath2, String appId, String imei) {
        String url = "";

        if(subPath1.isEmpty() == false)
            url = joinUrl(domain, subPath1);

        if(sdkVersion.isEmpty() == false)
            url = joinUrl(url, sdkVersion);

        if(subPath2.isEmpty() == false)
            url = joinUrl(url, subPath2);

        if(appId.isEmpty() == false)
            url = joinUrl(url, appId);

        if(imei.isEmpty() == false)
            url = joinUrl(url, imei);

        return url;
    }

    /**
     * Only url1's trailing slash is checked, so a leading slash on url2 yields a double slash:
     * "a/" and "/b" give "a//b".
     */
    public static String joinUrl(String url1, String url2)
    {
        if(url1.endsWith("/"))
            return url1 + url2;
        else
            return url1 + "/" + url2;
    }
}
