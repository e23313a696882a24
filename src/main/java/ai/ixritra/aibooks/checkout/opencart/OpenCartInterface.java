/*
 * Declares the shop's endpoints, each relative to the base URL that OpenCartManagerV2 configures.
 * Every call is a POST with its request object serialized to JSON by Gson, and each returns a Call
 * for the caller to enqueue, with callbacks on the main looper. The calls cover template listing
 * and fetching, the cart (create, add and delete rows, list rows, finalize), a Stripe payment, the
 * order's ETA, saving an address and listing stores. Typed responses are parsed from JSON into the
 * named classes, and calls that return ResponseBody leave the raw answer unparsed.
 */
package ai.ixritra.aibooks.checkout.opencart;

import ai.dalridex.ixritra.opencart.templates.request.GetTemplateRequest;
import ai.dalridex.ixritra.opencart.templates.request.ListTemplatesRequest;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.opencart.templates.response.ListTemplatesResponse;
import ai.ixritra.aibooks.checkout.item.Address;
import ai.ixritra.aibooks.checkout.opencart.request.AddCartProductRequest;
import ai.ixritra.aibooks.checkout.opencart.request.CreateCartRequest;
import ai.ixritra.aibooks.checkout.opencart.request.CreateStripePaymentRequest;
import ai.ixritra.aibooks.checkout.opencart.request.DeleteCartProductRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetCartProductsRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetETARequest;
import ai.ixritra.aibooks.checkout.opencart.request.OpenCartRequest;
import ai.ixritra.aibooks.checkout.opencart.request.SaveAddressRequest;
import ai.ixritra.aibooks.checkout.opencart.request.UpdateCartRequest;
import ai.ixritra.aibooks.checkout.opencart.response.AddCartProductResponse;
import ai.ixritra.aibooks.checkout.opencart.response.CreateCartResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetCartProductsResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetETAResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetStoresResponse;
import ai.ixritra.aibooks.checkout.opencart.response.UpdateCartResponse;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** The shop's REST endpoints; each takes its request as the JSON body. */
public interface OpenCartInterface {
    /**
     * Lists the available templates, and getTemplate fetches one by its request.
     */
    @POST("templates/list")
    Call<ListTemplatesResponse> listTemplates(@Body ListTemplatesRequest request);

    @POST("templates/get")
    Call<GetTemplateResponse> getTemplate(@Body GetTemplateRequest request);

    /**
     * Creates a cart, whose details come back in CreateCartResponse.
     */
    @POST("cart/create")
    Call<CreateCartResponse> createCart(@Body CreateCartRequest request);

    @POST("cart/products/add")
    Call<AddCartProductResponse> addCartProduct(@Body AddCartProductRequest request);

    /**
     * The answer is left as a raw ResponseBody, with no typed object.
     */
    @POST("cart/products/delete")
    Call<ResponseBody> deleteCartProduct(@Body DeleteCartProductRequest request);

    @POST("cart/products")
    Call<GetCartProductsResponse> getCartProducts(@Body GetCartProductsRequest request);

    /**
     * Finalizes the cart with an UpdateCartRequest; the answer is parsed as UpdateCartResponse.
     */
    @POST("cart/finalize")
    Call<UpdateCartResponse> finalizeCart(@Body UpdateCartRequest request);

    /**
     * Starts a Stripe payment; the answer is returned as a raw body.
     */
    @POST("payment/stripe")
    Call<ResponseBody> createStripePayment(@Body CreateStripePaymentRequest request);

    @POST("order/eta")
    Call<GetETAResponse> getETA(@Body GetETARequest request);

    /** Keeps a delivery address for the user; answers it with its id. */
    @POST("address/save")
    Call<Address> saveAddress(@Body SaveAddressRequest request);

    /**
     * Takes a plain OpenCartRequest; DeliveryFragment sends only the key and env in it.
     */
    @POST("stores")
    Call<GetStoresResponse> getStores(@Body OpenCartRequest request);
}
