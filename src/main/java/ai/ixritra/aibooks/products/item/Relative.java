package ai.ixritra.aibooks.products.item;

/** x, y, width and height as fractions (0..1) of the surface. */
public class Relative {
    private float x;
    private float y;
    private float width;
    private float height;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
