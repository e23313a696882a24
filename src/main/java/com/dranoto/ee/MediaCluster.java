package com.dranoto.ee;

import com.dranoto.director.item.DirectorItem;

import java.util.ArrayList;
import java.util.List;

/** A story's cluster of photos as its director cut it: the shots in story order. */
public class MediaCluster {
    private final List<DirectorItem> directorItems = new ArrayList<>();

    public List<DirectorItem> getDirectorItems() {
        return directorItems;
    }
}
