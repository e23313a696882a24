/*
 * Collects photos in the order they are added and derives their file paths, a mean place and a
 * time range from them. The start and end times read the first and last item, so they give the
 * real range only when items are added in time order. Photos without a location are left out of
 * the averages.
 */
package com.dranoto.mediacollections.data;

import java.util.ArrayList;
import java.util.List;

/** Photos taken close together in time and place, in time order. */
public class MediaCluster {
    /**
     * getMediaItemList returns this same list, so changes a caller makes to it change the cluster.
     */
    private final List<MediaItem> mediaItemList = new ArrayList<>();

    public void add(MediaItem mediaItem) {
        mediaItemList.add(mediaItem);
    }

    public List<MediaItem> getMediaItemList() {
        return mediaItemList;
    }

    public List<String> getMediaFilePathsList() {
        List<String> paths = new ArrayList<>();
        for (MediaItem item : mediaItemList) {
            paths.add(item.getFilePath());
        }
        return paths;
    }

    /** Mean latitude of the photos with a place, 0 when none has one. */
    public double getAverageLatitude() {
        return average(true);
    }

    public double getAverageLongitude() {
        return average(false);
    }

    /**
     * Sums the chosen coordinate over the photos that have a location and divides by their count;
     * for example latitudes 10 and 20 plus one photo with no place give 30 / 2 = 15. The count
     * check returns 0 instead of the NaN that 0.0 / 0 would give.
     */
    private double average(boolean latitude) {
        double sum = 0;
        int count = 0;
        for (MediaItem item : mediaItemList) {
            if (item.hasLocation()) {
                sum += latitude ? item.getLatitude() : item.getLongitude();
                count++;
            }
        }
        return count == 0 ? 0 : sum / count;
    }

    /**
     * Needs at least one photo: on an empty cluster get(0) throws IndexOutOfBoundsException.
     */
    public long getStartTimeMs() {
        return mediaItemList.get(0).getTimestamp();
    }

    public long getEndTimeMs() {
        return mediaItemList.get(mediaItemList.size() - 1).getTimestamp();
    }
}
