/*
 * Only an image source name; getSource returns null when unset.
 */
package ai.ixritra.aibooks.products.item;

public class Mask {
    private String source;

    public String getSource() {
        return source;
    }
}
