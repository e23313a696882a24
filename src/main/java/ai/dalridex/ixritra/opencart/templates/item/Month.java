package ai.dalridex.ixritra.opencart.templates.item;

/** A calendar month (1-12) and the surface that shows it. */
public class Month {
    private int surface;
    private int month;

    public int getSurface() {
        return surface;
    }

    public int getMonth() {
        return month;
    }
}
