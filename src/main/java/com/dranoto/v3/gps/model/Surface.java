package com.dranoto.v3.gps.model;

import java.util.ArrayList;
import java.util.List;

/** One printed side of a product, with its elements in drawing order. */
public class Surface {

    public enum Type {COVER}

    public String surfaceIndex;
    public Type type;
    /** "#RRGGBB". */
    public String backgroundColor;
    public List<Element> elements = new ArrayList<>();
}
