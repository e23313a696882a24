package ai.ixritra.aibooks.checkout.opencart.item;

/** A delivery duration: its value (e.g. a date) and the adverb that goes before it. */
public class Duration {
    private String value;
    private String adverb;

    public String getValue() {
        return value;
    }

    public String getAdverb() {
        return adverb;
    }
}
