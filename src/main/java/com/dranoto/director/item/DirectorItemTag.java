package com.dranoto.director.item;

/** What a story's director found in a shot's photos. */
public enum DirectorItemTag {
    SIMILAR
}
