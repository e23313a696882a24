package ai.ixritra.aibooks.checkout.gps;

import java.util.Map;

import ai.ixritra.aibooks.products.item.RenderOptions;

/** Body of createBook: a new book of a user, how it is rendered, its pages and the device it was made on. */
public class CreateBookRequest {
    private String bookName;
    private String endUserId;
    private RenderOptions renderOptions;
    private Map<String, String> metaInfo;
    private int pages;

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setEndUserId(String endUserId) {
        this.endUserId = endUserId;
    }

    public void setRenderOptions(RenderOptions renderOptions) {
        this.renderOptions = renderOptions;
    }

    public void setMetaInfo(Map<String, String> metaInfo) {
        this.metaInfo = metaInfo;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }
}
