package ai.ixritra.aibooks.checkout.gps;

import ai.ixritra.aibooks.products.item.RenderOptions;

/** The copy of a past book: its new id, the book it copies, how it renders, its prints and name. */
public class ReorderBookResponse {
    private String id;
    private String reorderedFrom;
    private RenderOptions renderOptions;
    private int amount;
    private String bookName;

    public String getId() {
        return id;
    }

    public String getReorderedFrom() {
        return reorderedFrom;
    }

    public RenderOptions getRenderOptions() {
        return renderOptions;
    }

    public int getAmount() {
        return amount;
    }

    public String getBookName() {
        return bookName;
    }
}
