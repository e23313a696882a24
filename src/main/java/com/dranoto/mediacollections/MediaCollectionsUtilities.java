package com.dranoto.mediacollections;

import com.dranoto.mediacollections.data.MediaItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Measures over a photo list that set up the collection engine. */
public class MediaCollectionsUtilities {
    private static final double CELL_DEGREES = 0.1;
    private static final double MIN_THRESHOLD_KM = 10;
    private static final double MAX_THRESHOLD_KM = 100;

    /** Great-circle distance in kilometres. */
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The place most photos are taken at: the mean position of the photos in the fullest cell of a
     * 0.1 degree grid, as {latitude, longitude}; null when no photo has a place.
     */
    public static double[] calculateAssumedHomeLocationFromMediaItemList(List<MediaItem> mediaItemList) {
        Map<String, double[]> cells = new HashMap<>();
        double[] best = null;
        for (MediaItem item : mediaItemList) {
            if (!item.hasLocation()) {
                continue;
            }
            String key = Math.floor(item.getLatitude() / CELL_DEGREES) + "," + Math.floor(item.getLongitude() / CELL_DEGREES);
            double[] cell = cells.get(key);
            if (cell == null) {
                cell = new double[3];
                cells.put(key, cell);
            }
            cell[0] += item.getLatitude();
            cell[1] += item.getLongitude();
            cell[2]++;
            if (best == null || cell[2] > best[2]) {
                best = cell;
            }
        }
        return best == null ? null : new double[]{best[0] / best[2], best[1] / best[2]};
    }

    /**
     * The distance that separates two places: a tenth of the farthest any photo lies from home,
     * kept between 10 and 100 km.
     */
    public static double getLocationClusteringThresholdDistanceFromMediaItemList(List<MediaItem> mediaItemList) {
        double[] home = calculateAssumedHomeLocationFromMediaItemList(mediaItemList);
        double farthest = 0;
        if (home != null) {
            for (MediaItem item : mediaItemList) {
                if (item.hasLocation()) {
                    farthest = Math.max(farthest, distanceKm(home[0], home[1], item.getLatitude(), item.getLongitude()));
                }
            }
        }
        return Math.max(MIN_THRESHOLD_KM, Math.min(MAX_THRESHOLD_KM, farthest / 10));
    }
}
