/*
 * Keeps templates in two process-wide static maps and caches each downloaded template response as
 * JSON in its own folder. Saving goes through TemplateUtil.getTemplateFolder, which creates the
 * folder. Reading builds the same path itself, so a lookup never creates directories. I/O and
 * parse errors are logged and swallowed: a failed save leaves no usable cache file, and a failed
 * read looks the same as a template never downloaded.
 */
package ai.dalridex.ixritra.opencart.templates;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;

/**
 * Templates in memory (the responses being downloaded and the catalogue entries) and on disk: a downloaded
 * template's response is kept as {@code files/templates/<id>/template.json}.
 */
public class TemplateManager {
    private static final String TAG = TemplateManager.class.getSimpleName();
    private static final String CACHE_FILE = "template.json";

    /**
     * Responses keyed by template id.
     */
    private static final Map<String, GetTemplateResponse> templateMap = new HashMap<>();
    /**
     * Catalogue entries keyed by template id. CoverTemplateAdapter reads names from this map and
     * TemplateUtil.sortCoverByOrder reads orders from it.
     */
    private static final Map<String, TemplateData> templateDataMap = new HashMap<>();

    public static Map<String, GetTemplateResponse> getTemplateMap() {
        return templateMap;
    }

    public static Map<String, TemplateData> getTemplateDataMap() {
        return templateDataMap;
    }

    public static void saveTemplateToCache(Context context, GetTemplateResponse templateResponse) {
        // A response with a null id throws inside getTemplateFolder before anything is written.
        File file = new File(TemplateUtil.getTemplateFolder(context, templateResponse.getId()), CACHE_FILE);
        try (Writer writer = new FileWriter(file)) {
            new Gson().toJson(templateResponse, writer);
        } catch (Exception e) {
            Log.e(TAG, "saveTemplateToCache: " + file, e);
        }
    }

    /** The cached response of a template, or null when it was never downloaded. */
    public static GetTemplateResponse getTemplateFromCache(Context context, String templateId) {
        // Guarded here because building the path from a null id would throw.
        if (templateId == null) {
            return null;
        }
        // This is the same path getTemplateFolder gives, built without mkdirs so that a read
        // leaves the disk unchanged.
        File file = new File(new File(new File(context.getFilesDir(), TemplateUtil.TEMPLATES_FOLDER), templateId), CACHE_FILE);
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new FileReader(file)) {
            return new Gson().fromJson(reader, GetTemplateResponse.class);
        } catch (Exception e) {
            Log.e(TAG, "getTemplateFromCache: " + file, e);
            return null;
        }
    }
}
