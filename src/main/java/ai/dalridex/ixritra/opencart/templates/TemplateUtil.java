package ai.dalridex.ixritra.opencart.templates;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;

/** Files of downloaded templates ({@code files/templates/<id>}, {@code files/fonts}) and catalogue helpers. */
public class TemplateUtil {
    public static final String TEMPLATES_FOLDER = "templates";
    private static final String FONTS_FOLDER = "fonts";
    private static final String VERSION_FILE = "version.json";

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
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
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

    /** The cover background colour of a downloaded template, white when it names none. */
    public static int getCoverBackgroundColor(Context context, String templateId) {
        GetTemplateResponse template = TemplateManager.getTemplateFromCache(context, templateId);
        if (template != null && template.getCover() != null && template.getCover().getBackgroundColor() != null) {
            return Color.parseColor(template.getCover().getBackgroundColor());
        }
        return Color.WHITE;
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
