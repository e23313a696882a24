/*
 * One entry of a product's overlays: only a list of assets, read through a getter.
 */
package ai.ixritra.aibooks.products.item;

import java.util.List;

public class Overlay {
    private List<Asset> assets;

    public List<Asset> getAssets() {
        return assets;
    }
}
