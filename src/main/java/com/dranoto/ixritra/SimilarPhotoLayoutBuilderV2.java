package com.dranoto.ixritra;

import android.graphics.RectF;

/**
 * Lays up to four similar photos out in equal cells of the spread: one row of up to three, or two by
 * two for four. It turns the given sizes into cell rects (fractions of the spread) in place.
 */
public class SimilarPhotoLayoutBuilderV2 {
    private static final float GAP = 0.02f;

    private final RectF[] rectangles;

    public SimilarPhotoLayoutBuilderV2(RectF[] rectangles) {
        this.rectangles = rectangles;
    }

    public void build() {
        int columns = rectangles.length == 4 ? 2 : rectangles.length;
        int rows = (rectangles.length + columns - 1) / columns;
        float cellWidth = (1 - GAP * (columns + 1)) / columns;
        float cellHeight = (1 - GAP * (rows + 1)) / rows;
        for (int i = 0; i < rectangles.length; i++) {
            float left = GAP + (i % columns) * (cellWidth + GAP);
            float top = GAP + (i / columns) * (cellHeight + GAP);
            rectangles[i].set(left, top, left + cellWidth, top + cellHeight);
        }
    }
}
