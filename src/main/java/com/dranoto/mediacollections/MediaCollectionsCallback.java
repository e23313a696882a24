package com.dranoto.mediacollections;

import com.dranoto.mediacollections.data.MediaCollection;

import java.util.List;

/** Told of each collection as it is found, then of all of them. */
public interface MediaCollectionsCallback {
    void onFoundNewCollection(MediaCollection mediaCollection);

    void onComplete(List<MediaCollection> mediaCollectionList);
}
