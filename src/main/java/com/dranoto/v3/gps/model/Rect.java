package com.dranoto.v3.gps.model;

/** A rect in fractions of its surface (or, for a crop, of its picture); bleeds may reach below 0 and above 1. */
public class Rect {
    public double left;
    public double top;
    public double right;
    public double bottom;

    public Rect() {
    }

    public Rect(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
