package ai.ixritra.aibooks.checkout.opencart.item;

/** The quantity of one cart row, as the cart is finalized with it. */
public class CartTotalItem {
    private final int orderProductId;
    private final int quantity;

    public CartTotalItem(int orderProductId, int quantity) {
        this.orderProductId = orderProductId;
        this.quantity = quantity;
    }
}
