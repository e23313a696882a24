package ai.ixritra.aibooks.checkout.item;

/** A delivery option of the cart: its name (the shop's type), price and description. */
public class ShippingMethod {
    private String name;
    private float price;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
