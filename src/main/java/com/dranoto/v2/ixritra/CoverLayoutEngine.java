package com.dranoto.v2.ixritra;

import android.content.Context;

import ai.ixritra.product.lib.internal.InternalGpsClient;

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

        /** The print server's id of the cover: its name. */
        public String getGpsId() {
            return name;
        }

        /** The cover photo's zone as "left,top,right,bottom"; null: the layouts name none, the photo keeps the theme's zone. */
        public String getCoverPhotoRatio() {
            return null;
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

    /** The layout of that name in any list, or null. */
    public static CoverLayout getCoverLayout(Context context, String name) {
        COVER_TYPE type = getCoverType(name);
        return type == null ? null : getCoverList(type).get(name);
    }

    /** The type of the list holding that name, or null when none does. */
    public static COVER_TYPE getCoverType(String name) {
        for (COVER_TYPE type : COVER_TYPE.values()) {
            if (getCoverList(type).containsKey(name)) {
                return type;
            }
        }
        return null;
    }

    /** Adds or replaces a downloadable layout under its name. */
    public static void addLayoutToDownloadsList(CoverLayout layout) {
        getCoverList(COVER_TYPE.DOWNLOAD).put(layout.getName(), layout);
    }

    /** Whether print targets come from the downloaded templates' JSON: the print cover layout takes the same mode. */
    public static void setLocalTargetFromJSON(Boolean local) {
        InternalGpsClient.INSTANCE.setLocalTargetFromJSON(local);
    }
}
