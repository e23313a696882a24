/*
 * Mutable holder of one photo's path, capture time and coordinates, filled through setters. The
 * coordinates default to 0, which hasLocation reads as no place.
 */
package com.dranoto.mediacollections.data;

/** One photo given to the collection engine: its file, time taken and place (0, 0 when unknown). */
public class MediaItem {
    private String filePath;
    private long timestamp;
    private double latitude;
    private double longitude;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * A place counts as known when either coordinate is non-zero, so (0, 12.5) has a location
     * while exactly (0, 0) is read as none.
     */
    public boolean hasLocation() {
        return latitude != 0 || longitude != 0;
    }
}
