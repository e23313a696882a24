package ai.ixritra.product.lib.theme.internal;

import java.util.ArrayList;
import java.util.List;

/** A box of a theme's tree: its rect as fractions of its parent (left, top, right, bottom), its tag and children. */
public class Box {
    private final Tag tag = new Tag();
    private final float[] rectFloat = {0, 0, 1, 1};
    private Box parent;
    final List<Box> children = new ArrayList<>();

    public Tag getTag() {
        return tag;
    }

    public Box getParent() {
        return parent;
    }

    public float[] getRectFloat() {
        return rectFloat;
    }

    /** Adds a child box with the tag name, drawing index (none when null) and rect in this box. */
    public Box add(String type, Integer index, float left, float top, float right, float bottom) {
        Box child = new Box();
        child.parent = this;
        child.tag.getType().add(type);
        if (index != null) {
            child.tag.getIndex().add(index);
        }
        child.rectFloat[0] = left;
        child.rectFloat[1] = top;
        child.rectFloat[2] = right;
        child.rectFloat[3] = bottom;
        children.add(child);
        return child;
    }

    /** The box on its surface: its rect placed through every parent. */
    public Rect targetRect() {
        return parent == null ? place(full()) : targetRectByUpdatedParent(parent.targetRect());
    }

    /** The box placed as on its surface, with the whole surface put at the frame. */
    public Rect targetRect(Rect frame) {
        return placeIn(targetRect(), frame);
    }

    /** The box placed in its parent, with the parent put at the given rect. */
    public Rect targetRectByUpdatedParent(Rect parentRect) {
        return place(parentRect);
    }

    private Rect place(Rect frame) {
        Rect own = new Rect();
        own.left = rectFloat[0];
        own.top = rectFloat[1];
        own.right = rectFloat[2];
        own.bottom = rectFloat[3];
        return placeIn(own, frame);
    }

    private static Rect placeIn(Rect rect, Rect frame) {
        Rect placed = new Rect();
        placed.left = frame.left + (frame.right - frame.left) * rect.left;
        placed.top = frame.top + (frame.bottom - frame.top) * rect.top;
        placed.right = frame.left + (frame.right - frame.left) * rect.right;
        placed.bottom = frame.top + (frame.bottom - frame.top) * rect.bottom;
        return placed;
    }

    private static Rect full() {
        Rect rect = new Rect();
        rect.right = 1;
        rect.bottom = 1;
        return rect;
    }
}
