/*
 * One page of the catalogue: template entries, the labels that group their ids, and the paging
 * cursor.
 */
package ai.dalridex.ixritra.opencart.templates.response;

import java.util.List;

import ai.dalridex.ixritra.opencart.templates.item.Cursor;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;

/** One page of the template catalogue. */
public class ListTemplatesResponse {
    private List<TemplateData> data;
    private List<Label> labels;
    /**
     * When hasAfter is true, its after value goes into ListTemplatesRequest.setCursor to fetch the
     * next page.
     */
    private Cursor cursor;

    public List<TemplateData> getData() {
        return data;
    }

    public List<Label> getLabels() {
        return labels;
    }

    public Cursor getCursor() {
        return cursor;
    }
}
