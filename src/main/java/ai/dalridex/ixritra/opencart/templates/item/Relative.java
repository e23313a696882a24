/*
 * Surface edges as fractions, deserialised from template JSON.
 */
package ai.dalridex.ixritra.opencart.templates.item;

/** Edges as fractions (0..1) of the surface. */
public class Relative {
    /**
     * Boxed Floats, so an edge missing from the JSON stays null rather than 0, and callers must
     * check for null before unboxing.
     */
    private Float left;
    private Float top;
    private Float right;
    private Float bottom;

    public Float getLeft() {
        return left;
    }

    public Float getTop() {
        return top;
    }

    public Float getRight() {
        return right;
    }

    public Float getBottom() {
        return bottom;
    }

    @Override
    public String toString() {
        // Missing edges print as "null".
        return "Relative{" + left + ", " + top + ", " + right + ", " + bottom + "}";
    }
}
