package com.dranoto.v3.gps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.gps.model.Element;
import com.dranoto.v3.gps.model.Product;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.model.Source;
import com.dranoto.v3.gps.model.Surface;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import ai.ixritra.product.lib.internal.InternalTextRender;

/** Builds what the print (GPS) server is sent about a book: its cover surface, and the device and app it was made on. */
public class GpsClient {

    protected GpsClient() {
    }

    /** The cover spread without a theme: the book's first cover photo over the front cover, on white. */
    public Surface createCoverSurface(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, Product product, boolean localTest) {
        Surface surface = new Surface();
        surface.surfaceIndex = "1";
        surface.type = Surface.Type.COVER;
        surface.backgroundColor = intToColor(Color.WHITE);
        Source source = getSource(context, CollectionMediaDescriptorDatabase.Pages.queryCoverPage(context, ixriTra.getIxriTraId(), 0));
        if (source != null) {
            Element element = new Element();
            element.type = Element.Type.IMAGE;
            element.target = new Rect(0.5, 0, 1, 1);
            element.source = source;
            surface.elements.add(element);
        }
        return surface;
    }

    /** The book's title ("title", "spine") or subtitle ("sub.title") rendered to a PNG, or null when it has none. */
    protected Source getCoverSource(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String key) {
        String text = "sub.title".equals(key) ? ixriTra.getSubtitle() : ixriTra.getTitle();
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            File file = new File(context.getCacheDir(), "gps/" + ixriTra.getIxriTraId() + "_" + key + ".png");
            return new Source.FileSource(InternalTextRender.render(context, ixriTra.getCoverTemplate(), text, file).getPath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The page's photo as an upload, or null when there is no page or photo. */
    protected Source getSource(Context context, CollectionMediaDescriptorDatabase.Page page) {
        return page == null || page.getFilePath() == null ? null : new Source.FileSource(page.getFilePath());
    }

    /** "#RRGGBB" of an ARGB colour. */
    public static String intToColor(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    /** The app and device a book is made on, sent with a new book. */
    public static Map<String, String> getMetaInfo(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        Map<String, String> meta = new LinkedHashMap<>();
        meta.put("platform", "android");
        meta.put("osVersion", Build.VERSION.RELEASE);
        meta.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        meta.put("appId", context.getPackageName());
        meta.put("appVersion", info.versionName);
        return meta;
    }
}
