/*
 * Bundles one record of location and device state as a Parcelable. It holds an optional Location,
 * raw NMEA and outgoing JSON text, the mode and interval, several integer status flags, vibration
 * and speed figures, and a log line with its type. A producer fills it through the long
 * constructor, and Android flattens it with writeToParcel and rebuilds it through CREATOR and the
 * Parcel constructor. Readers use the getters; there are no setters.
 */
package com.torrozo.android.sdk.lib.common;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class LogData implements Parcelable{

    /**
     * May be null: writeParcelable records a null marker and readParcelable then returns null, so
     * null survives the round trip.
     */
    private Location lbsLocation;
    /**
     * Both constructors assign all sixteen fields, so these initial values never survive
     * construction; a null String argument stays null.
     */
    private String nmea = "";
    private String sendJson = "";
    private String currentMode = "";
    private int currentInterval = 0;
    private int providerStatus = 0;
    private int gpsFixQuality = 0;
    private int sosStatus = 0;
    private int powerOnStatus = 0;
    private int chargingStatus = 0;
    private int vibrating = 0;
    private int sendData = 0;
    private long vibrationMaxCount = 0;
    private double maxSpeed = 0;
    private String log ="";
    private String type ="";


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sixteen writes follow the exact order and types of the reads in the Parcel
        // constructor (long for vibrationMaxCount, double for maxSpeed); any mismatch
        // desynchronizes every later field.
        dest.writeParcelable(lbsLocation, flags);
        dest.writeString(nmea);
        dest.writeString(sendJson);
        dest.writeString(currentMode);
        dest.writeInt(currentInterval);
        dest.writeInt(providerStatus);
        dest.writeInt(gpsFixQuality);
        dest.writeInt(sosStatus);
        dest.writeInt(powerOnStatus);
        dest.writeInt(chargingStatus);
        dest.writeInt(vibrating);
        dest.writeInt(sendData);
        dest.writeLong(vibrationMaxCount);
        dest.writeDouble(maxSpeed);
        dest.writeString(log);
        dest.writeString(type);
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public LogData createFromParcel(Parcel in) {
            return new LogData(in);
        }

        public LogData[] newArray(int size) {
            return new LogData[size];
        }
    };

    //建構元
    public LogData(Parcel in){
        // Location's class loader is passed so the parcel can instantiate the Location it holds.
        lbsLocation = in.readParcelable(Location.class.getClassLoader());
        nmea = in.readString();
        sendJson = in.readString();
        currentMode = in.readString();
        currentInterval = in.readInt();
        providerStatus = in.readInt();
        gpsFixQuality = in.readInt();
        sosStatus = in.readInt();
        powerOnStatus = in.readInt();
        chargingStatus = in.readInt();
        vibrating = in.readInt();
        sendData = in.readInt();
        vibrationMaxCount = in.readLong();
        maxSpeed = in.readDouble();
        log = in.readString();
        type = in.readString();

    }

    /**
     * Stores each argument as given with no validation; the Location reference is kept rather than
     * copied, so later changes to that object show through.
     */
    public LogData( Location lbsLocation, String nmea, String sendJson, String currentMode,
                    int currentInterval, int providerStatus, int gpsFixQuality, int sosStatus,
                    int powerOnStatus, int chargingStatus, int vibrating, int sendData,
                    long vibrationMaxCount, double maxSpeed, String log, String type) {

        this.lbsLocation = lbsLocation;
        this.nmea =  nmea;
        this.sendJson =  sendJson;
        this.currentMode = currentMode;
        this.currentInterval = currentInterval;
        this.providerStatus = providerStatus;
        this.gpsFixQuality = gpsFixQuality;
        this.sosStatus = sosStatus;
        this.powerOnStatus = powerOnStatus;
        this.chargingStatus = chargingStatus;
        this.vibrating = vibrating;
        this.sendData = sendData;
        this.vibrationMaxCount = vibrationMaxCount;
        this.maxSpeed = maxSpeed;
        this.log = log;
        this.type = type;
    }

    public Location getLbsLocation() {
        return lbsLocation;
    }

    public String getSendJson(){
        return sendJson;
    }

    public String getCurrentMode(){
        return currentMode;
    }

    public int getCurrentInterval() {
        return currentInterval;
    }

    public int getProviderStatus() {
        return providerStatus;
    }

    public String getNmea() {
        return nmea;
    }

    public int getSosStatus() {
        return sosStatus;
    }

    public int getSendData() {
        return sendData;
    }

    public int getVibrating() {
        return vibrating;
    }

    public long getVibrationMaxCount() {
        return vibrationMaxCount;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public String getLog() {
        return log;
    }

    public String getType() {
        return type;
    }

}
