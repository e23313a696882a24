/*
 * getResults returns the stored list of order rows, or null if unset.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import java.util.List;
import ai.ixritra.aibooks.checkout.opencart.item.GetCartProductResult;

public class GetCartProductsResponse {
    private List<GetCartProductResult> results;

    public List<GetCartProductResult> getResults() {
        return results;
    }
}
