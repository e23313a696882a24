/*
 * Holds a template's id and the folder of its files on the device, both set at construction and
 * never changed.
 */
package ai.dalridex.ixritra.service.item;

import java.io.File;

/** A template whose files are on this device. */
public class Template {
    private final String templateId;
    private final File folder;

    public Template(String templateId, File folder) {
        this.templateId = templateId;
        this.folder = folder;
    }

    public String getTemplateId() {
        return templateId;
    }

    public File getFolder() {
        return folder;
    }
}
