/*
 * Wraps a single LoginInfo in a package-private field that is null until set.
 */
package com.torrozo.android.sdk.lib.data;

public class UpdatePasswordRequestData {
    LoginInfo loginInfo;

    public LoginInfo getLoginInfo() { return loginInfo; }

    public void setLoginInfo(LoginInfo value) { loginInfo = value; }
}
