package com.dranoto.location;

/** One point sent to the location server. */
public class LocationData {
    private double lat;
    private double lng;

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
