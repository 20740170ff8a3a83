/*
 * Plain holder of credential strings in package-visible fields; name and pwd have getters and
 * setters, opwd has only a setter, and any field left unset stays null.
 */
package com.torrozo.android.sdk.lib.data;

/**
 * Login credentials; opwd carries the old password of a password change.
 */
public class LoginInfo {
    String name;
    String pwd;
    String opwd;

    public String getName() { return name; }
    public String getPwd() { return pwd; }

    public void setName(String value) { name = value; }
    public void setPwd(String value) { pwd = value; }
    public void setOpwd(String value) { opwd = value; }
}
