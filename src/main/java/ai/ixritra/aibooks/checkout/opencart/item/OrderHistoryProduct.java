package ai.ixritra.aibooks.checkout.opencart.item;

/** The product of a past order row. */
public class OrderHistoryProduct {
    private String sku;

    public String getSku() {
        return sku;
    }
}
