/*
 * One price of a product's payment; the value is a boxed Double, so it may be null.
 */
package ai.ixritra.aibooks.products.item;

public class Price {
    private Double price;

    public Double getPrice() {
        return price;
    }
}
