package ai.ixritra.product.lib.theme.internal;

/** A box from its spec "left,top,right,bottom" (fractions); no spec gives the whole parent. */
public class Parse extends Box {

    public Parse(String spec) {
        if (spec != null && !spec.trim().isEmpty()) {
            String[] parts = spec.split(",");
            for (int i = 0; i < 4; i++) {
                getRectFloat()[i] = Float.parseFloat(parts[i].trim());
            }
        }
    }
}
