package ai.dalridex.ixritra.opencart.templates.item;

import java.util.List;

/** The calendar years of a template, each with its months, and the main year. */
public class Metadata {
    private int mainYear;
    private List<Year> years;

    public int getMainYear() {
        return mainYear;
    }

    public List<Year> getYears() {
        return years;
    }
}
