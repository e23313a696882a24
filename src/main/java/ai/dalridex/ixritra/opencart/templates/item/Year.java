/*
 * A calendar year of a template and the months it shows, each mapped to a surface.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import java.util.List;

public class Year {
    private int year;
    private List<Month> months;

    public int getYear() {
        return year;
    }

    public List<Month> getMonths() {
        return months;
    }
}
