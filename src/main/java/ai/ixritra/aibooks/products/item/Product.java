/*
 * Holds one catalogue product in private fields read through getters. No setter or constructor is
 * declared, so values stay at their defaults (0, false, null) unless filled from outside this
 * class. The nested objects carry the rest: print specifications, overlays in a list and in a
 * version 2 preview form, prices, shipping and service options, and render options.
 */
package ai.ixritra.aibooks.products.item;

import java.util.List;

/** One product of the catalogue (products.json): a photo book, prints or a calendar, with its sizes, overlays, prices and shipping. */
public class Product {
    /**
     * Print projects store this id as their product id, and ArrangeActivity looks projects up by
     * it together with the book id.
     */
    private int id;
    /**
     * Sent as item_id in the analytics cart events.
     */
    private String sku;
    private String name;
    private String category;
    private String layout;
    private boolean templates;
    private String aspect;
    private int mop;
    private String editMethod;
    private String printType;
    private Specifications specifications;
    private List<Overlay> overlays;
    private OverlaysPreviews overlaysPreviews;
    private Payment payment;
    private ShippingMethods shippingMethods;
    private ServiceOptions serviceOptions;
    private RenderOptions renderOptions;

    public int getId() {
        return id;
    }

    public String getSku() {
        return sku;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getLayout() {
        return layout;
    }

    public boolean isTemplates() {
        return templates;
    }

    public String getAspect() {
        return aspect;
    }

    public int getMop() {
        return mop;
    }

    public String getEditMethod() {
        return editMethod;
    }

    public String getPrintType() {
        return printType;
    }

    public Specifications getSpecifications() {
        return specifications;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public OverlaysPreviews getOverlaysPreviews() {
        return overlaysPreviews;
    }

    public Payment getPayment() {
        return payment;
    }

    public ShippingMethods getShippingMethods() {
        return shippingMethods;
    }

    public ServiceOptions getServiceOptions() {
        return serviceOptions;
    }

    public RenderOptions getRenderOptions() {
        return renderOptions;
    }
}
