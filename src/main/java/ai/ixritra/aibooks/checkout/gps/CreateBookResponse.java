package ai.ixritra.aibooks.checkout.gps;

/** The new book's id. */
public class CreateBookResponse {
    private String id;

    public String getId() {
        return id;
    }
}
