package ai.ixritra.product.lib.theme.internal;

import java.util.ArrayList;
import java.util.List;

/** What a theme box is (its tag names, e.g. FRONT_COVER, TITLE) and its place in the drawing order. */
public class Tag {
    private final List<String> type = new ArrayList<>();
    private final List<Integer> index = new ArrayList<>();

    public List<String> getType() {
        return type;
    }

    public List<Integer> getIndex() {
        return index;
    }
}
