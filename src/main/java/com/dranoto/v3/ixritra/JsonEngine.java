package com.dranoto.v3.ixritra;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

/** Reads the edit values a page row keeps as text. */
public class JsonEngine {

    /** A page's rotation (degrees) and horizontal flip, from its stored "rotate" and "flip" ("true", or "h|v"). */
    public static class PageX {
        public float userRotation;
        public boolean flip;

        public PageX(CollectionMediaDescriptorDatabase.Page page) {
            if (page.getRotate() != null) {
                try {
                    userRotation = Float.parseFloat(page.getRotate());
                } catch (NumberFormatException ignored) {
                }
            }
            if (page.getFlip() != null) {
                flip = page.getFlip().split("\\|")[0].equals("true");
            }
        }
    }
}
