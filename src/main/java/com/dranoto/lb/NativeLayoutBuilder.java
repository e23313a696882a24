/*
 * Lays out photos on a spread. The caller puts sized images and a draw mode into BuildParams,
 * calls build, then reads each image's target rect. build works in units where the spread is 16 by
 * 9. It tries each row count, splitting the photos in order, scaling the rows to fit the height,
 * and scoring the photo area they cover. It keeps the best split and centres it vertically, and
 * each row horizontally.
 */
package com.dranoto.lb;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays photos out on a 16:9 spread in rows, each photo keeping its shape: of the splits of the photos
 * (in order) into one to n rows of near-equal counts, it keeps the one whose photos cover the most of
 * the area. Target rects are fractions of the spread.
 */
public class NativeLayoutBuilder {

    /**
     * RIGHT_HALF_ONLY limits the photos to x from 8 to 16 units, and LEFT_HALF_ONLY to x from 0 to
     * 8.
     */
    public enum DrawMode {FULL, RIGHT_HALF_ONLY, LEFT_HALF_ONLY}

    // The spread in units of 16 x 9, and the gap between and around photos in the same units.
    private static final float SPREAD_WIDTH = 16f;
    private static final float SPREAD_HEIGHT = 9f;
    private static final float GAP = 0.25f;

    /**
     * images must be set before build, which reads its length straight away.
     */
    public static class BuildParams {
        private DrawMode drawMode = DrawMode.FULL;
        private Image[] images;

        public void setDrawMode(DrawMode drawMode) {
            this.drawMode = drawMode;
        }

        public void setImages(Image[] images) {
            this.images = images;
        }
    }

    /**
     * Only the ratio of width to height is used, so any unit works.
     */
    public static class Size {
        private float width;
        private float height;

        public Size setWidth(float width) {
            this.width = width;
            return this;
        }

        public Size setHeight(float height) {
            this.height = height;
            return this;
        }
    }

    /**
     * Each edge is a fraction of the spread's width or height, from 0 to 1 when the layout fits.
     */
    public static class Rect {
        private final float left, top, right, bottom;

        Rect(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public float getLeft() {
            return left;
        }

        public float getTop() {
            return top;
        }

        public float getRight() {
            return right;
        }

        public float getBottom() {
            return bottom;
        }
    }

    public static class Image {
        private Size size;
        /**
         * Stays null until build sets it.
         */
        private Rect targetRect;

        public void setSize(Size size) {
            this.size = size;
        }

        public Rect getTargetRect() {
            return targetRect;
        }

        // Width over height; a photo that gave no size counts as square.
        private float aspect() {
            // A null size throws here; only the ratio of the two values matters.
            return size.width > 0 && size.height > 0 ? size.width / size.height : 1f;
        }
    }

    public static void build(BuildParams params) {
        Image[] images = params.images;
        int count = images.length;
        // With no images nothing is laid out and no target rect is set.
        if (count == 0) {
            return;
        }
        float areaLeft = params.drawMode == DrawMode.RIGHT_HALF_ONLY ? SPREAD_WIDTH / 2 : 0;
        float areaRight = params.drawMode == DrawMode.LEFT_HALF_ONLY ? SPREAD_WIDTH / 2 : SPREAD_WIDTH;
        // In FULL mode this gives a width of 15.5 and a height of 8.5 inside the outer gap.
        float width = areaRight - areaLeft - 2 * GAP;
        float height = SPREAD_HEIGHT - 2 * GAP;

        List<List<Image>> bestRows = null;
        float bestScale = 0;
        float bestCovered = -1;
        // At least one split is scored, and covered is never below 0, so bestRows is set after the
        // loop.
        for (int rowCount = 1; rowCount <= count; rowCount++) {
            List<List<Image>> rows = new ArrayList<>();
            int next = 0;
            for (int row = 0; row < rowCount; row++) {
                // Any remainder goes to the first rows; for example, 5 photos in 2 rows gives rows
                // of 3 and 2.
                int size = count / rowCount + (row < count % rowCount ? 1 : 0);
                List<Image> rowImages = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    rowImages.add(images[next++]);
                }
                rows.add(rowImages);
            }
            float sumHeights = 0;
            for (List<Image> row : rows) {
                sumHeights += rowHeight(row, width);
            }
            // Rows fill the width at their natural heights, and the scale only ever shrinks them.
            // Example: one row of two squares gives (15.5 - 0.25) / 2 = 7.625, which fits in 8.5,
            // so the scale is 1.
            float scale = Math.min(1f, (height - GAP * (rowCount - 1)) / sumHeights);
            float covered = 0;
            for (List<Image> row : rows) {
                float rowHeight = rowHeight(row, width) * scale;
                for (Image image : row) {
                    // Each photo's area is its height times its width, which is rowHeight squared
                    // times its aspect.
                    covered += rowHeight * rowHeight * image.aspect();
                }
            }
            // The comparison is strict, so on a tie the split with fewer rows stays.
            if (covered > bestCovered) {
                bestCovered = covered;
                bestRows = rows;
                bestScale = scale;
            }
        }

        // Recomputes the total height with gaps so the chosen rows can be centred vertically.
        float usedHeight = GAP * (bestRows.size() - 1);
        for (List<Image> row : bestRows) {
            usedHeight += rowHeight(row, width) * bestScale;
        }
        // For the two-squares example: 0.25 + (8.5 - 7.625) / 2 = 0.6875.
        float y = GAP + (height - usedHeight) / 2;
        for (List<Image> row : bestRows) {
            float rowHeight = rowHeight(row, width) * bestScale;
            // Scaling shrinks the photos but not the gaps, so a row's width is its scaled photo
            // width plus the full gaps. In the example this is 15.25 + 0.25 = 15.5, so x starts at
            // 0.25.
            float rowWidth = (width - GAP * (row.size() - 1)) * bestScale + GAP * (row.size() - 1);
            float x = areaLeft + GAP + (width - rowWidth) / 2;
            for (Image image : row) {
                float imageWidth = rowHeight * image.aspect();
                // Divides by the spread size to get fractions; the first square gets 0.25/16,
                // 0.6875/9, 7.875/16, 8.3125/9.
                image.targetRect = new Rect(x / SPREAD_WIDTH, y / SPREAD_HEIGHT, (x + imageWidth) / SPREAD_WIDTH, (y + rowHeight) / SPREAD_HEIGHT);
                x += imageWidth + GAP;
            }
            y += rowHeight + GAP;
        }
    }

    // The height at which the row's photos, side by side with gaps, fill the width.
    private static float rowHeight(List<Image> row, float width) {
        float aspects = 0;
        for (Image image : row) {
            aspects += image.aspect();
        }
        // Example: aspects of 1.5 and 1 in a width of 15.5 give (15.5 - 0.25) / 2.5 = 6.1.
        return (width - GAP * (row.size() - 1)) / aspects;
    }
}
