package com.dranoto.v3.ixritra.style;

import android.content.Context;
import android.graphics.Typeface;

import com.google.gson.Gson;

import java.util.Objects;

/** A title font; a book keeps it as JSON ({@link #toJson()}). */
public class Font {
    private static final Gson GSON = new Gson();

    protected String type;
    protected String path;

    /** A font file in the app's assets; an empty path is the system default font. */
    public static class AssetFont extends Font {
        public AssetFont(String path) {
            this.type = "asset";
            this.path = path;
        }
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    public static Font fromJson(String json) {
        return GSON.fromJson(json, Font.class);
    }

    public Typeface getTypeface(Context context) {
        if (path == null || path.isEmpty()) {
            return Typeface.DEFAULT;
        }
        return Typeface.createFromAsset(context.getAssets(), path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Font && Objects.equals(type, ((Font) o).type) && Objects.equals(path, ((Font) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, path);
    }
}
