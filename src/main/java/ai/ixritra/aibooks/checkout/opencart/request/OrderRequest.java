package ai.ixritra.aibooks.checkout.opencart.request;

/** A shop request about one order of a user. */
public class OrderRequest extends OpenCartRequest {
    private String email;
    private int orderId;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }
}
