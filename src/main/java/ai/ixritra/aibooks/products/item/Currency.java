package ai.ixritra.aibooks.products.item;

/** The shop currency: ISO 4217 code and symbol. */
public class Currency {
    private String code;
    private String symbol;

    public String getCode() {
        return code;
    }

    public String getSymbol() {
        return symbol;
    }
}
