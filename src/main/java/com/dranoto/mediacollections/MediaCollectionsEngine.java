/*
 * All work happens inside findCollections on the caller's thread. The items are copied and sorted
 * by timestamp, cut into clusters, and the clusters are merged into events by the home and away
 * gap rule. Each requested calendar window is then clustered again into a single collection.
 * Callbacks fire only after all of this, events first and then the weekend, month and year
 * collections, followed by onComplete with the same list. The home location and threshold are read
 * at call time; with no home set, no cluster is away.
 */
package com.dranoto.mediacollections;

import com.dranoto.mediacollections.data.MediaCluster;
import com.dranoto.mediacollections.data.MediaCollection;
import com.dranoto.mediacollections.data.MediaItem;
import com.dranoto.v3.collection.CollectionEngine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Groups photos into events, synchronously. Photos in time order form clusters, split where more
 * than two hours pass or the place changes by more than the threshold distance. Clusters form an
 * event while they stay at home with gaps of at most eight hours, or away from home with gaps of at
 * most two days. Events of at least three photos are reported: away from home as
 * "collection_type_location", else as the type asked for. When the parameters ask for them, the
 * photos of last weekend, last month and last year are reported as collections of their own.
 */
public class MediaCollectionsEngine {
    /**
     * 7,200,000 ms. The gap limits below are 28,800,000 ms for home and 172,800,000 ms for away;
     * each is compared with a strict greater-than.
     */
    static final long CLUSTER_GAP_MS = 2 * 60 * 60 * 1000L;
    static final long HOME_EVENT_GAP_MS = 8 * 60 * 60 * 1000L;
    static final long AWAY_EVENT_GAP_MS = 2 * 24 * 60 * 60 * 1000L;
    static final int MIN_MEDIA_COUNT = 3;

    private List<MediaItem> mediaItemList = new ArrayList<>();
    private double[] assumedHomeLocation;
    /**
     * Kilometres. Both the place split in clusters() and the away test compare against it with a
     * strict greater-than.
     */
    private double thresholdDistance = 10;
    private CollectionEngine.CollectionEngineParameters parameters = new CollectionEngine.CollectionEngineParameters();

    public void setMediaItemList(List<MediaItem> mediaItemList) {
        this.mediaItemList = mediaItemList;
    }

    public void setAssumedHomeLocation(double[] assumedHomeLocation) {
        this.assumedHomeLocation = assumedHomeLocation;
    }

    public void setThresholdDistance(double thresholdDistance) {
        this.thresholdDistance = thresholdDistance;
    }

    public void setCollectionEngineParameters(CollectionEngine.CollectionEngineParameters parameters) {
        this.parameters = parameters;
    }

    public void findCollections(String collectionType, MediaCollectionsCallback callback) {
        // The list is copied so that sorting does not reorder the caller's list; the calendar
        // windows also read this sorted copy.
        List<MediaItem> items = new ArrayList<>(mediaItemList);
        Collections.sort(items, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem a, MediaItem b) {
                return Long.compare(a.getTimestamp(), b.getTimestamp());
            }
        });
        List<MediaCollection> found = new ArrayList<>();
        MediaCollection event = null;
        boolean eventAway = false;
        for (MediaCluster cluster : clusters(items)) {
            boolean away = isAway(cluster);
            // Measured from the end time the current event reports to the new cluster's start. For
            // example, a home gap of 7 hours joins the same event, while a gap of 9 hours starts a
            // new one.
            long gap = event == null ? 0 : cluster.getStartTimeMs() - event.getCollectionEndTimeMs();
            // A change between home and away always starts a new event, however short the gap.
            if (event == null || away != eventAway || gap > (away ? AWAY_EVENT_GAP_MS : HOME_EVENT_GAP_MS)) {
                addIfLargeEnough(found, event);
                event = new MediaCollection(away ? "collection_type_location" : collectionType);
                eventAway = away;
            }
            event.getMediaClusterList().add(cluster);
        }
        // Flushes the last open event, which the loop adds only when a later cluster starts a new
        // one.
        addIfLargeEnough(found, event);

        Calendar now = Calendar.getInstance();
        if (parameters.isSupportLastWeekendCollection()) {
            Calendar end = startOfDay(now);
            // Steps back day by day to the latest Monday midnight strictly before now. At exactly
            // Monday 00:00:00.000 it goes back a full week. The window then runs from Saturday
            // 00:00 up to that Monday.
            while (end.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY || !end.before(now)) {
                end.add(Calendar.DAY_OF_MONTH, -1);
            }
            Calendar start = (Calendar) end.clone();
            start.add(Calendar.DAY_OF_MONTH, -2);
            addRange(found, items, start, end, "collection_type_last_weekend");
        }
        if (parameters.isSupportLastMonthCollection()) {
            Calendar end = startOfDay(now);
            // If now falls in month M, the window covers the whole of month M-1, with its end
            // excluded.
            end.set(Calendar.DAY_OF_MONTH, 1);
            Calendar start = (Calendar) end.clone();
            start.add(Calendar.MONTH, -1);
            addRange(found, items, start, end, "collection_type_last_month");
        }
        if (parameters.isSupportLastYearCollection()) {
            Calendar end = startOfDay(now);
            // Covers the whole previous calendar year, with the first day of this year excluded.
            end.set(Calendar.DAY_OF_YEAR, 1);
            Calendar start = (Calendar) end.clone();
            start.add(Calendar.YEAR, -1);
            addRange(found, items, start, end, "collection_type_last_year");
        }

        for (MediaCollection collection : found) {
            callback.onFoundNewCollection(collection);
        }
        callback.onComplete(found);
    }

    private List<MediaCluster> clusters(List<MediaItem> items) {
        List<MediaCluster> clusters = new ArrayList<>();
        MediaCluster cluster = null;
        MediaItem previous = null;
        MediaItem lastPlaced = null;
        for (MediaItem item : items) {
            // The distance is measured from the last item in this cluster that has a place, not
            // from the previous item. Items without a place never cause a split by place.
            boolean moved = lastPlaced != null && item.hasLocation() && MediaCollectionsUtilities.distanceKm(
                    lastPlaced.getLatitude(), lastPlaced.getLongitude(), item.getLatitude(), item.getLongitude()) > thresholdDistance;
            if (cluster == null || item.getTimestamp() - previous.getTimestamp() > CLUSTER_GAP_MS || moved) {
                cluster = new MediaCluster();
                clusters.add(cluster);
                // Reset so that the first placed item of the new cluster is not compared with the
                // old cluster's place.
                lastPlaced = null;
            }
            cluster.add(item);
            previous = item;
            if (item.hasLocation()) {
                lastPlaced = item;
            }
        }
        return clusters;
    }

    private boolean isAway(MediaCluster cluster) {
        double latitude = cluster.getAverageLatitude();
        double longitude = cluster.getAverageLongitude();
        // An average of exactly (0, 0) is treated as having no place and counts as home.
        return assumedHomeLocation != null && (latitude != 0 || longitude != 0) && MediaCollectionsUtilities.distanceKm(
                assumedHomeLocation[0], assumedHomeLocation[1], latitude, longitude) > thresholdDistance;
    }

    private void addRange(List<MediaCollection> found, List<MediaItem> items, Calendar start, Calendar end, String type) {
        List<MediaItem> inRange = new ArrayList<>();
        for (MediaItem item : items) {
            // A half-open range: an item stamped exactly at the window's end belongs to the next
            // window.
            if (item.getTimestamp() >= start.getTimeInMillis() && item.getTimestamp() < end.getTimeInMillis()) {
                inRange.add(item);
            }
        }
        MediaCollection collection = new MediaCollection(type);
        collection.getMediaClusterList().addAll(clusters(inRange));
        addIfLargeEnough(found, collection);
    }

    private static void addIfLargeEnough(List<MediaCollection> found, MediaCollection collection) {
        // Counts media across all clusters, so the calendar windows also need at least three
        // photos to be reported.
        if (collection != null && collection.getMediaCount() >= MIN_MEDIA_COUNT) {
            found.add(collection);
        }
    }

    private static Calendar startOfDay(Calendar time) {
        // Works on a clone so that now is not changed. The Calendar keeps the default time zone of
        // Calendar.getInstance.
        Calendar day = (Calendar) time.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
}
