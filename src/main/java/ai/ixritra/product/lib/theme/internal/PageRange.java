package ai.ixritra.product.lib.theme.internal;

/** Page indexes from start to end, both included. */
public class PageRange {
    public final int start;
    public final int end;

    public PageRange(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
