/*
 * Carries six integer settings as an Android Parcelable so they can travel in an Intent or Bundle.
 * writeToParcel and the Parcel constructor form a pair that must handle the fields in the same
 * order. With no setters, the values cannot change after construction.
 */
package com.torrozo.android.sdk.lib.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ConfigData implements Parcelable {

    private int currentInterval = 0;
    private int additionalInterval = 0;
    private int configInterval = 0;
    private int foreground = 0;
    private int background = 0;
    private int hibernate = 0;

    /**
     * Returning 0 tells Android the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in the Parcel constructor; moving or adding a
        // field in one place but not the other shifts every later value.
        dest.writeInt(currentInterval);
        dest.writeInt(additionalInterval);
        dest.writeInt(configInterval);
        dest.writeInt(foreground);
        dest.writeInt(background);
        dest.writeInt(hibernate);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild a ConfigData from a parcel;
     * newArray only allocates an empty typed array.
     */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public ConfigData createFromParcel(Parcel in) {
            return new ConfigData(in);
        }

        public ConfigData[] newArray(int size) {
            return new ConfigData[size];
        }
    };

    //建構元
    public ConfigData(Parcel in) {
        currentInterval = in.readInt();
        additionalInterval = in.readInt();
        configInterval = in.readInt();
        foreground = in.readInt();
        background = in.readInt();
        hibernate = in.readInt();
    }

    /**
     * Stores each value as given with no range checks, so zero or negative intervals pass through.
     */
    public ConfigData(int currentInterval, int additionalInterval, int configInterval, int foreground, int background, int hibernate) {

        this.currentInterval = currentInterval;
        this.additionalInterval = additionalInterval;
        this.configInterval = configInterval;
        this.foreground = foreground;
        this.background = background;
        this.hibernate = hibernate;
    }

    public int getCurrentInterval() {
        return currentInterval;
    }

    public int getConfigInterval() {
        return configInterval;
    }

    public int getForeground() {
        return foreground;
    }

    public int getBackground() {
        return background;
    }

    public int getHibernate() {
        return hibernate;
    }
}
