package com.dranoto.v3.gps.model;

/** One picture placed on a print surface. */
public class Element {

    /** IMAGE: art or rendered text; PHOTO: a photo that fills its place. */
    public enum Type {IMAGE, PHOTO}

    public Type type;
    public int zIndex;
    public Rect target;
    public Source source;
}
