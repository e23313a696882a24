/*
 * A version 2 overlay: a source string and a TargetV2 size, both read through getters.
 */
package ai.ixritra.aibooks.products.item;

public class OverlayV2 {
    private String source;
    private TargetV2 target;

    public String getSource() {
        return source;
    }

    public TargetV2 getTarget() {
        return target;
    }
}
