/*
 * Groups the three per-mode intervals as plain int fields, each assigned by its own setter; any
 * left unset stays 0.
 */
package com.torrozo.android.sdk.lib.data;

/**
 * Location report intervals in seconds, one for each running mode.
 */
public class Interval {
    private int foreground;
    private int background;
    private int hibernate;

    public void setForeground(int value) { foreground = value; }
    public void setBackground(int value) { background = value; }
    public void setHibernate(int value) { hibernate = value; }
}
