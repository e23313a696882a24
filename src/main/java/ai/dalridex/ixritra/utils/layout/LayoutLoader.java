package ai.dalridex.ixritra.utils.layout;

import com.dranoto.v2.ixritra.CoverLayoutEngine;

import ai.dalridex.ixritra.service.item.LayoutsByPage;

/** Makes cover layouts from template layouts. */
public class LayoutLoader {

    /** The cover layout of a template's surface layout (its pictures are looked up in the template's folder), or null. */
    public static CoverLayoutEngine.CoverLayout createLayout(String templateId, LayoutsByPage layoutsByPage, String folderPath) {
        return layoutsByPage == null ? null : new CoverLayoutEngine.CoverLayout(templateId, layoutsByPage.getSection());
    }
}
