/*
 * Packs the settings for a notification into a Parcelable so they can be passed inside an Intent
 * or Bundle. A caller builds it with the four-argument constructor. Android restores it through
 * CREATOR and the Parcel constructor, which reads the fields back in write order.
 */
package com.torrozo.android.sdk.lib.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrozo.android.sdk.lib.service.CoreService;

/**
 * 將Notification所需要的參數封裝成物件
 *
 * AppClass: Application's class
 * IconId: Notification icon id in drawable resource
 * ContentTitle: Notification Title
 * Ticker: Notification Ticker
 * ContentText: Notification Content
 *
 */
public class NotificationInfo implements Parcelable {

    /**
     * Both constructors assign every field, so these initial values are never what a caller sees.
     */
    private Class AppClass = CoreService.class;
    private int IconId = 0;
    private String ContentTitle = "";
    private String Ticker = "";
    private String ContentText = "";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Class object goes through Java serialization because Class implements Serializable;
        // the Parcel constructor casts it back.
        dest.writeSerializable(AppClass);
        dest.writeInt(IconId);
        dest.writeString(ContentTitle);
        dest.writeString(Ticker);
        dest.writeString(ContentText);
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public NotificationInfo createFromParcel(Parcel in) {
            return new NotificationInfo(in);
        }

        public NotificationInfo[] newArray(int size) {
            return new NotificationInfo[size];
        }
    };

    public NotificationInfo(Class appClass, int iconId, String contentTitle, String contentText){
        this.AppClass = appClass;
        this.IconId = iconId;
        this.ContentTitle = contentTitle;
        // This constructor takes no ticker and reuses the title, e.g. a title of "Tracking" yields
        // the ticker "Tracking".
        this.Ticker = contentTitle;
        this.ContentText = contentText;
    }

    //建構元
    public NotificationInfo(Parcel in){
        AppClass = (Class) in.readSerializable();
        IconId = in.readInt();
        ContentTitle = in.readString();
        Ticker = in.readString();
        ContentText = in.readString();
    }

    public Class getAppClass() {
        return AppClass;
    }

    public int getIconId() {
        return IconId;
    }

    public String getContentTitle() {
        return ContentTitle;
    }

    public String getTicker() {
        return Ticker;
    }

    public String getContentText() {
        return ContentText;
    }
}
