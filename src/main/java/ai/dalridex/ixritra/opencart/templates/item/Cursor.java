package ai.dalridex.ixritra.opencart.templates.item;

/** Paging of listTemplates: whether another page follows and the cursor that asks for it. */
public class Cursor {
    private boolean hasAfter;
    private String after;

    public boolean isHasAfter() {
        return hasAfter;
    }

    public String getAfter() {
        return after;
    }
}
