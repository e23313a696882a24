package ai.dalridex.ixritra.opencart.templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.item.Section;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.NetworkUtils;

/** Files of downloaded templates ({@code files/templates/<id>}, {@code files/fonts}) and catalogue helpers. */
public class TemplateUtil {
    public static final String TEMPLATES_FOLDER = "templates";
    private static final String FONTS_FOLDER = "fonts";
    private static final String VERSION_FILE = "version.json";
    private static final String COVERS_FILE = "covers.json";

    /** The covers that ship with the app (assets/covers.json): colour covers and templates, each a named cover section. */
    private static class LocalCovers {
        List<LocalCover> colors;
        List<LocalCover> templates;
    }

    private static class LocalCover extends Section {
        String name;
    }

    /** The fonts of the current book's template ("cover", "pages"), as {@link #setBookFontsMap} loaded them. */
    private static final Map<String, Typeface> bookFontsMap = new HashMap<>();

    /** The local folder of a template, made when missing. */
    public static File getTemplateFolder(Context context, String templateId) {
        File folder = new File(new File(context.getFilesDir(), TEMPLATES_FOLDER), templateId);
        folder.mkdirs();
        return folder;
    }

    /** The local file of a font, named by its PostScript name. */
    public static File getFontsPathFile(Context context, String postScriptName, String extension) {
        File folder = new File(context.getFilesDir(), FONTS_FOLDER);
        folder.mkdirs();
        return new File(folder, postScriptName + "." + extension);
    }

    /** Fetches a URL into a file (blocking); the file appears only when the whole body has arrived. */
    public static void downloadFile(String fromUrl, File toFile) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUrl);
            }
            File part = new File(toFile.getPath() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                in.transferTo(out);
            }
            if (!part.renameTo(toFile)) {
                throw new IOException("cannot write " + toFile);
            }
        } finally {
            connection.disconnect();
        }
    }

    public static void saveVersionJson(Context context, File folder, String version, String revision) {
        JsonObject object = new JsonObject();
        object.addProperty("version", version);
        object.addProperty("revision", revision);
        try {
            Files.write(new File(folder, VERSION_FILE).toPath(), object.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** True when the folder holds no version file, or one with another version or revision. */
    public static boolean isNeedToUpdateTemplate(Context context, File folder, String version, String revision) {
        try {
            JsonObject saved = JsonParser.parseString(new String(Files.readAllBytes(new File(folder, VERSION_FILE).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            return !version.equals(saved.get("version").getAsString()) || !revision.equals(saved.get("revision").getAsString());
        } catch (Exception e) {
            return true;
        }
    }

    /** Lists a catalogue template among the downloadable covers, under its id, marked by whether its files are stale. */
    public static void addTemplateToCoverLayoutEngine(Context context, TemplateData templateData) {
        boolean needToDownload = isNeedToUpdateTemplate(context, getTemplateFolder(context, templateData.getId()), "" + templateData.getVersion(), "" + templateData.getRevision());
        CoverLayoutEngine.addLayoutToDownloadsList(new CoverLayoutEngine.CoverLayout(templateData.getId(), needToDownload));
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtils.isConnected(context);
    }

    /** A copy of the list in ascending catalogue order. */
    public static List<TemplateData> sortTemplateByOrder(Context context, List<TemplateData> templates) {
        List<TemplateData> sorted = new ArrayList<>(templates);
        Collections.sort(sorted, Comparator.comparingInt(TemplateData::getOrder));
        return sorted;
    }

    /** Template ids in the catalogue order of their entries; ids not in the catalogue go last. */
    public static List<String> sortCoverByOrder(Context context, List<String> templateIds) {
        List<String> sorted = new ArrayList<>(templateIds);
        Collections.sort(sorted, Comparator.comparingInt(id -> {
            TemplateData data = TemplateManager.getTemplateDataMap().get(id);
            return data != null ? data.getOrder() : Integer.MAX_VALUE;
        }));
        return sorted;
    }

    /** The cover background colour of a cover layout or downloaded template, white when it names none. */
    public static int getCoverBackgroundColor(Context context, String templateId) {
        Section cover = getCoverSection(context, templateId);
        if (cover != null && cover.getBackgroundColor() != null) {
            return Color.parseColor(cover.getBackgroundColor());
        }
        return Color.WHITE;
    }

    /** The cover section of an app cover layout or of a downloaded template, or null. */
    public static Section getCoverSection(Context context, String templateId) {
        CoverLayoutEngine.CoverLayout layout = CoverLayoutEngine.getCoverLayout(context, templateId);
        if (layout != null && layout.getCover() != null) {
            return layout.getCover();
        }
        GetTemplateResponse template = TemplateManager.getTemplateFromCache(context, templateId);
        return template != null ? template.getCover() : null;
    }

    /** Lists the colour covers and templates that ship with the app for a photo book product. */
    public static void loadCoverTemplates(Context context, Product product) {
        if (product == null || !ProductUtils.isIxriTra(product)) {
            return;
        }
        try (InputStream in = context.getAssets().open(COVERS_FILE)) {
            LocalCovers covers = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), LocalCovers.class);
            for (LocalCover cover : covers.colors) {
                CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.COLOR).put(cover.name, new CoverLayoutEngine.CoverLayout(cover.name, cover));
            }
            for (LocalCover cover : covers.templates) {
                CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.TEMPLATE).put(cover.name, new CoverLayoutEngine.CoverLayout(cover.name, cover));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The text colour of the current book's template pages, black when it names none. */
    public static int getDefaultPageTextColor(Context context) {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        GetTemplateResponse template = ixriTra == null ? null : TemplateManager.getTemplateFromCache(context, ixriTra.getCoverTemplate());
        if (template != null && template.getPages() != null && template.getPages().getFont() != null && template.getPages().getFont().getColor() != null) {
            return Color.parseColor(template.getPages().getFont().getColor());
        }
        return Color.BLACK;
    }

    /** Loads the downloaded cover and page fonts of a template for the book's texts; none for other covers. */
    public static void setBookFontsMap(Context context, String templateId) {
        bookFontsMap.clear();
        GetTemplateResponse template = TemplateManager.getTemplateFromCache(context, templateId);
        if (template == null) {
            return;
        }
        putBookFont(context, "cover", template.getCover());
        putBookFont(context, "pages", template.getPages());
    }

    private static void putBookFont(Context context, String key, Section section) {
        if (section == null || section.getFont() == null || section.getFont().getSource() == null) {
            return;
        }
        String source = section.getFont().getSource();
        File file = getFontsPathFile(context, section.getFont().getPostScriptName(), source.substring(source.lastIndexOf('.') + 1));
        if (file.exists()) {
            bookFontsMap.put(key, Typeface.createFromFile(file));
        }
    }

    /** The template font of the book's "cover" or "pages", or null. */
    public static Typeface getBookFont(String key) {
        return bookFontsMap.get(key);
    }

    /** True when the cover of a downloaded template has no TEXT asset, so no title can be printed on it. */
    public static boolean isNotTextPrintableCover(Context context, String templateId) {
        GetTemplateResponse template = TemplateManager.getTemplateFromCache(context, templateId);
        if (template == null || template.getCover() == null || template.getCover().getAssets() == null) {
            return false;
        }
        for (Asset asset : template.getCover().getAssets()) {
            if ("TEXT".equalsIgnoreCase(asset.getType())) {
                return false;
            }
        }
        return true;
    }
}
