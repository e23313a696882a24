package ai.ixritra.aibooks.checkout.opencart;

import ai.dalridex.ixritra.opencart.templates.request.GetTemplateRequest;
import ai.dalridex.ixritra.opencart.templates.request.ListTemplatesRequest;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.opencart.templates.response.ListTemplatesResponse;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** The shop's REST endpoints; each takes its request as the JSON body. */
public interface OpenCartInterface {
    @POST("templates/list")
    Call<ListTemplatesResponse> listTemplates(@Body ListTemplatesRequest request);

    @POST("templates/get")
    Call<GetTemplateResponse> getTemplate(@Body GetTemplateRequest request);
}
