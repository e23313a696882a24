package ai.ixritra.aibooks.database;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;

/** One thing the user makes to order (a book, a set of prints, a calendar); a row of {@link PrintProjectDatabaseHelper}. */
public class PrintProject {

    /** SAVED while it is made, ADDED_TO_CART once in the cart, COMPLETED once ordered. */
    public enum State {SAVED, ADDED_TO_CART, COMPLETED}

    long id;
    int productId;
    String ixritraId;
    String title;
    State state = State.SAVED;
    long createdTime;
    String gpsBookId;

    public long getId() {
        return id;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    /** The project's product, from the catalogue. */
    public Product getProduct() {
        return ProductUtils.getProductMap().get(productId);
    }

    /** The id of the photo book (IxriTra) whose pages this project prints, or null. */
    public String getIxritraId() {
        return ixritraId;
    }

    public void setIxritraId(String ixritraId) {
        this.ixritraId = ixritraId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setGpsBookId(String gpsBookId) {
        this.gpsBookId = gpsBookId;
    }
}
