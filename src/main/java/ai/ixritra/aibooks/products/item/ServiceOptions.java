package ai.ixritra.aibooks.products.item;

import java.util.List;

/** Tier prices of the pick-up (pis) and delivery (dth) services; defaultOption names the one used. */
public class ServiceOptions {
    private String defaultOption;
    private List<Pis> pis;
    private List<Dth> dth;

    public String getDefaultOption() {
        return defaultOption;
    }

    public List<Pis> getPis() {
        return pis;
    }

    public List<Dth> getDth() {
        return dth;
    }
}
