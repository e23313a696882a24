package ai.ixritra.aibooks.checkout.opencart.item;

/** One cart row of an order: its id, the book it prints, the product and its unit price. */
public class OCCartItem {
    private int id;
    private String bookId;
    private int productId;
    private Double price;
    private ShippingMethods shippingMethods;

    public int getId() {
        return id;
    }

    public String getBookId() {
        return bookId;
    }

    public int getProductId() {
        return productId;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public ShippingMethods getShippingMethods() {
        return shippingMethods;
    }
}
