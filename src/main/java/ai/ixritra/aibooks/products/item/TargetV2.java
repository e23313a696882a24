package ai.ixritra.aibooks.products.item;

/** Size as fractions of the view. */
public class TargetV2 {
    private float width;
    private float height;

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
