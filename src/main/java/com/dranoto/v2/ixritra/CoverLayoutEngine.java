package com.dranoto.v2.ixritra;

import java.util.LinkedHashMap;
import java.util.Map;

/** The cover layouts a book can take, by type; downloadable (template) layouts are keyed by template id. */
public class CoverLayoutEngine {

    public enum COVER_TYPE {
        COLOR, TEMPLATE, DOWNLOAD, WRAPPED
    }

    /** One cover layout: its name (for a downloaded template, the template id) and whether its files are stale. */
    public static class CoverLayout {
        private final String name;
        private final boolean needToDownload;

        public CoverLayout(String name, boolean needToDownload) {
            this.name = name;
            this.needToDownload = needToDownload;
        }

        public String getName() {
            return name;
        }

        public boolean isNeedToDownload() {
            return needToDownload;
        }
    }

    private static final Map<COVER_TYPE, Map<String, CoverLayout>> coverLists = new LinkedHashMap<>();

    public static Map<String, CoverLayout> getCoverList(COVER_TYPE type) {
        Map<String, CoverLayout> list = coverLists.get(type);
        if (list == null) {
            list = new LinkedHashMap<>();
            coverLists.put(type, list);
        }
        return list;
    }

    /** Adds or replaces a downloadable layout under its name. */
    public static void addLayoutToDownloadsList(CoverLayout layout) {
        getCoverList(COVER_TYPE.DOWNLOAD).put(layout.getName(), layout);
    }
}
