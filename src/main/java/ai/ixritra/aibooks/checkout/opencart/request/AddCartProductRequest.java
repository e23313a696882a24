/*
 * Write-only request body: it has setters and no getters. The key and env inherited from
 * OpenCartRequest must be set as well. Any int field that is never set stays 0, so orderId,
 * quantity, amount, extraPage and includeTax are all 0 unless a caller sets them.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

/** Body of addCartProduct: one product (by SKU) and the print-server book it prints, into an order. */
public class AddCartProductRequest extends OpenCartRequest {
    private String sku;
    private String bookId;
    private int orderId;
    private int quantity;
    private int amount;
    private int extraPage;
    private int includeTax;

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setExtraPage(int extraPage) {
        this.extraPage = extraPage;
    }

    public void setIncludeTax(int includeTax) {
        this.includeTax = includeTax;
    }
}
