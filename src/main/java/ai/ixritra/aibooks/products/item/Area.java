package ai.ixritra.aibooks.products.item;

/** A printed area in millimetres: its size, its offset on the surface and its bleed on each side. */
public class Area {
    private float width;
    private float height;
    private float x;
    private float y;
    private float bleed;

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getBleed() {
        return bleed;
    }
}
