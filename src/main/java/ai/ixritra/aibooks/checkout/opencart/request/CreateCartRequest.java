package ai.ixritra.aibooks.checkout.opencart.request;

/** Body of createCart: opens a cart (an order) for a user and device. */
public class CreateCartRequest extends OpenCartRequest {
    private String email;
    private String deviceId;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
