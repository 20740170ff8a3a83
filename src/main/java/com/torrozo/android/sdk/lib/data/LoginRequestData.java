/*
 * Bundles a LoginInfo with a MobileInfo; both fields are package-private and null until assigned,
 * and the getters return the stored references.
 */
package com.torrozo.android.sdk.lib.data;

public class LoginRequestData {
    LoginInfo loginInfo;
    MobileInfo mobileInfo;

    public LoginInfo getLoginInfo() { return loginInfo; }
    public MobileInfo getMobileInfo() { return mobileInfo; }

    public void setLoginInfo(LoginInfo value) { loginInfo = value; }
    public void setMobileInfo(MobileInfo value) { mobileInfo = value; }
}
