package com.dranoto.v3.gps.model;

/** The print size of a surface (in mm) with its bleed, and its page background. */
public class Template {
    public int width;
    public int height;
    public Rect bleed;
    public String background;

    public Template(int width, int height, Rect bleed) {
        this.width = width;
        this.height = height;
        this.bleed = bleed;
    }
}
