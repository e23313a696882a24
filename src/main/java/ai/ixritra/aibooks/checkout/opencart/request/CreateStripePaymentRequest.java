/*
 * Extends OrderRequest, so a payment also needs key, env, email and orderId set. paymentConfirm
 * stays false unless set, and both payment-method strings stay null.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

/** Body of createStripePayment: pays an order with a card payment method. */
public class CreateStripePaymentRequest extends OrderRequest {
    private boolean paymentConfirm;
    private String paymentMethodId;
    private String paymentMethod;

    public void setPaymentConfirm(boolean paymentConfirm) {
        this.paymentConfirm = paymentConfirm;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}
