/*
 * getResults returns the stored list itself, or null when no results were set.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import java.util.List;
import ai.ixritra.aibooks.checkout.opencart.item.OCCartItem;

/** The cart rows echoed back. */
public class AddCartProductResponse {
    private List<OCCartItem> results;

    public List<OCCartItem> getResults() {
        return results;
    }
}
