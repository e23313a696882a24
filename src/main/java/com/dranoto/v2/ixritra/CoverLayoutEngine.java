package com.dranoto.v2.ixritra;

import android.content.Context;
import android.graphics.RectF;

import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;

import ai.ixritra.product.lib.internal.InternalGpsClient;

import java.util.LinkedHashMap;
import java.util.Map;

import ai.dalridex.ixritra.opencart.templates.item.Section;

/**
 * The cover layouts a book can take, by type: colour covers and the app's own templates (each with its cover
 * section: background colour and photo and text slots) and downloadable templates keyed by template id.
 */
public class CoverLayoutEngine {

    public enum COVER_TYPE {
        COLOR, TEMPLATE, DOWNLOAD, WRAPPED
    }

    /** One cover layout: its name (for a downloaded template, the template id) and whether its files are stale. */
    public static class CoverLayout {
        private final String name;
        private boolean needToDownload;
        private int downloadProgress;
        private Section cover;

        public CoverLayout(String name, boolean needToDownload) {
            this.name = name;
            this.needToDownload = needToDownload;
        }

        /** A layout that ships with the app, drawn from its cover section. */
        public CoverLayout(String name, Section cover) {
            this(name, false);
            this.cover = cover;
        }

        public String getName() {
            return name;
        }

        /** The print server's id of the cover: its name. */
        public String getGpsId() {
            return name;
        }

        /** The cover photo's zone as "left,top,right,bottom": the photo slot of an app layout; null for others, whose photo keeps the theme's zone. */
        public String getCoverPhotoRatio() {
            if (cover == null) {
                return null;
            }
            RectF slot = CoverControlBuilder.getPhotoRect(cover);
            return slot.left + "," + slot.top + "," + slot.right + "," + slot.bottom;
        }

        public boolean isNeedToDownload() {
            return needToDownload;
        }

        public void setNeedToDownload(boolean needToDownload) {
            this.needToDownload = needToDownload;
        }

        public int getDownloadProgress() {
            return downloadProgress;
        }

        public void setDownloadProgress(int downloadProgress) {
            this.downloadProgress = downloadProgress;
        }

        /** The cover section of a layout that ships with the app, else null. */
        public Section getCover() {
            return cover;
        }
    }

    private static final Map<COVER_TYPE, Map<String, CoverLayout>> coverLists = new LinkedHashMap<>();
    private static COVER_TYPE coverType = COVER_TYPE.TEMPLATE;

    public static Map<String, CoverLayout> getCoverList(COVER_TYPE type) {
        Map<String, CoverLayout> list = coverLists.get(type);
        if (list == null) {
            list = new LinkedHashMap<>();
            coverLists.put(type, list);
        }
        return list;
    }

    /** The list of the current type ({@link #setCoverType}). */
    public static Map<String, CoverLayout> getCoverList() {
        return getCoverList(coverType);
    }

    public static void setCoverType(COVER_TYPE type) {
        coverType = type;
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
