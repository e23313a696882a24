package ai.ixritra.aibooks.checkout.opencart.response;

import java.util.List;
import ai.ixritra.aibooks.checkout.opencart.item.Store;

/** The shop's branches where orders can be picked up. */
public class GetStoresResponse {
    private List<Store> results;

    public List<Store> getResults() {
        return results;
    }
}
