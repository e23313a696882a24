package ai.ixritra.aibooks.checkout.opencart.request;

/** Body of getCartProducts: the rows of an order. */
public class GetCartProductsRequest extends OrderRequest {
}
