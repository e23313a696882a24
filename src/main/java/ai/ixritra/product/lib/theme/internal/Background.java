/*
 * Wraps one fixed colour int that a theme surface keeps in its background list.
 */
package ai.ixritra.product.lib.theme.internal;

/** A surface's background colour (ARGB). */
public class Background {
    private final int intColor;

    public Background(int intColor) {
        this.intColor = intColor;
    }

    public int getIntColor() {
        return intColor;
    }
}
