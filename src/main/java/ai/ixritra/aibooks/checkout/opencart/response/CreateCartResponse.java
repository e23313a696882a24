/*
 * Holds the new order's id, which is 0 if unset.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

public class CreateCartResponse {
    private int orderId;

    public int getOrderId() {
        return orderId;
    }
}
