/*
 * A product's payment data: only its list of prices, read through a getter.
 */
package ai.ixritra.aibooks.products.item;

import java.util.List;

public class Payment {
    private List<Price> prices;

    public List<Price> getPrices() {
        return prices;
    }
}
