/*
 * The full template as getTemplate returns it. TemplateManager also writes this same object to
 * template.json with Gson and reads it back, so the field names double as the cache file format.
 * Renaming a field would make existing cached files load with that field null or 0.
 */
package ai.dalridex.ixritra.opencart.templates.response;

import ai.dalridex.ixritra.opencart.templates.item.Metadata;
import ai.dalridex.ixritra.opencart.templates.item.Section;

/** One template: its cover and pages with their assets, and the calendar metadata. */
public class GetTemplateResponse {
    private String id;
    /**
     * Version and revision are the values TemplateUtil records in version.json to spot stale
     * downloads.
     */
    private int version;
    private long revision;
    private Section cover;
    private Section pages;
    private Metadata metadata;

    public String getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public long getRevision() {
        return revision;
    }

    public Section getCover() {
        return cover;
    }

    public Section getPages() {
        return pages;
    }

    public Metadata getMetadata() {
        return metadata;
    }
}
