package ai.ixritra.aibooks.checkout.opencart.item;

import java.util.List;

/** The shipping options of a cart row. */
public class ShippingMethods {
    private List<Dth> dth;

    public List<Dth> getDth() {
        return dth;
    }
}
