package ai.ixritra.aibooks.products.item;

/** A pick-up-in-store price tier for quantities from lowerLimit up to upperLimit (null: no upper limit). */
public class Pis {
    private String name;
    private double price;
    private int lowerLimit;
    private Integer upperLimit;

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public int getLowerLimit() {
        return lowerLimit;
    }

    public Integer getUpperLimit() {
        return upperLimit;
    }
}
