/*
 * Inherits email and orderId from OrderRequest, and key and env from OpenCartRequest. Each field
 * is set on its own with no checks or defaults, so any unset field stays null, or 0 for addressId.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import java.util.List;

import ai.ixritra.aibooks.checkout.opencart.item.CartTotalItem;

/** Body of finalizeCart: shipping, address, voucher and payment of an order. */
public class UpdateCartRequest extends OrderRequest {
    private String shipping;
    private int addressId;
    private String addressMeta;
    private String shippingType;
    private String deviceId;
    private String voucher;
    private String paymentCode;
    private String referralCode;
    private List<CartTotalItem> items;

    public void setShipping(String shipping) {
        this.shipping = shipping;
    }

    public void setAddressId(int addressId) {
        this.addressId = addressId;
    }

    public void setShippingType(String shippingType) {
        this.shippingType = shippingType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public void setAddressMeta(String addressMeta) {
        this.addressMeta = addressMeta;
    }

    /**
     * Keeps the caller's list object itself, not a copy. Any later change to that list shows up in
     * this request.
     */
    public void setItems(List<CartTotalItem> items) {
        this.items = items;
    }
}
