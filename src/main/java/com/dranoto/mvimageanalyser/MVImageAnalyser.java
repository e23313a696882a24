package com.dranoto.mvimageanalyser;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Compares images by their colour histograms (4 levels a channel, 64 bins), scored by histogram
 * intersection: 1 for the same colours, 0 for none in common.
 */
public class MVImageAnalyser {

    private static final int SAMPLE_SIZE = 96;

    protected final Context context;

    public MVImageAnalyser(Context context) {
        this.context = context;
    }

    /** Both images cut into gridX by gridY cells; the mean score of the matching cells. 0 if either is missing. */
    public double getSegmentedSimilarityScore(Bitmap first, Bitmap second, int gridX, int gridY) {
        if (first == null || second == null) {
            return 0d;
        }
        Bitmap a = Bitmap.createScaledBitmap(first, SAMPLE_SIZE, SAMPLE_SIZE, true);
        Bitmap b = Bitmap.createScaledBitmap(second, SAMPLE_SIZE, SAMPLE_SIZE, true);
        int cellWidth = SAMPLE_SIZE / gridX;
        int cellHeight = SAMPLE_SIZE / gridY;
        double sum = 0d;
        for (int y = 0; y < gridY; y++) {
            for (int x = 0; x < gridX; x++) {
                sum += intersection(histogram(a, x * cellWidth, y * cellHeight, cellWidth, cellHeight),
                        histogram(b, x * cellWidth, y * cellHeight, cellWidth, cellHeight));
            }
        }
        return sum / (gridX * gridY);
    }

    /** The score of the central part of both images, centralFraction of each side. 0 if either is missing. */
    public double getCentralSimilarityScore(Bitmap first, Bitmap second, float centralFraction) {
        if (first == null || second == null) {
            return 0d;
        }
        Bitmap a = Bitmap.createScaledBitmap(first, SAMPLE_SIZE, SAMPLE_SIZE, true);
        Bitmap b = Bitmap.createScaledBitmap(second, SAMPLE_SIZE, SAMPLE_SIZE, true);
        int size = Math.max(1, Math.round(SAMPLE_SIZE * centralFraction));
        int start = (SAMPLE_SIZE - size) / 2;
        return intersection(histogram(a, start, start, size, size), histogram(b, start, start, size, size));
    }

    private static double[] histogram(Bitmap bitmap, int left, int top, int width, int height) {
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, left, top, width, height);
        double[] histogram = new double[64];
        for (int pixel : pixels) {
            histogram[(((pixel >> 22) & 3) << 4) | (((pixel >> 14) & 3) << 2) | ((pixel >> 6) & 3)] += 1d / pixels.length;
        }
        return histogram;
    }

    private static double intersection(double[] a, double[] b) {
        double sum = 0d;
        for (int i = 0; i < a.length; i++) {
            sum += Math.min(a[i], b[i]);
        }
        return Math.min(1d, sum);
    }
}
