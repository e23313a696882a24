package ai.ixritra.aibooks.checkout.opencart.request;

/** Body of getETA: the delivery estimate of a paid order. */
public class GetETARequest extends OrderRequest {
}
