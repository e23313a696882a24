/*
 * Wraps each stored record from the collection database in an MvCollection. Callers get a list of
 * the interface, and getCollection still hands back the underlying record.
 */
package com.dranoto.internal.as.ai.api.common;

import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

/** A stored collection handed out by the collection engine. */
public class Collection implements MvCollection {
    private final CollectionMediaDescriptorDatabase.Collection collection;

    /**
     * Private, so instances only come from fromCollectionList.
     */
    private Collection(CollectionMediaDescriptorDatabase.Collection collection) {
        this.collection = collection;
    }

    /**
     * Keeps the input order with one wrapper per record, and an empty input gives an empty list; a
     * null list throws NullPointerException in the loop.
     */
    public static List<MvCollection> fromCollectionList(List<CollectionMediaDescriptorDatabase.Collection> collectionList) {
        List<MvCollection> list = new ArrayList<>();
        for (CollectionMediaDescriptorDatabase.Collection collection : collectionList) {
            list.add(new Collection(collection));
        }
        return list;
    }

    public CollectionMediaDescriptorDatabase.Collection getCollection() {
        return collection;
    }
}
