/*
 * Holds a delivery address as a set of values fixed at construction and read through getters only.
 * DeliveryFragment builds one with id 0 from the form, and the shop's save-address answer returns
 * it with its stored id.
 */
package ai.ixritra.aibooks.checkout.item;

/** A delivery address of the user on the shop. */
public class Address {
    /**
     * 0 for an address the shop has not yet saved.
     */
    private int id;
    private String name;
    private String line1;
    private String city = "";
    private String country;
    private String postcode;

    public Address(int id, String name, String line1, String city, String country, String postcode) {
        this.id = id;
        this.name = name;
        this.line1 = line1;
        this.city = city;
        this.country = country;
        this.postcode = postcode;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLine1() {
        return line1;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getPostcode() {
        return postcode;
    }
}
