package com.dranoto.as.ai.api.common;

/** A collection of photos as the collection engine hands it out. */
public interface MvCollection {
}
