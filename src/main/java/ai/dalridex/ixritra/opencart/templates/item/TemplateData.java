/*
 * A catalogue entry. Its version and revision decide whether the local copy of the template is
 * stale, and its order sorts covers.
 */
package ai.dalridex.ixritra.opencart.templates.item;

/** One entry of the template catalogue (listTemplates). Two entries are the same template when their ids are equal. */
public class TemplateData {
    private String id;
    private String name;
    /**
     * TemplateUtil turns version and revision into strings ("" + value) and compares them with
     * version.json, so a version of 3 is stored and compared as "3".
     */
    private int version;
    private long revision;
    /**
     * Sorted ascending, so an order of 1 comes before 2.
     */
    private int order;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public long getRevision() {
        return revision;
    }

    public int getOrder() {
        return order;
    }

    /**
     * An entry with a null id equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof TemplateData && id != null && id.equals(((TemplateData) o).id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, consistent with equals.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "TemplateData{id=" + id + ", version=" + version + ", revision=" + revision + ", order=" + order + "}";
    }
}
