package ai.dalridex.ixritra.opencart.templates.request;

import ai.ixritra.aibooks.checkout.opencart.request.OpenCartRequest;

/** Body of getTemplate: the product id, the template id and the language. */
public class GetTemplateRequest extends OpenCartRequest {
    private int id;
    private String templateId;
    private String language;

    public void setId(int id) {
        this.id = id;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
