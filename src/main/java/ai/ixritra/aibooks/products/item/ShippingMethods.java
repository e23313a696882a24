package ai.ixritra.aibooks.products.item;

/** Whether the product can be picked up in store (pis) and delivered to home (dth). */
public class ShippingMethods {
    private boolean pis;
    private boolean dth;

    public boolean getPis() {
        return pis;
    }

    public boolean getDth() {
        return dth;
    }
}
