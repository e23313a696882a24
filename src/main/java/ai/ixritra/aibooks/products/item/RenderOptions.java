package ai.ixritra.aibooks.products.item;

/** How the print server renders the product; productId is its SKU there. */
public class RenderOptions {
    private String productId;

    public String getProductId() {
        return productId;
    }
}
