/*
 * Holds one server reply as a Parcelable. It carries network error details, the server's raw
 * message, intervals, retry counts, a coordinate pair with its flag, and a type, reference id,
 * name and long date. It is filled once by the fifteen-argument constructor, flattened by
 * writeToParcel and rebuilt by the Parcel constructor, both walking the fields in the same order.
 * Getters read a subset of the fields and nothing changes them.
 */
package com.torrozo.android.sdk.lib.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ResponseData implements Parcelable{

    //----------------------Network Info----------------------
    private int networkErrorCode = 0;
    private String networkErrorMsg = "";
    private String serverReturnMsg = "";

    //----------------------Server Info----------------------
    private int interval = 0;
    private int additionalInterval = 0;
    private int runningInterval = 0;
    private int retryCount = 0;
    private int maxRetry = 0;
    /**
     * An int flag rather than a boolean, so it goes through the parcel with writeInt and readInt;
     * latitude and longitude are stored whether or not it is set.
     */
    private int isReturnLatLng = 0;
    private double latitude = 0;
    private double longitude = 0;
    private String type = "";
    private String refId = "";
    private String name = "";
    private long date = 0;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order and types must line up one for one with the reads in the Parcel constructor,
        // e.g. date comes last and travels as a long in both.
        dest.writeInt(networkErrorCode);
        dest.writeString(networkErrorMsg);
        dest.writeString(serverReturnMsg);
        dest.writeInt(interval);
        dest.writeInt(additionalInterval);
        dest.writeInt(runningInterval);
        dest.writeInt(retryCount);
        dest.writeInt(maxRetry);
        dest.writeInt(isReturnLatLng);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(type);
        dest.writeString(refId);
        dest.writeString(name);
        dest.writeLong(date);
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public ResponseData createFromParcel(Parcel in) {
            return new ResponseData(in);
        }

        public ResponseData[] newArray(int size) {
            return new ResponseData[size];
        }
    };

    //建構元
    public ResponseData(Parcel in){
        networkErrorCode = in.readInt();
        networkErrorMsg = in.readString();
        serverReturnMsg = in.readString();
        interval = in.readInt();
        additionalInterval = in.readInt();
        runningInterval = in.readInt();
        retryCount = in.readInt();
        maxRetry = in.readInt();
        isReturnLatLng = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        type = in.readString();
        refId = in.readString();
        name = in.readString();
        date = in.readLong();

    }

    /**
     * The coordinates arrive as returnLatitude and returnLongitude and are stored in latitude and
     * longitude; every other argument maps to the field of the same name with no checks.
     */
    public ResponseData(int networkErrorCode, String networkErrorMsg, String serverReturnMsg,
                        int interval, int additionalInterval, int runningInterval, int retryCount,
                        int maxRetry, int isReturnLatLng, double returnLatitude, double returnLongitude,
                        String type, String refId, String name, long date) {

        this.networkErrorCode = networkErrorCode;
        this.networkErrorMsg =  networkErrorMsg;
        this.serverReturnMsg =  serverReturnMsg;
        this.interval = interval;
        this.additionalInterval = additionalInterval;
        this.runningInterval = runningInterval;
        this.retryCount = retryCount;
        this.maxRetry = maxRetry;
        this.isReturnLatLng = isReturnLatLng;
        this.latitude = returnLatitude;
        this.longitude = returnLongitude;
        this.type = type;
        this.refId = refId;
        this.name = name;
        this.date = date;

    }

    public int getNetworkErrorCode() {
        return networkErrorCode;
    }

    public String getNetworkErrorMsg(){
        return networkErrorMsg;
    }

    public String getServerReturnMsg() {
        return serverReturnMsg;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getInterval() {
        return interval;
    }

    /**
     * Despite the "is" prefix this returns the raw int, not a boolean, so callers compare the
     * value themselves.
     */
    public int isReturnLatLng() {
        return isReturnLatLng;
    }

    public String getType() {
        return type;
    }

    public String getRefId() {
        return refId;
    }

    public String getName() {
        return name;
    }

    /**
     * The primitive long is autoboxed into a Long on each call, so the result is never null.
     */
    public Long getDate() {
        return date;
    }

}
