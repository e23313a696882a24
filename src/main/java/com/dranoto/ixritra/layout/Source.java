package com.dranoto.ixritra.layout;

/** What a frame shows: an id to be mapped to a picture, and how the picture fills the frame. */
public interface Source {

    enum DrawType {CENTER_CROP, FIT_CENTER}

    int getId();

    DrawType getDrawType();
}
