/*
 * Read-only record of one order row as the shop returns it. There are only getters and no setters,
 * so every field keeps the value it was built with: 0 for ints and null for Strings when unset.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

/** One row of an order on the shop. */
public class GetCartProductResult {
    private int id;
    private String bookId;
    private String bookStatus;
    private String bookCode;
    private int orderStatusId;
    private int quantity;

    public int getId() {
        return id;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookStatus() {
        return bookStatus;
    }

    public String getBookCode() {
        return bookCode;
    }

    public int getOrderStatusId() {
        return orderStatusId;
    }

    public int getQuantity() {
        return quantity;
    }
}
