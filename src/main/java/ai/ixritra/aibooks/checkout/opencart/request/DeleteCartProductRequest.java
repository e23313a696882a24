package ai.ixritra.aibooks.checkout.opencart.request;

/** Body of deleteCartProduct: one cart row of an order. */
public class DeleteCartProductRequest extends OpenCartRequest {
    private int orderProductId;
    private int orderId;

    public void setOrderProductId(int orderProductId) {
        this.orderProductId = orderProductId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }
}
