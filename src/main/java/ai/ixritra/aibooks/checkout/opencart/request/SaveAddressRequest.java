package ai.ixritra.aibooks.checkout.opencart.request;

import ai.ixritra.aibooks.checkout.item.Address;

/** Body of saveAddress: a delivery address to keep for a user. */
public class SaveAddressRequest extends OpenCartRequest {
    private String email;
    private Address address;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
