package ai.ixritra.aibooks.products.item;

/** A rectangle in pixels of an overlay image, and the same place relative to the surface. */
public class Target {
    private float x;
    private float y;
    private float width;
    private float height;
    private Relative relative;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public Relative getRelative() {
        return relative;
    }
}
