package ai.ixritra.aibooks.checkout.opencart.item;

/** One row of a past order: its book on the print server, product and cover preview. */
public class OrderHistoryOrder {
    private String bookId;
    private OrderHistoryProduct product;
    private String coverPreview;

    public String getBookId() {
        return bookId;
    }

    public OrderHistoryProduct getProduct() {
        return product;
    }

    public String getCoverPreview() {
        return coverPreview;
    }
}
