package ai.ixritra.product.lib.theme.internal;

import java.util.ArrayList;
import java.util.List;

/** One surface of a theme (e.g. the cover spread): its background and its tree of boxes. */
public class ThemeSurface extends Box {
    private final List<Background> background = new ArrayList<>();

    public List<Background> getBackground() {
        return background;
    }

    /** Every box of the tree that has no children. */
    public List<Box> flatElements() {
        List<Box> leaves = new ArrayList<>();
        collect(this, leaves);
        return leaves;
    }

    private static void collect(Box box, List<Box> leaves) {
        for (Box child : box.children) {
            if (child.children.isEmpty()) {
                leaves.add(child);
            } else {
                collect(child, leaves);
            }
        }
    }
}
