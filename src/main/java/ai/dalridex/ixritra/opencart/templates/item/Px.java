/*
 * Absolute surface edges as deserialised; an edge missing from the JSON reads as 0.
 */
package ai.dalridex.ixritra.opencart.templates.item;

/** Edges in pixels of the surface. */
public class Px {
    /**
     * These are primitives, so "absent" cannot be told apart from 0 here, unlike in Relative.
     */
    private float left;
    private float top;
    private float right;
    private float bottom;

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
