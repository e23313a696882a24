/*
 * Read-only record of one pickup branch, with no setters. Each weekday's hours are a separate
 * String that is returned exactly as stored, with no parsing.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

/** A shop branch where orders can be picked up: its id, address and opening hours by weekday. */
public class Store {
    private String storeId;
    private String name;
    private String address1;
    /**
     * Unlike the other fields, this one starts as an empty string rather than null. A store built
     * without a second address line therefore gives "" from getAddress2.
     */
    private String address2 = "";
    private String city;
    private String monday;
    private String tuesday;
    private String wednesday;
    private String thursday;
    private String friday;
    private String saturday;
    private String sunday;

    public String getStoreId() {
        return storeId;
    }

    public String getName() {
        return name;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getMonday() {
        return monday;
    }

    public String getTuesday() {
        return tuesday;
    }

    public String getWednesday() {
        return wednesday;
    }

    public String getThursday() {
        return thursday;
    }

    public String getFriday() {
        return friday;
    }

    public String getSaturday() {
        return saturday;
    }

    public String getSunday() {
        return sunday;
    }
}
