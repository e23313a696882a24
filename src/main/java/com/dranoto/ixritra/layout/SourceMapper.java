package com.dranoto.ixritra.layout;

/** Turns a frame's source (an id) into the source it shows, or null for none. */
public interface SourceMapper {
    Source map(Source sourceOrigin);
}
