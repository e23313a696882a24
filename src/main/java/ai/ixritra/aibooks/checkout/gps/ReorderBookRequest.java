package ai.ixritra.aibooks.checkout.gps;

/** Body of reorderBook: a user's past book to print again. */
public class ReorderBookRequest {
    private String bookId;
    private String endUserId;

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setEndUserId(String endUserId) {
        this.endUserId = endUserId;
    }
}
