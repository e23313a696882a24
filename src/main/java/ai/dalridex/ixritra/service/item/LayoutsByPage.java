package ai.dalridex.ixritra.service.item;

import ai.dalridex.ixritra.opencart.templates.item.Section;

/** The layout of one of a template's surfaces. */
public class LayoutsByPage {
    private final Section section;

    public LayoutsByPage(Section section) {
        this.section = section;
    }

    public Section getSection() {
        return section;
    }
}
