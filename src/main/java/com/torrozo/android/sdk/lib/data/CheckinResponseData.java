/*
 * Holds the fields of a check-in response: a success flag, a refId, two Long timestamps, a
 * latitude and longitude pair, and three address strings. Every field is a boxed type, so each
 * stays null when never set, which lets callers tell a missing value apart from false or zero.
 */
package com.torrozo.android.sdk.lib.data;

public class CheckinResponseData {

    private Boolean success;
    private String refId;
    private Long date;
    private Long locDate;
    private Double lat;
    private Double lng;
    private String addrEn;
    private String addrTw;
    private String addrCn;

    /**
     * The result may be null; unboxing it in an if or assigning it to a boolean throws
     * NullPointerException when it was never set.
     */
    public Boolean getSuccess() {
        return success;
    }
    public void setSuccess(Boolean success) {
        this.success = success;
    }
    public String getRefId() {
        return refId;
    }
    public void setRefId(String refId) {
        this.refId = refId;
    }
    /**
     * As with getLocDate, this Long may be null, so auto-unboxing it to long throws when no value
     * was set.
     */
    public Long getDate() {
        return date;
    }
    public void setDate(Long date) {
        this.date = date;
    }
    public Long getLocDate() {
        return locDate;
    }
    public void setLocDate(Long locDate) {
        this.locDate = locDate;
    }
    public Double getLat() {
        return lat;
    }
    public void setLat(Double lat) {
        this.lat = lat;
    }
    public Double getLng() {
        return lng;
    }
    public void setLng(Double lng) {
        this.lng = lng;
    }
    public String getAddrEn() {
        return addrEn;
    }
    public void setAddrEn(String addrEn) {
        this.addrEn = addrEn;
    }
    public String getAddrTw() {
        return addrTw;
    }
    public void setAddrTw(String addrTw) {
        this.addrTw = addrTw;
    }
    public String getAddrCn() {
        return addrCn;
    }
    public void setAddrCn(String addrCn) {
        this.addrCn = addrCn;
    }
}
