package ai.ixritra.aibooks.checkout.opencart.response;

/** Reply of finalizeCart; no member is read. */
public class UpdateCartResponse {
}
