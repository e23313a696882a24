package ai.ixritra.aibooks.checkout.opencart.item;

/** A deliver-to-home shipping option of a cart row: its type and cost. */
public class Dth {
    private String type;
    private Double value;

    public String getType() {
        return type;
    }

    public Double getValue() {
        return value;
    }
}
