/*
 * Holds a response with two Double lists, coord and coordinates, a Long date, a refId and a
 * Result. Every field is explicitly set to null, so each getter returns null until its setter
 * runs.
 */
package com.torrozo.android.sdk.lib.data;

import java.util.List;

public class NmeaResponseData {
    private List<Double> coord = null;
    private List<Double> coordinates = null;
    private Long date = null;
    private String refId = null;
    private Result result = null;

    /**
     * coord and coordinates are separate fields; setting one leaves the other null.
     */
    public List<Double> getCoord() {
        return coord;
    }
    public List<Double> getCoordinates() {
        return coordinates;
    }

    public Long getDate() { return date; }

    public String getRefId() { return refId; }

    public Result getResult() { return result; }

    public void setCoord(List<Double> value) { coord = value; }

    public void setCoordinates(List<Double> value) { coordinates = value; }

    public void setDate(Long value) { date = value; }

    public void setRefId(String value) { refId = value; }

    public void setResult(Result value) { result = value; }
}
