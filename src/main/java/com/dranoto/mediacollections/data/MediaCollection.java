/*
 * Holds the clusters of one event in the order they are added, with a type string fixed at
 * construction. The event's range runs from the first cluster's start to the last cluster's end,
 * so the clusters must be in time order and each must hold a photo.
 */
package com.dranoto.mediacollections.data;

import java.util.ArrayList;
import java.util.List;

/** An event: clusters of photos in time order, with the event's time range and type. */
public class MediaCollection {
    private final List<MediaCluster> mediaClusterList = new ArrayList<>();
    private final String collectionType;

    public MediaCollection(String collectionType) {
        this.collectionType = collectionType;
    }

    public List<MediaCluster> getMediaClusterList() {
        return mediaClusterList;
    }

    /**
     * Throws IndexOutOfBoundsException when there are no clusters, and again inside the first
     * cluster if it is empty.
     */
    public long getCollectionStartTimeMs() {
        return mediaClusterList.get(0).getStartTimeMs();
    }

    public long getCollectionEndTimeMs() {
        return mediaClusterList.get(mediaClusterList.size() - 1).getEndTimeMs();
    }

    public String getCollectionType() {
        return collectionType;
    }

    /**
     * Adds up the sizes of all clusters, e.g. clusters of 3 and 4 photos give 7.
     */
    public int getMediaCount() {
        int count = 0;
        for (MediaCluster cluster : mediaClusterList) {
            count += cluster.getMediaItemList().size();
        }
        return count;
    }
}
