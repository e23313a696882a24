/*
 * A catalogue label: a name, a display order and the ids of its templates. Two labels are equal
 * when their names and template lists are equal, whatever their order. hashCode uses the same two
 * fields.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import java.util.List;
import java.util.Objects;

/** A named group of template ids in the catalogue, shown in the given order. */
public class Label {
    private String name;
    /**
     * Not part of equals or hashCode, so two labels differing only in order compare equal.
     */
    private int order;
    private List<String> templates;

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public List<String> getTemplates() {
        return templates;
    }

    /**
     * Replacing the list changes equals and hashCode, so a label should not be changed while it
     * sits in a hashed collection.
     */
    public void setTemplates(List<String> templates) {
        this.templates = templates;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Label && Objects.equals(name, ((Label) o).name) && Objects.equals(templates, ((Label) o).templates);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, templates);
    }

    @Override
    public String toString() {
        return "Label{name=" + name + ", order=" + order + ", templates=" + templates + "}";
    }
}
