package ai.dalridex.ixritra.opencart.templates.request;

import ai.ixritra.aibooks.checkout.opencart.request.OpenCartRequest;

/** Body of listTemplates: the product id, the page cursor (null for the first page) and the language. */
public class ListTemplatesRequest extends OpenCartRequest {
    private int id;
    private String cursor;
    private String language;

    public void setId(int id) {
        this.id = id;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
