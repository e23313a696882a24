package com.dranoto.location;

/** The location server's name for a set of points: a title (the place) and a subtitle (its country). */
public class LocationResponse {
    private String title;
    private String subtitle;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
