package ai.dalridex.ixritra.opencart.templates.request;

/** Body of listTemplates: the product id, the page cursor (null for the first page) and the language. */
public class ListTemplatesRequest {
    private String key;
    private int id;
    private String cursor;
    private String language;
    private String env;

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setEnv(String env) {
        this.env = env;
    }
}
