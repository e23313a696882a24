package ai.dalridex.ixritra.opencart.templates.request;

/** Body of getTemplate: the product id, the template id and the language. */
public class GetTemplateRequest {
    private String key;
    private int id;
    private String templateId;
    private String language;
    private String env;

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setEnv(String env) {
        this.env = env;
    }
}
