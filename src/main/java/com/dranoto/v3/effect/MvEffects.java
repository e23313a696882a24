package com.dranoto.v3.effect;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/** Photo filters; a page keeps its filter by name. */
public class MvEffects {

    public enum Type {
        NONE("none"), AUTOFIX("autofix"), GRAYSCALE("grayscale"), SEPIA("sepia");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** The colour filter of a filter name (any case), or null for none or an unknown name. */
    public static ColorMatrixColorFilter getColorFilter(String name) {
        ColorMatrix matrix = new ColorMatrix();
        if (Type.GRAYSCALE.getName().equalsIgnoreCase(name)) {
            matrix.setSaturation(0);
        } else if (Type.SEPIA.getName().equalsIgnoreCase(name)) {
            matrix.setSaturation(0);
            ColorMatrix tint = new ColorMatrix();
            tint.setScale(1f, 0.89f, 0.71f, 1f);
            matrix.postConcat(tint);
        } else if (Type.AUTOFIX.getName().equalsIgnoreCase(name)) {
            // a little more contrast and colour around mid-grey
            float c = 1.15f, t = 128 * (1 - c);
            matrix.setSaturation(1.2f);
            matrix.postConcat(new ColorMatrix(new float[]{c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0}));
        } else {
            return null;
        }
        return new ColorMatrixColorFilter(matrix);
    }
}
