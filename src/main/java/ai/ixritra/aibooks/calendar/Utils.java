/*
 * Fetches calendar templates from a remote template API through Retrofit, downloads their fonts,
 * images and masks into per-template folders, and answers layout questions about a downloaded
 * template. checkAndDownloadDefaultTemplate pages through the template list and collects entries
 * in the static templates and labels lists, then fetches one template's details;
 * startDownloadTemplate does the same for a single template id. Both put the details into
 * TemplateManager's template map before starting DownloadTemplateTask, which reads them from
 * there, downloads on a pool thread and reports progress, finish or error to IxriTraUiEngine's
 * download adapter. makeNumOfPhotosInSurfaceMap builds the static surface-to-photo-count map that
 * getPhotoIndexForSurface and getSurfaceIndexFromPhotoIndex read, so it must run first for the
 * current calendar. The remaining static methods sort lists in place, read event grid data, crop
 * text, write QR codes and build pressed mask images.
 */
package ai.ixritra.aibooks.calendar;

import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.util.LocaleUtils;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.item.Month;
import ai.dalridex.ixritra.opencart.templates.item.Relative;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.opencart.templates.request.GetTemplateRequest;
import ai.dalridex.ixritra.opencart.templates.request.ListTemplatesRequest;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.opencart.templates.response.ListTemplatesResponse;
import ai.dalridex.ixritra.story.StoryApplication;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All state is static and shared by every caller: the template and label lists that the list
 * requests fill, and the photo count map that makeNumOfPhotosInSurfaceMap rebuilds for one
 * calendar at a time.
 */
public class Utils {
    public static final String TAG = Utils.class.getSimpleName();
    public static final String KEY_SELECTED_YEAR = "selected_year";
    public static final String KEY_SELECTED_MONTH = "selected_month";
    public static final String KEY_SELECTED_DAY = "selected_day";
    /**
     * Index of the resized URL used for every asset. DownloadTemplateTask names downloaded files
     * after this URL, and getPageElementPathForSurface rebuilds the same file name from it, so
     * both must use the same index or the lookup finds no file.
     */
    public static final int TARGET_INDEX_OF_RESIZED = 0;
    static public final float EVENT_TARGET_PADDING = 0.0f;

    /**
     * Every template seen by checkAndDownloadDefaultTemplate, across all list pages and calls.
     * Entries are only added, or the whole list is replaced by its sorted form, so results of
     * earlier calls stay. onPostExecute and the list callbacks register each entry with the
     * template data map and CoverLayoutEngine.
     */
    private static List<TemplateData> templates = new ArrayList<>();
    /**
     * Labels from every list page, each added only when the list does not yet contain an equal
     * label.
     */
    private static List<ai.dalridex.ixritra.opencart.templates.item.Label> labels = new ArrayList<>();

    /**
     * Photo count per surface: key 0 is the cover and the other keys are month surface numbers,
     * each value the number of PHOTO assets on that surface. The two index lookups read keys 0, 1,
     * 2 and so on up to the map size, so they only work when the keys run from 0 without gaps.
     */
    private static LinkedHashMap<Integer, Integer> photosInSurfaceMap = new LinkedHashMap<>();

    public interface CompleteCallBack {
        void onComplete();
    }

    /**
     * The month is 1-based: 1 gives January because Calendar months start at 0. The default
     * Calendar is lenient, so 13 gives January of the following year while the suffix still shows
     * the year passed in.
     */
    public static String getMonthTextByIndex(Context context, int year, int targetIndex, boolean isMainYear) {
        String strMonth = null;
        try {
            Calendar calendar = Calendar.getInstance();
            // The pattern "MMM" gives the abbreviated month name in the device's default locale,
            // so the text changes with the device language.
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");

            Log.i(TAG, "getMonthTextByIndex: year: " + year + ", monthIndex: " + targetIndex + ", isMainYear: " + isMainYear);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, targetIndex - 1);
            // The day is set to 1 so the month does not roll over: on the 31st, setting the month
            // to February would otherwise move the date into March.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            strMonth = monthFormat.format(calendar.getTime());
            // Months outside the main year carry their year, for example "Jan(2025)" in an English
            // locale, so a January of the main year and one of another year read differently.
            if (!isMainYear) {
                strMonth = strMonth + "(" + year + ")";
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
            // Any failure returns the literal "Unknown" rather than null.
            return "Unknown";
        }
        return strMonth;
    }

    /**
     * Returns the live shared list, not a copy, so changes made by the caller change what the
     * download task later registers.
     */
    public static List<TemplateData> getTemplates() {
        return templates;
    }

    /**
     * The same live list that the list requests add to; sortLabel sorts it in place when it is
     * passed in.
     */
    public static List<ai.dalridex.ixritra.opencart.templates.item.Label> getLabels() {
        return labels;
    }

    /**
     * Downloads the fonts, images and masks of one template on a background thread and reports
     * progress through the download adapter. The template is cached when the task completes
     * with every download done.
     */
    public static class DownloadTemplateTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Used on the pool thread for folder paths and on the main thread for caching and
         * registration.
         */
        private Context context;
        /**
         * Looked up once at construction, so the caller must put the response into
         * TemplateManager's template map first, as both callers here do. With no entry it is null:
         * onPreExecute and onPostExecute fail into their catches and doInBackground returns at
         * once, so the adapter is never called.
         */
        private GetTemplateResponse templateResponse;
        // Set when a font, image or mask download fails.
        private boolean isFailed;

        public DownloadTemplateTask(Context context, String templateId) {
            this.context = context;
            this.templateResponse = TemplateManager.getTemplateMap().get(templateId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before any download; the catch keeps an adapter error from
            // stopping the task.
            try {
                if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onStartedDownload(templateResponse.getId());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Works in two passes: the first only counts the downloads that progress is measured
            // against, the second downloads the fonts, then cover assets, then page sources and
            // masks. Each asset has its own try, so one failure marks isFailed and moves on to the
            // next asset instead of ending the task.
            try {
                // Floats keep the fraction of the ratio: 3 of 8 assets gives 0.375, times 100 and
                // cast to int, 37 percent. Integer division would report 0 until the last asset.
                float currentAsset = 0;
                float totalNumOfAssets = 0;

                if (templateResponse == null) {
                    return null;
                }

                // Counts cover assets with a non-empty resized list. Assets that only have an
                // original URL are downloaded below but not counted, so currentAsset can pass
                // totalNumOfAssets, which is why every progress value is capped at 100 with
                // Math.min.
                if (templateResponse.getCover() != null && templateResponse.getCover().getAssets() != null) {
                    for (Asset coverAsset : templateResponse.getCover().getAssets()) {
                        try {
                            // A failing asset is skipped by its own try so the rest are still
                            // counted.
                            if (coverAsset.getSource() != null && coverAsset.getSource().getResized() != null && coverAsset.getSource().getResized().size() > 0) {
                                totalNumOfAssets++;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Page assets count once for a resized source and once more for a mask; two assets
                // that have both give a total of 4.
                if (templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                    for (Asset pageAsset : templateResponse.getPages().getAssets()) {
                        try {
                            if (pageAsset.getSource() != null && pageAsset.getSource().getResized() != null && pageAsset.getSource().getResized().size() > 0) {
                                totalNumOfAssets++;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        try {
                            if (pageAsset.getTarget() != null && pageAsset.getTarget().getMask() != null && pageAsset.getTarget().getMask().getSource() != null) {
                                totalNumOfAssets++;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Fonts are fetched before the assets and do not count towards progress. The file
                // is named after the PostScript name and downloaded only when absent, so a font
                // already saved by any template is reused.
                try {
                    if (templateResponse.getCover() != null && templateResponse.getCover().getFont() != null && templateResponse.getCover().getFont().getSource() != null && templateResponse.getCover().getFont().getPostScriptName() != null) {
                        String fromUrl = templateResponse.getCover().getFont().getSource();
                        // The extension is the text after the last dot, "ttf" for a URL ending in
                        // "Font.ttf"; a URL without a dot gives lastIndexOf -1, so the whole URL
                        // becomes the extension.
                        String extension = fromUrl.substring(fromUrl.lastIndexOf(".") + 1);
                        File toFile = TemplateUtil.getFontsPathFile(context, templateResponse.getCover().getFont().getPostScriptName(), extension);
                        Log.i(TAG, "DownloadTemplateTask: doInBackground: COVER FONT fromUrl: " + fromUrl + ", toFile: " + toFile.getAbsolutePath());
                        if (!toFile.exists()) {
                            TemplateUtil.downloadFile(fromUrl, toFile);
                        } else {
                            Log.i(TAG, "DownloadTemplateTask: doInBackground: COVER FONT " + toFile.getAbsolutePath() + " is already exists!");
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    isFailed = true;
                }

                try {
                    if (templateResponse.getPages() != null && templateResponse.getPages().getFont() != null && templateResponse.getPages().getFont().getSource() != null && templateResponse.getPages().getFont().getPostScriptName() != null) {
                        String fromUrl = templateResponse.getPages().getFont().getSource();
                        String extension = fromUrl.substring(fromUrl.lastIndexOf(".") + 1);
                        File toFile = TemplateUtil.getFontsPathFile(context, templateResponse.getPages().getFont().getPostScriptName(), extension);
                        Log.i(TAG, "DownloadTemplateTask: doInBackground: PAGES FONT fromUrl: " + fromUrl + ", toFile: " + toFile.getAbsolutePath());
                        if (!toFile.exists()) {
                            TemplateUtil.downloadFile(fromUrl, toFile);
                        } else {
                            Log.i(TAG, "DownloadTemplateTask: doInBackground: PAGES FONT " + toFile.getAbsolutePath() + " is already exists!");
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    isFailed = true;
                }

                Log.i(TAG, "DownloadTemplateTask: doInBackground: totalNumOfAssets: " + totalNumOfAssets);

                // Cover assets prefer the first resized URL and fall back to the original. Unlike
                // the fonts there is no existence check, so downloadFile is called for every asset
                // on every run.
                if (templateResponse.getCover() != null && templateResponse.getCover().getAssets() != null && templateResponse.getCover().getAssets().size() > 0) {
                    for (Asset coverAsset : templateResponse.getCover().getAssets()) {
                        try {
                            if (coverAsset.getSource() != null) {
                                String fromUrl = null;
                                File toFile = null;
                                if (coverAsset.getSource().getResized() != null && coverAsset.getSource().getResized().size() > 0) {
                                    fromUrl = coverAsset.getSource().getResized().get(TARGET_INDEX_OF_RESIZED);
                                    // The file name is the last path segment of the URL, so two
                                    // assets whose URLs end in the same name write the same file.
                                    toFile = new File(TemplateUtil.getTemplateFolder(this.context, this.templateResponse.getId()), new File(fromUrl).getName());
                                    if (fromUrl != null) {
                                        Log.i(TAG, "DownloadTemplateTask: doInBackground: fromUrl: " + fromUrl + ", toFile: " + toFile.getAbsolutePath());
                                        TemplateUtil.downloadFile(fromUrl, toFile);
                                    } else {
                                        Log.i(TAG, "DownloadTemplateTask: doInBackground: something wrong for fromUrl or toFile!");
                                        continue;
                                    }
                                } else if (coverAsset.getSource().getOriginal() != null) {
                                    fromUrl = coverAsset.getSource().getOriginal();
                                    toFile = new File(TemplateUtil.getTemplateFolder(this.context, this.templateResponse.getId()), new File(fromUrl).getName());
                                    if (fromUrl != null) {
                                        Log.i(TAG, "DownloadTemplateTask: doInBackground: fromUrl: " + fromUrl + ", toFile: " + toFile.getAbsolutePath());
                                        TemplateUtil.downloadFile(fromUrl, toFile);
                                    } else {
                                        Log.i(TAG, "DownloadTemplateTask: doInBackground: something wrong for fromUrl or toFile!");
                                        continue;
                                    }
                                } else {
                                    // A source with neither URL is skipped without counting
                                    // progress or marking a failure.
                                    continue;
                                }

                                try {
                                    if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                        // currentAsset advances only while an adapter is set,
                                        // since it only feeds the reported value. With a total of
                                        // 0, 1/0 gives Infinity, the int cast gives
                                        // Integer.MAX_VALUE and Math.min reports 100.
                                        currentAsset++;
                                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, ((int) (currentAsset / totalNumOfAssets * 100))));
                                        Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: currentAsset: " + currentAsset + ", totalNumOfAssets: " + totalNumOfAssets + ", progress: " + Math.min(100, ((int) (currentAsset / totalNumOfAssets * 100))));
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        catch (Throwable e) {
                            // Marks the whole template as failed, which in onPostExecute keeps it
                            // out of the cache and reports an error instead of finish.
                            e.printStackTrace();
                            isFailed = true;
                        }
                    }
                }

                // Page sources follow the cover rule, except that a null URL does not skip the
                // asset, so its mask below is still handled.
                if (templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null && templateResponse.getPages().getAssets().size() > 0) {
                    for (Asset pageAsset : templateResponse.getPages().getAssets()) {
                        try {
                            if (pageAsset.getSource() != null) {
                                String fromUrl = null;
                                File toFile = null;
                                if (pageAsset.getSource().getResized() != null && pageAsset.getSource().getResized().size() > 0) {
                                    fromUrl = pageAsset.getSource().getResized().get(TARGET_INDEX_OF_RESIZED);
                                    toFile = new File(TemplateUtil.getTemplateFolder(this.context, this.templateResponse.getId()), new File(fromUrl).getName());
                                    if (fromUrl != null) {
                                        Log.i(TAG, "DownloadTemplateTask: doInBackground: fromUrl: " + fromUrl + ", toFile: " + toFile.getAbsolutePath());
                                        TemplateUtil.downloadFile(fromUrl, toFile);
                                    } else {
                                        Log.i(TAG, "DownloadTemplateTask: doInBackground: something wrong for fromUrl or toFile!");
                                    }
                                }
                                else if (pageAsset.getSource().getOriginal() != null) {
                                    fromUrl = pageAsset.getSource().getOriginal();
                                    toFile = new File(TemplateUtil.getTemplateFolder(this.context, this.templateResponse.getId()), new File(fromUrl).getName());
                                    if (fromUrl != null) {
                                        Log.i(TAG, "DownloadTemplateTask: doInBackground: fromUrl: " + fromUrl + ", toFile: " + toFile.getAbsolutePath());
                                        TemplateUtil.downloadFile(fromUrl, toFile);
                                    } else {
                                        Log.i(TAG, "DownloadTemplateTask: doInBackground: something wrong for fromUrl or toFile!");
                                    }
                                }

                                // Only a downloaded source counts towards the progress; the mask is still handled below
                                if (fromUrl != null) {
                                    try {
                                        if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                            currentAsset++;
                                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, ((int) (currentAsset / totalNumOfAssets * 100))));
                                            Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: currentAsset: " + currentAsset + ", totalNumOfAssets: " + totalNumOfAssets + ", progress: " + Math.min(100, ((int) (currentAsset / totalNumOfAssets * 100))));
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                            isFailed = true;
                        }

                        // The mask has its own try, so it is fetched even when the page source
                        // failed.
                        try {
                            if (pageAsset.getTarget() != null && pageAsset.getTarget().getMask() != null && pageAsset.getTarget().getMask().getSource() != null) {
                                String fromUrl = pageAsset.getTarget().getMask().getSource();
                                File toFile = new File(TemplateUtil.getTemplateFolder(this.context, this.templateResponse.getId()), new File(fromUrl).getName());
                                if (fromUrl != null) {
                                    Log.i(TAG, "DownloadTemplateTask: doInBackground: fromUrl: " + fromUrl + ", toFile: " + toFile.getAbsolutePath());
                                    TemplateUtil.downloadFile(fromUrl, toFile);
                                } else {
                                    Log.i(TAG, "DownloadTemplateTask: doInBackground: something wrong for fromUrl or toFile!");
                                    // continue ends this asset's handling; no pressed mask or
                                    // progress is produced for it.
                                    continue;
                                }

                                try {
                                    // Builds the pressed copy of the mask right after its
                                    // download, in a "pressed" subfolder of the template folder.
                                    // Its failures are only printed and do not set isFailed.
                                    Utils.createCropMask(TemplateUtil.getTemplateFolder(this.context, this.templateResponse.getId()), toFile.getName());
                                }
                                catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                try {
                                    if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                        currentAsset++;
                                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, ((int) (currentAsset / totalNumOfAssets * 100))));
                                        Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: currentAsset: " + currentAsset + ", totalNumOfAssets: " + totalNumOfAssets + ", progress: " + Math.min(100, ((int) (currentAsset / totalNumOfAssets * 100))));
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                            isFailed = true;
                        }
                    }
                }

                return null;
            }
            catch (Throwable e) {
                // An error outside the per-asset tries ends all remaining downloads without
                // setting isFailed, so onPostExecute still caches the template and reports finish.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread after the downloads. The template is cached and its version and
         * revision are written first, unless a download failed, so that a failed template stays
         * due for download. Then every listed template, not only this one, is registered with the
         * data map and CoverLayoutEngine. The adapter is told last that this template is finished,
         * or of an error when a download failed.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                if (!isFailed) {
                    TemplateManager.saveTemplateToCache(context, templateResponse);
                    // These strings are what checkAndDownloadDefaultTemplate later hands, together
                    // with the listed values, to isNeedToUpdateTemplate for the same folder.
                    TemplateUtil.saveVersionJson(context, TemplateUtil.getTemplateFolder(context, templateResponse.getId()), "" + templateResponse.getVersion(), "" + templateResponse.getRevision());
                }
                // The static list is empty when no list request has run yet, for instance when
                // only startDownloadTemplate was used, and then nothing is registered here.
                for (TemplateData template : templates) {
                    if (template != null) {
                        Log.i(TAG, "DownloadTemplateTask: onResponse: getTemplateDataMap().put: " + template.getId());
                        TemplateManager.getTemplateDataMap().put(template.getId(), template);
                        TemplateUtil.addTemplateToCoverLayoutEngine(context, template);
                    }
                }
                if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                    if (isFailed) {
                        // The adapter receives the enum constant's ordinal, a position number, not
                        // the constant itself.
                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload(templateResponse.getId(), IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                    } else {
                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onFinishedDownload(templateResponse.getId());
                    }
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            Log.i(TAG, "DownloadTemplateTask: onPostExecute: --");
        }
    }

    /**
     * Requests one template's details and downloads it only when CoverLayoutEngine has no layout
     * for the id or its layout says it needs a download; otherwise the adapter is told at once
     * that it is finished. The cast on the next line is outside any try, so a context that is not
     * an AppCompatActivity with a StoryApplication throws to the caller.
     */
    public static void startDownloadTemplate(Context context, String templateId) {
        Log.i(TAG, "startDownloadTemplate: templateId: " + templateId);
        int productId = ((StoryApplication) ((AppCompatActivity) context).getApplication()).getSelectedProduct().getId();

        GetTemplateRequest request = new GetTemplateRequest();
        request.setKey("YOUR_API_KEY");
        request.setId(productId);
        request.setTemplateId(templateId);
        request.setLanguage(LocaleUtils.getLanguage());
        request.setEnv("prod");
        Log.i(TAG, "startDownloadTemplate: addCover: productId: " + productId + ", templateId: " + templateId);

        try {
            if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                // Reports 10 percent before the network call; the task later replaces it with its
                // own asset-based percentages.
                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateId, 10);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The layout is read once here and captured by the callback, and its isNeedToDownload is
        // asked again when the response arrives.
        CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateId);
        if (coverLayout == null || coverLayout.isNeedToDownload()) {
            OpenCartManagerV2.getInstance().getOpenCartInterface().getTemplate(request).enqueue(new Callback<GetTemplateResponse>() {
                @Override
                public void onResponse(Call<GetTemplateResponse> call, Response<GetTemplateResponse> response) {
                    try {
                        if (response.isSuccessful()) {
                            GetTemplateResponse templateResponse = response.body();
                            // A successful reply with an empty body stores nothing and tells the
                            // adapter nothing.
                            if (templateResponse != null) {
                                // Stored before the task is created, because DownloadTemplateTask
                                // reads its response from this map by id.
                                TemplateManager.getTemplateMap().put(templateResponse.getId(), templateResponse);
                                // When no layout existed for the id, the response is stored but
                                // nothing is downloaded and the adapter is not told, so it stays
                                // at 10 percent.
                                if (coverLayout != null) {
                                    if (!coverLayout.isNeedToDownload()) {
                                        if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onFinishedDownload(coverLayout.getName());
                                        } else {
                                            Log.i(TAG, "startDownloadTemplate: getDownloadTemplateAdapter is null!");
                                        }
                                    } else {
                                        // Without a connection the adapter gets NO_INTERNET
                                        // instead of a task in which every file download would
                                        // fail.
                                        if (!TemplateUtil.isNetworkConnected(context)) {
                                            if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload(coverLayout.getName(), IxriTraUiEngine.DownloadTemplateErrorCode.NO_INTERNET.ordinal());
                                            } else {
                                                Log.i(TAG, "startDownloadTemplate: getDownloadTemplateAdapter is null!");
                                            }
                                        }
                                        else {
                                            // The task looks up the map by the layout's name, so
                                            // the name must equal the response id stored above or
                                            // the task finds no response. THREAD_POOL_EXECUTOR
                                            // lets several template downloads run at once instead
                                            // of one after another on AsyncTask's default serial
                                            // executor.
                                            new DownloadTemplateTask(context, coverLayout.getName()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    }
                                } else {
                                    Log.i(TAG, "startDownloadTemplate: coverLayout is null!");
                                }
                            }
                        } else {
                            Log.i(TAG, "startDownloadTemplate: addCover: onResponse: is not successful!");
                            // An unsuccessful HTTP status reports UNKNOWN under the requested id
                            // rather than the layout's name.
                            if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload(templateId, IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<GetTemplateResponse> call, Throwable t) {
                    // A failed request is reported as an error, NO_INTERNET when there is no
                    // connection, as in onResponse, so the adapter does not wait at 10 percent.
                    Log.i(TAG, "startDownloadTemplate: addCover: onFailure: " + t.getMessage());
                    if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload(templateId, (TemplateUtil.isNetworkConnected(context) ? IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN : IxriTraUiEngine.DownloadTemplateErrorCode.NO_INTERNET).ordinal());
                    }
                }
            });
        } else {
            Log.i(TAG, "startDownloadTemplate: don't need to call get template API");
            if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                // Reached only with a layout that needs no download, so coverLayout is not null
                // here and its name serves as the id.
                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onFinishedDownload(coverLayout.getName());
            }
        }
    }

    /**
     * 检查并下载默认模板
     */
    public static void checkAndDownloadDefaultTemplate(Context context, String cursor, String selectedTemplate) {
        Log.i(TAG, "checkAndDownloadDefaultTemplate: + ");

        // Everything, including the cast to StoryApplication, sits in this try, so a setup failure
        // reaches the adapter as "defaultCover 10". The "defaultCover" strings passed as ids
        // below, numbered 0 to 10, each mark one failure branch.
        try {
            int productId = ((StoryApplication) ((AppCompatActivity) context).getApplication()).getSelectedProduct().getId();

            ListTemplatesRequest listTemplatesRequest = new ListTemplatesRequest();
            listTemplatesRequest.setKey("YOUR_API_KEY");
            listTemplatesRequest.setId(productId);
            // The cursor selects the page: the first call passes whatever the caller starts with,
            // later calls pass the server's after cursor.
            listTemplatesRequest.setCursor(cursor);
            listTemplatesRequest.setLanguage(LocaleUtils.getLanguage());
            listTemplatesRequest.setEnv("prod");

            OpenCartManagerV2.getInstance().getOpenCartInterface().listTemplates(listTemplatesRequest).enqueue(new Callback<ListTemplatesResponse>() {
                @Override
                public void onResponse(Call<ListTemplatesResponse> call, Response<ListTemplatesResponse> response) {
                    try {
                        Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: " + response + ", response.isSuccessful(): " + response.isSuccessful());
                        if (response.isSuccessful()) {
                            ListTemplatesResponse listTemplatesResponse = response.body();

                            if (listTemplatesResponse != null) {
                                Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: listTemplatesResponse.getData(): " + listTemplatesResponse.getData() + ", listTemplatesResponse.getLabels(): " + listTemplatesResponse.getLabels());
                                if (listTemplatesResponse.getData() != null) {
                                    if (listTemplatesResponse.getData().size() > 0) {
                                        for (TemplateData templateData : listTemplatesResponse.getData()) {
                                            // Duplicates are dropped through TemplateData
                                            // equality, so a template repeated across pages or
                                            // calls is kept once only if its equals says so.
                                            if (!Utils.templates.contains(templateData)) {
                                                Utils.templates.add(templateData);
                                            }
                                        }
                                    }
                                }
                                if (listTemplatesResponse.getLabels() != null) {
                                    if (listTemplatesResponse.getLabels().size() > 0) {
                                        for (ai.dalridex.ixritra.opencart.templates.item.Label label : listTemplatesResponse.getLabels()) {
                                            if (!Utils.labels.contains(label)) {
                                                Utils.labels.add(label);
                                            }
                                        }
                                    }
                                }

                                // While the server reports more pages, the method calls itself
                                // with the next cursor from inside the callback, so pages are
                                // fetched one after another and only the last page's response runs
                                // the selection below.
                                if (listTemplatesResponse.getCursor() != null && listTemplatesResponse.getCursor().isHasAfter()) {
                                    checkAndDownloadDefaultTemplate(context, listTemplatesResponse.getCursor().getAfter(), selectedTemplate);
                                }
                                else {
                                    // Runs once per full listing, on the templates collected by
                                    // this and any earlier call; an empty list reports
                                    // "defaultCover 5".
                                    if (templates != null && templates.size() > 0) {
                                        Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: templates.size(): " + templates.size());
                                        // The list is replaced by the sorted result, and its first
                                        // entry is the default when no template is selected or the
                                        // selected id is not found.
                                        templates = TemplateUtil.sortTemplateByOrder(context, templates);
                                        TemplateData selectedTemplateData = templates.get(0);
                                        String selectedTemplateId = templates.get(0).getId();
                                        try {
                                            if (selectedTemplate != null) {
                                                for (TemplateData templateData : templates) {
                                                    // Ids match ignoring case; with no match the first
                                                    // sorted template stays selected, and its version is
                                                    // the one checked next.
                                                    if (templateData.getId() != null && templateData.getId().equalsIgnoreCase(selectedTemplate)) {
                                                        selectedTemplateData = templateData;
                                                        selectedTemplateId = templateData.getId();
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        if (selectedTemplateId != null) {
                                            // With no selected template the details are always
                                            // fetched. With one, they are fetched only when
                                            // isNeedToUpdateTemplate reports that the template
                                            // folder needs an update for the listed version and
                                            // revision; otherwise the templates are registered
                                            // straight away.
                                            if (selectedTemplate == null || (selectedTemplate != null && TemplateUtil.isNeedToUpdateTemplate(context, TemplateUtil.getTemplateFolder(context, selectedTemplateId), "" + selectedTemplateData.getVersion(), "" + selectedTemplateData.getRevision()))) {
                                                GetTemplateRequest getTemplateRequest = new GetTemplateRequest();
                                                getTemplateRequest.setKey("YOUR_API_KEY");
                                                getTemplateRequest.setId(productId);
                                                getTemplateRequest.setTemplateId(selectedTemplateId);
                                                getTemplateRequest.setLanguage(LocaleUtils.getLanguage());
                                                getTemplateRequest.setEnv("prod");
                                                Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates addCover: productId: " + productId + ", templateId: " + selectedTemplateId);

                                                // This request uses the productId read before the
                                                // listing and the same parameters as
                                                // startDownloadTemplate.
                                                OpenCartManagerV2.getInstance().getOpenCartInterface().getTemplate(getTemplateRequest).enqueue(new Callback<GetTemplateResponse>() {
                                                    @Override
                                                    public void onResponse(Call<GetTemplateResponse> call, Response<GetTemplateResponse> response) {
                                                        try {
                                                            if (response.isSuccessful()) {
                                                                GetTemplateResponse templateResponse = response.body();

                                                                if (templateResponse != null) {
                                                                    // Creates files/templates/<id> ahead of the
                                                                    // download; mkdirs returns false when the folder
                                                                    // already exists, which is ignored.
                                                                    File baseFolder = new File(context.getFilesDir(), "templates");
                                                                    File subFolder = new File(baseFolder, templateResponse.getId());
                                                                    subFolder.mkdirs();
                                                                    Log.i(TAG, "checkAndDownloadDefaultTemplate: getTemplate onResponse: templateResponse.getId(): " + templateResponse.getId() + ", subFolder: " + subFolder);
                                                                    // Read before the map is updated, so it reflects
                                                                    // what an earlier completed download cached.
                                                                    GetTemplateResponse oldTemplateResponse = TemplateManager.getTemplateFromCache(context, templateResponse.getId());
                                                                    if (oldTemplateResponse != null) {
                                                                        Log.i(TAG, "checkAndDownloadDefaultTemplate: getTemplate onResponse: templateResponse.getRevision(): " + templateResponse.getRevision() + ", oldTemplateResponse.getRevision(): " + oldTemplateResponse.getRevision());
                                                                    } else {
                                                                        Log.i(TAG, "checkAndDownloadDefaultTemplate: getTemplate onResponse: oldTemplateResponse is null!");
                                                                    }
                                                                    TemplateManager.getTemplateMap().put(templateResponse.getId(), templateResponse);
                                                                    // Equal revisions mean the cached download is
                                                                    // current: the templates are registered and finish
                                                                    // is reported without downloading. A missing cache
                                                                    // or a different revision starts
                                                                    // DownloadTemplateTask, whose onPostExecute
                                                                    // registers them when it is done.
                                                                    if (oldTemplateResponse != null && templateResponse.getRevision() == oldTemplateResponse.getRevision()) {
                                                                        for (TemplateData template : templates) {
                                                                            if (template != null) {
                                                                                Log.i(TAG, "checkAndDownloadDefaultTemplate: getTemplate onResponse: getTemplateDataMap().put: " + template.getId());
                                                                                TemplateManager.getTemplateDataMap().put(template.getId(), template);
                                                                                TemplateUtil.addTemplateToCoverLayoutEngine(context, template);
                                                                            }
                                                                        }
                                                                        if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                                                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onFinishedDownload(templateResponse.getId());
                                                                        }
                                                                    } else {
                                                                        // The response was put into the template map just
                                                                        // above, which the task's constructor needs.
                                                                        new DownloadTemplateTask(context, templateResponse.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                                    }
                                                                } else {
                                                                    Log.i(TAG, "checkAndDownloadDefaultTemplate: getTemplate onResponse: templateResponse is null! ");
                                                                    // With no adapter set, this call throws into the
                                                                    // catch below, whose guarded call then reports
                                                                    // nothing.
                                                                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 0", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                                                }
                                                            } else {
                                                                Log.i(TAG, "checkAndDownloadDefaultTemplate: getTemplate onResponse: is not successful!");
                                                                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 1", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                                            }
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                            if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                                                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 2", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<GetTemplateResponse> call, Throwable t) {
                                                        Log.i(TAG, "checkAndDownloadDefaultTemplate: getTemplate onFailure: " + t.getMessage());
                                                        if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 3", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                                        }
                                                    }
                                                });
                                            } else {
                                                // Nothing to update: every collected template is
                                                // registered and finish is reported for the selected
                                                // id without any further request.
                                                for (TemplateData template : templates) {
                                                    if (template != null) {
                                                        Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: getTemplateDataMap().put: " + template.getId());
                                                        TemplateManager.getTemplateDataMap().put(template.getId(), template);
                                                        TemplateUtil.addTemplateToCoverLayoutEngine(context, template);
                                                    }
                                                }
                                                Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: no need to download: " + selectedTemplateId);
                                                if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onFinishedDownload(selectedTemplateId);
                                                }
                                            }
                                        } else {
                                            Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: templateId is null!");
                                            // selectedTemplateId is null only when the first
                                            // sorted template has a null id and no id matched.
                                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 4", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                        }
                                    } else {
                                        Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: templates is null!");
                                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 5", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                    }
                                }
                            } else {
                                Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: listTemplatesResponse is null!");
                                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 6", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                            }
                        } else {
                            Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: response isSuccessful false!");
                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 7", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                        }
                    } catch (Throwable e) {
                        // Any exception in the list handling, including an adapter call made while
                        // no adapter is set, lands here and is reported as "defaultCover 8" only
                        // when an adapter exists.
                        e.printStackTrace();
                        if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 8", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                        }
                    }
                }

                @Override
                public void onFailure(Call<ListTemplatesResponse> call, Throwable t) {
                    // A failed list request reports UNKNOWN even without a connection, whereas
                    // startDownloadTemplate reports NO_INTERNET in that case.
                    Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onFailure: " + t.getMessage());
                    if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 9", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                    }
                }
            });
        }
        catch (Throwable e) {
            e.printStackTrace();
            if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 10", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
            }
        }
    }

    /**
     * Sorts the given list in place by ascending zIndex and returns the same list.
     * Collections.sort is stable, so assets with equal zIndex keep their order; a pair that
     * throws, such as one with a null asset, compares as equal.
     */
    public static List<Asset> sortAssetsByzIndex(Context context, List<Asset> assets) {
        Log.i(TAG, "sortAssetsByzIndex: ");
        long takenTime = System.currentTimeMillis();
        try {
            Collections.sort(assets, new Comparator<Asset>() {
                @Override
                public int compare(Asset s1, Asset s2) {
                    try {
                        int index1 = s1.getzIndex();
                        int index2 = s2.getzIndex();
                        // Compares instead of subtracting, so widely separated indexes cannot
                        // overflow into the wrong sign.
                        return index1 == index2 ? 0 : (index1 < index2 ? -1 : 1);
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
            takenTime = System.currentTimeMillis() - takenTime;
            Log.i(TAG, "sortAssetsByzIndex: takenTime: " + takenTime + " ms");
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "sortAssetsByzIndex: -");
        return assets;
    }

    /**
     * Encodes codeString as a QR code of exactly width by height pixels and writes it to path as
     * JPEG at quality 90, whatever the file extension. Errors are only printed, so the caller gets
     * no signal of failure.
     */
    public static void createQRCodeFile(Context context, int width, int height, String codeString, String path, int colorBG) {
        long takenTime = System.currentTimeMillis();
        try {
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(codeString, BarcodeFormat.QR_CODE, width, height);
            // RGB_565 has no alpha and 5 or 6 bits per channel, so colorBG loses its alpha and is
            // rounded to the nearest color it can hold.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // Sets each pixel with its own call, so 600 by 600 pixels make 360,000 setPixel calls.
            // Dark modules become opaque black, every other pixel colorBG.
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    bitmap.setPixel(i, j, bitMatrix.get(i, j) ? 0xFF000000 : colorBG);
                }
            }
            File imageFile = new File(path);

            Log.i(TAG, "createQRCodeFile: width: " + width + ", height: " + height + ", content: " + codeString + ", path: " + imageFile.getAbsolutePath() + ", ColorBG: " + colorBG);
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        takenTime = System.currentTimeMillis() - takenTime;
        Log.i(TAG, "createQRCodeFile: taken time: " + takenTime + " ms");
    }

    /**
     * Sorts in place by ascending page id and returns the same list. Every comparison is logged,
     * so long lists produce many log lines.
     */
    public static List<CollectionMediaDescriptorDatabase.Page> sortPageById(List<CollectionMediaDescriptorDatabase.Page> pageList) {
        try {
            Log.i(TAG, "sortPageById: ");
            long takenTime = System.currentTimeMillis();
            try {
                Collections.sort(pageList, new Comparator<CollectionMediaDescriptorDatabase.Page>() {
                    @Override
                    public int compare(CollectionMediaDescriptorDatabase.Page s1, CollectionMediaDescriptorDatabase.Page s2) {
                        try {
                            long index1 = s1.getId();
                            long index2 = s2.getId();
                            Log.i(TAG, "sortPageById: compare: id1: " + index1 + ", id2: " + index2);
                            // Compares the long ids instead of subtracting them, so the result
                            // keeps the right sign for any pair.
                            return index1 == index2 ? 0 : (index1 < index2 ? -1 : 1);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });
                takenTime = System.currentTimeMillis() - takenTime;
                Log.i(TAG, "sortPageById: takenTime: " + takenTime + " ms");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Log.i(TAG, "sortPageById: -");
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        return pageList;
    }

    /**
     * Clears the map first, then fills it from the cached template of the calendar's cover
     * template id. A failure part way, such as missing metadata, leaves only the entries added so
     * far.
     */
    public static void makeNumOfPhotosInSurfaceMap(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        try {
            photosInSurfaceMap.clear();
            GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(context, ixriTra.getCoverTemplate());
            // Cover photos go under key 0, and a template without a cover still gets key 0 with a
            // count of 0, which the index lookups need.
            if (templateResponse.getCover() != null) {
                int numOfPhotos = 0;
                for (Asset pageElement : templateResponse.getCover().getAssets()) {
                    // Only PHOTO assets whose instanceOf is null are counted; the type matches
                    // ignoring case.
                    if (pageElement.getType().equalsIgnoreCase("PHOTO") && pageElement.getInstanceOf() == null) {
                        numOfPhotos++;
                    }
                }
                Log.i(TAG, "makeNumOfPhotosInSurfaceMap: cover 0, numOfPhotos: " + numOfPhotos);
                photosInSurfaceMap.put(0, numOfPhotos);
            }
            else {
                photosInSurfaceMap.put(0, 0);
            }
            // Each month adds its own surface number as a key. A later month with the same surface
            // replaces the earlier count, while LinkedHashMap keeps the key in its first position.
            for (int k = 0; k < templateResponse.getMetadata().getYears().size(); k++) {
                for (Month month : templateResponse.getMetadata().getYears().get(k).getMonths()) {
                    // This month's surface number, the value the asset strategies are matched
                    // against.
                    int targetStrategy = month.getSurface();

                    int numOfPhotos = 0;
                    for (Asset pageElement : templateResponse.getPages().getAssets()) {
                        // This loop only logs each strategy of the asset; the matching happens
                        // below.
                        if (pageElement.getStrategy() != null && pageElement.getStrategy().size() > 0) {
                            for (int strategy : pageElement.getStrategy()) {
                                Log.i(TAG, "makeNumOfPhotosInSurfaceMap: asset.getId(): " + pageElement.getId() + ", targetStrategy: " + targetStrategy + ", strategy: " + strategy);
                            }
                        }

                        boolean isFound = false;
                        int cycle = 0;

                        cycle = pageElement.getCycle() != null ? pageElement.getCycle() : 0;
                        // An asset matches when its strategy list holds the surface directly, or
                        // when it is cyclable and the surface equals one of its strategies plus a
                        // positive multiple of its cycle. With strategy 1 and cycle 3, surface 7
                        // is tried against 4, then 7, and matches; surface 2 is below 4 and does
                        // not.
                        if (pageElement.getStrategy() != null && pageElement.getStrategy().contains(targetStrategy)) {
                            isFound = true;
                            Log.i(TAG, "makeNumOfPhotosInSurfaceMap: asset.getId(): " + pageElement.getId() + ", strategy contains targetStrategy: " + targetStrategy);
                        } else if (pageElement.getCyclable() != null && pageElement.getCyclable() && pageElement.getStrategy() != null && pageElement.getCycle() != null && pageElement.getCycle() > 0) {
                            for (int strategy : pageElement.getStrategy()) {
                                cycle = pageElement.getCycle();
                                while (true) {
                                    // The cycle grows by getCycle until strategy plus cycle
                                    // reaches or passes the target: reaching it exactly sets
                                    // isFound, passing it stops without a match. The condition
                                    // above requires a cycle above 0, so the steps always end.
                                    if (targetStrategy >= strategy + cycle) {
                                        try {
                                            if (targetStrategy == strategy + cycle) {
                                                Log.i(TAG, "makeNumOfPhotosInSurfaceMap: asset.getId(): " + pageElement.getId() + ", cycle contains targetStrategy: " + targetStrategy + ", cycle: " + cycle);
                                                isFound = true;
                                            }
                                            else {
                                                cycle += pageElement.getCycle();
                                                continue;
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                    break;
                                }
                            }
                        }

                        if (isFound && pageElement.getType().equalsIgnoreCase("PHOTO") && pageElement.getInstanceOf() == null) {
                            numOfPhotos++;
                        }
                    }
                    Log.i(TAG, "makeNumOfPhotosInSurfaceMap: month targetStrategy: " + targetStrategy + ", numOfPhotos: " + numOfPhotos);
                    // Keyed by month.getSurface(), not by position, while getYearFromSurfaceIndex
                    // and getMonthFromSurfaceIndex number surfaces by position, so the two agree
                    // only when month surfaces run 1, 2, 3 in listing order.
                    photosInSurfaceMap.put(targetStrategy, numOfPhotos);
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live map; setPhotosInSurfaceMap replaces it outright.
     */
    public static LinkedHashMap<Integer, Integer> getPhotosInSurfaceMap() {
        return photosInSurfaceMap;
    }

    public static void setPhotosInSurfaceMap(LinkedHashMap<Integer, Integer> map) {
        photosInSurfaceMap = map;
    }

    /**
     * Returns the 0-based index, across the whole calendar, of the last photo on surfaceIndex by
     * adding the counts of surfaces 0 to surfaceIndex to -1. With counts {0:1, 1:2, 2:3}, surface
     * 1 gives -1 + 1 + 2 = 2. A surface with no photos returns the previous surface's last index,
     * and an empty map returns -1.
     */
    public static int getPhotoIndexForSurface(Context context, int surfaceIndex) {
        int photoIndex = -1;
        try {
            for (int i = 0; i <= surfaceIndex; i++) {
                // size() > i assumes the keys are 0 to size minus 1: with keys 0, 5 and 6, key 5
                // is never read because the map holds only three entries.
                if (photosInSurfaceMap.size() > i && photosInSurfaceMap.get(i) != null) {

                    photoIndex += photosInSurfaceMap.get(i);
                    Log.i(TAG, "getPhotoIndexForSurface: i: " + i + ", photoIndex: " + photoIndex);
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getPhotoIndexForSurface: return surfaceIndex: " + surfaceIndex + ", photoIndex: " + photoIndex);
        return photoIndex;
    }

    /**
     * Inverse of getPhotoIndexForSurface: adds counts from surface 0 upward and returns the first
     * surface whose running total passes photoIndex. With counts {0:1, 1:2, 2:3}, photo 2 gives
     * surface 1 (total 3) and photo 5 gives surface 2 (total 6); photo 6 lies beyond all photos
     * and returns 0, the same as the cover.
     */
    public static int getSurfaceIndexFromPhotoIndex(Context context, int photoIndex) {
        int surfaceIndex = 0;
        try {
            int numOfPhoto = 0;
            for (int i = 0; i < photosInSurfaceMap.size(); i++) {
                // A missing key yields null, whose unboxing throws, and the catch then returns 0.
                numOfPhoto += photosInSurfaceMap.get(i);
                surfaceIndex = i;
                Log.i(TAG, "getSurfaceIndexFromPhotoIndex: surfaceIndex: " + surfaceIndex + ", numOfPhoto: " + numOfPhoto + ", photoIndex: " + photoIndex);
                if (numOfPhoto > photoIndex) {
                    Log.i(TAG, "getSurfaceIndexFromPhotoIndex: return surfaceIndex: " + surfaceIndex);
                    return surfaceIndex;
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getSurfaceIndexFromPhotoIndex: return 0!");
        return 0;
    }

    /**
     * Finds the local file of the page element image on a surface: surface 0 searches the cover
     * assets, any other the page assets, with the same strategy and cycle match as
     * makeNumOfPhotosInSurfaceMap. The first matching IMAGE asset whose id contains "pageElement"
     * decides the result; when its file is missing, null is returned without trying later assets.
     */
    public static String getPageElementPathForSurface(Context context, int targetStrategy, GetTemplateResponse templateResponse) {
        String pageElementPath = null;
        try {
            if (targetStrategy == 0) {
                for (Asset pageElement : templateResponse.getCover().getAssets()) {
                    // Each asset has its own try, so a malformed asset is skipped and the search
                    // continues.
                    try {
                        if (pageElement.getStrategy() != null && pageElement.getStrategy().size() > 0) {
                            for (int strategy : pageElement.getStrategy()) {
                                Log.i(TAG, "getPageElementPathForSurface: COVER asset.getId(): " + pageElement.getId() + ", targetStrategy: " + targetStrategy + ", strategy: " + strategy);
                            }
                        }

                        boolean isFound = false;
                        int cycle = 0;

                        cycle = pageElement.getCycle() != null ? pageElement.getCycle() : 0;
                        if (pageElement.getStrategy() != null && pageElement.getStrategy().contains(targetStrategy)) {
                            isFound = true;
                            Log.i(TAG, "getPageElementPathForSurface: COVER asset.getId(): " + pageElement.getId() + ", strategy contains targetStrategy: " + targetStrategy);
                        } else if (pageElement.getCyclable() != null && pageElement.getCyclable() && pageElement.getStrategy() != null && pageElement.getCycle() != null && pageElement.getCycle() > 0) {
                            for (int strategy : pageElement.getStrategy()) {
                                cycle = pageElement.getCycle();
                                while (true) {
                                    if (targetStrategy >= strategy + cycle) {
                                        try {
                                            if (targetStrategy == strategy + cycle) {
                                                Log.i(TAG, "getPageElementPathForSurface: COVER asset.getId(): " + pageElement.getId() + ", cycle contains targetStrategy: " + targetStrategy + ", cycle: " + cycle);
                                                isFound = true;
                                            }
                                            else {
                                                cycle += pageElement.getCycle();
                                                continue;
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                    break;
                                }
                            }
                        }

                        if (isFound && pageElement.getType().equalsIgnoreCase("IMAGE") && pageElement.getId().contains("pageElement")) {
                            Log.i(TAG, "getPageElementPathForSurface: COVER pageElement asset.getId(): " + pageElement.getId());
                            if (pageElement.getSource() != null && pageElement.getSource().getResized() != null && pageElement.getSource().getResized().size() > 0) {
                                // Rebuilds the file name the download task used, from the first
                                // resized URL or else the original, so the path exists only after
                                // that template's download.
                                File toFile = new File(TemplateUtil.getTemplateFolder(context, templateResponse.getId()), new File(pageElement.getSource().getResized().get(TARGET_INDEX_OF_RESIZED)).getName());
                                if (toFile.exists()) {
                                    pageElementPath = toFile.getAbsolutePath();
                                }
                            }
                            else if (pageElement.getSource() != null && pageElement.getSource().getOriginal() != null) {
                                File toFile = new File(TemplateUtil.getTemplateFolder(context, templateResponse.getId()), new File(pageElement.getSource().getOriginal()).getName());
                                if (toFile.exists()) {
                                    pageElementPath = toFile.getAbsolutePath();
                                }
                            }
                            Log.i(TAG, "getPageElementPathForSurface: COVER pageElementPath: " + pageElementPath);
                            break;
                        }
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                for (Asset pageElement : templateResponse.getPages().getAssets()) {
                    try {
                        if (pageElement.getStrategy() != null && pageElement.getStrategy().size() > 0) {
                            for (int strategy : pageElement.getStrategy()) {
                                Log.i(TAG, "getPageElementPathForSurface: MONTH asset.getId(): " + pageElement.getId() + ", targetStrategy: " + targetStrategy + ", strategy: " + strategy);
                            }
                        }

                        boolean isFound = false;
                        int cycle = 0;

                        cycle = pageElement.getCycle() != null ? pageElement.getCycle() : 0;
                        if (pageElement.getStrategy() != null && pageElement.getStrategy().contains(targetStrategy)) {
                            isFound = true;
                            Log.i(TAG, "getPageElementPathForSurface: MONTH asset.getId(): " + pageElement.getId() + ", strategy contains targetStrategy: " + targetStrategy);
                        } else if (pageElement.getCyclable() != null && pageElement.getCyclable() && pageElement.getStrategy() != null && pageElement.getCycle() != null && pageElement.getCycle() > 0) {
                            for (int strategy : pageElement.getStrategy()) {
                                cycle = pageElement.getCycle();
                                while (true) {
                                    if (targetStrategy >= strategy + cycle) {
                                        try {
                                            if (targetStrategy == strategy + cycle) {
                                                Log.i(TAG, "getPageElementPathForSurface: MONTH asset.getId(): " + pageElement.getId() + ", cycle contains targetStrategy: " + targetStrategy + ", cycle: " + cycle);
                                                isFound = true;
                                            }
                                            else {
                                                cycle += pageElement.getCycle();
                                                continue;
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                    break;
                                }
                            }
                        }

                        if (isFound && pageElement.getType().equalsIgnoreCase("IMAGE") && pageElement.getId().contains("pageElement")) {
                            Log.i(TAG, "getPageElementPathForSurface: MONTH pageElement asset.getId(): " + pageElement.getId());
                            if (pageElement.getSource() != null && pageElement.getSource().getResized() != null && pageElement.getSource().getResized().size() > 0) {
                                File toFile = new File(TemplateUtil.getTemplateFolder(context, templateResponse.getId()), new File(pageElement.getSource().getResized().get(TARGET_INDEX_OF_RESIZED)).getName());
                                if (toFile.exists()) {
                                    pageElementPath = toFile.getAbsolutePath();
                                }
                            }
                            else if (pageElement.getSource() != null && pageElement.getSource().getOriginal() != null) {
                                File toFile = new File(TemplateUtil.getTemplateFolder(context, templateResponse.getId()), new File(pageElement.getSource().getOriginal()).getName());
                                if (toFile.exists()) {
                                    pageElementPath = toFile.getAbsolutePath();
                                }
                            }
                            Log.i(TAG, "getPageElementPathForSurface: MONTH pageElementPath: " + pageElementPath);
                            break;
                        }
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        return pageElementPath;
    }

    /**
     * Surfaces are counted by position: the first month of the first year is 1 and the count
     * continues across years. With twelve months listed for the first year, surface 13 returns the
     * second year. Surface 0, the cover, and any number past the last month return the main year.
     */
    public static int getYearFromSurfaceIndex(Context context, int surfaceIndex, GetTemplateResponse templateResponse) {
        try {
            int targetStrategy = 0;
            for (int i = 0; i < templateResponse.getMetadata().getYears().size(); i++) {
                for (Month month : templateResponse.getMetadata().getYears().get(i).getMonths()) {
                    targetStrategy++;
                    if (targetStrategy == surfaceIndex) {
                        return Integer.valueOf(templateResponse.getMetadata().getYears().get(i).getYear());
                    }
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        // This fallback is outside the try, so a template without metadata throws to the caller
        // here instead of returning.
        return Integer.valueOf(templateResponse.getMetadata().getMainYear());
    }

    /**
     * Uses the same numbering as getYearFromSurfaceIndex. When no month matches, the surface index
     * itself is returned.
     */
    public static int getMonthFromSurfaceIndex(Context context, int surfaceIndex, GetTemplateResponse templateResponse) {
        try {
            // With twelve months listed for the first year, surface 13 returns getMonth of the
            // first month listed for the second year.
            int targetStrategy = 0;
            for (int i = 0; i < templateResponse.getMetadata().getYears().size(); i++) {
                for (Month month : templateResponse.getMetadata().getYears().get(i).getMonths()) {
                    targetStrategy++;
                    if (targetStrategy == surfaceIndex) {
                        return month.getMonth();
                    }
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        return surfaceIndex;
    }

    /**
     * Sorts strings in place by joining their first three "_" fields into one number, so
     * "2024_03_15" compares as 20240315. The fields need fixed widths for this to follow date
     * order: "2024_3_15" becomes 2024315, which sorts after "2024_10_1" at 2024101. Fewer than
     * three fields, or a number too large for an int, throws and compares as equal.
     */
    public static List<String> sortYearMonthList(Context context, List<String> yearMonthList) {
        Log.i(TAG, "sortYearMonthList: ");
        long takenTime = System.currentTimeMillis();
        try {
            Collections.sort(yearMonthList, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    try {
                        String[] yearS1 = s1.split("_");
                        String[] yearS2 = s2.split("_");
                        int intYearMonth1 = Integer.valueOf(yearS1[0] + yearS1[1] + yearS1[2]);
                        int intYearMonth2 = Integer.valueOf(yearS2[0] + yearS2[1] + yearS2[2]);
                        Log.i(TAG, "sortYearMonthList: compare: intYearMonth1: " + intYearMonth1 + ", intYearMonth2: " + intYearMonth2);
                        return intYearMonth1 == intYearMonth2 ? 0 : (intYearMonth1 < intYearMonth2 ? -1 : 1);
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
            takenTime = System.currentTimeMillis() - takenTime;
            Log.i(TAG, "sortYearMonthList: takenTime: " + takenTime + " ms");
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "sortYearMonthList: -");
        return yearMonthList;
    }

    /**
     * Returns the first strategy of the first asset whose id matches ignoring case, or 0 when none
     * does. Elsewhere in this class 0 is the cover's surface, so a caller cannot tell no match
     * from the cover.
     */
    public static int getStrategyFromId(Context context, List<Asset> sortedAssetList, String id) {
        try {
            // The log reads sortedAssetList.size() before the null check, so a null list throws
            // here and the outer catch returns 0.
            Log.i(TAG, "getStrategyFromId: + id: " + id + ", sortedAssetList.size(): " + sortedAssetList.size());
            if (sortedAssetList != null && sortedAssetList.size() > 0 && id != null) {
                for (Asset asset : sortedAssetList) {
                    try {
                        Log.i(TAG, "getStrategyFromId: asset.getId(): " + asset.getId());
                        if (asset.getId() != null && asset.getId().equalsIgnoreCase(id)) {
                            Log.i(TAG, "getStrategyFromId: asset.getId(): " + asset.getId() + ", id: " + id);
                            // An asset with a null or empty strategy list throws here, and the
                            // catch moves on to the remaining assets.
                            return asset.getStrategy().get(0);
                        }
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                        continue;
                    }
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Events are supported when any page asset of type GRID has at least one child asset. The type
     * is matched with case, unlike the PHOTO and IMAGE checks elsewhere, so "grid" does not count.
     */
    public static boolean isSupportEvents(Context context, GetTemplateResponse templateResponse) {
        try {
            if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                for (Asset asset : templateResponse.getPages().getAssets()) {
                    if (asset == null) {
                        continue;
                    }
                    try {
                        if (asset.getType() == null || !asset.getType().equals("GRID")) {
                            continue;
                        }
                        if (asset.getAssets() != null && asset.getAssets().size() > 0)
                        {
                            Log.i(TAG, "isSupportEvents: return true");
                            return true;
                        }
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isSupportEvents: return false");
        return false;
    }

    /**
     * Returns the child count of the first GRID page asset that has children, for example 3 when
     * it holds three child assets; later grids are not counted. 0 means there is no such grid.
     */
    public static int getNumOfEventsPerDate(Context context, GetTemplateResponse templateResponse) {
        try {
            if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                for (Asset asset : templateResponse.getPages().getAssets()) {
                    if (asset == null) {
                        continue;
                    }
                    try {
                        if (asset.getType() == null || !asset.getType().equals("GRID")) {
                            continue;
                        }
                        if (asset.getAssets() != null && asset.getAssets().size() > 0)
                        {
                            Log.i(TAG, "getNumOfEventsPerDate: return " + asset.getAssets().size());
                            return asset.getAssets().size();
                        }
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getNumOfEventsPerDate: return 0!");
        return 0;
    }

    /**
     * itemOrder is a 0-based position across the children of every GRID asset in order. With a
     * grid of 2 children followed by one of 3, itemOrder 3 is the second child of the second grid.
     * A child without a target throws inside its grid's try; the count has then passed itemOrder,
     * so null is returned.
     */
    public static Relative getEventRelativeTarget(Context context, GetTemplateResponse templateResponse, int itemOrder) {
        try {
            Log.i(TAG, "getEventRelativeTarget: + itemOrder: " + itemOrder);
            if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                int realItemOrder = -1;
                for (Asset asset : templateResponse.getPages().getAssets()) {
                    if (asset == null) {
                        continue;
                    }
                    try {
                        if (asset.getType() == null || !asset.getType().equals("GRID")) {
                            continue;
                        }
                        if (asset.getAssets() != null && asset.getAssets().size() > 0)
                        {
                            for (int i = 0; i < asset.getAssets().size(); i++) {
                                realItemOrder++;
                                if (realItemOrder == itemOrder) {
                                    Log.i(TAG, "getEventRelativeTarget: asset.getAssets().get(" + i + ").getTarget().getRelative(): " + asset.getAssets().get(i).getTarget().getRelative());
                                    return asset.getAssets().get(i).getTarget().getRelative();
                                }
                            }
                        }
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getEventRelativeTarget: return null!");
        return null;
    }

    /**
     * Counts children as getEventRelativeTarget does. When the matched child has no source or
     * alignment, break leaves only this grid's loop; the count is then past itemOrder, so later
     * grids never match and null is returned.
     */
    public static String getEventAlignment(Context context, GetTemplateResponse templateResponse, int itemOrder) {
        try {
            Log.i(TAG, "getEventAlignment: + itemOrder: " + itemOrder);
            if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                int realItemOrder = -1;
                for (Asset asset : templateResponse.getPages().getAssets()) {
                    if (asset == null) {
                        continue;
                    }
                    try {
                        if (asset.getType() == null || !asset.getType().equals("GRID")) {
                            continue;
                        }
                        if (asset.getAssets() != null && asset.getAssets().size() > 0)
                        {
                            for (int i = 0; i < asset.getAssets().size(); i++) {
                                realItemOrder++;
                                if (realItemOrder == itemOrder) {
                                    if (asset.getAssets().get(i).getSource() == null || asset.getAssets().get(i).getSource().getAlign() == null) {
                                        break;
                                    }
                                    Log.i(TAG, "getEventAlignment: asset.getAssets().get(" + i + ").getSource().getAlign(): " + asset.getAssets().get(i).getSource().getAlign());
                                    return asset.getAssets().get(i).getSource().getAlign();
                                }
                            }
                        }
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getEventAlignment: return null!");
        return null;
    }

    /**
     * Width over height of the first child of the first GRID asset whose first child has a
     * positive pixel rectangle: left 10, right 210, top 0, bottom 50 gives 200 / 50 = 4.0. A grid
     * whose first child has zero or negative size is passed over for the next grid, and 0.0f means
     * no usable grid.
     */
    public static float eventTextRatio(Context context, GetTemplateResponse templateResponse) {
        try {
            Log.i(TAG, "eventTextRatio: ");
            if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                for (Asset asset : templateResponse.getPages().getAssets()) {
                    if (asset == null) {
                        continue;
                    }
                    try {
                        if (asset.getType() == null || !asset.getType().equals("GRID")) {
                            continue;
                        }

                        if (asset.getAssets() != null && asset.getAssets().size() > 0) {
                            if (asset.getAssets().get(0).getTarget() != null && asset.getAssets().get(0).getTarget().getPx() != null) {
                                float eventWidth = asset.getAssets().get(0).getTarget().getPx().getRight() - asset.getAssets().get(0).getTarget().getPx().getLeft();
                                float eventHeight = asset.getAssets().get(0).getTarget().getPx().getBottom() - asset.getAssets().get(0).getTarget().getPx().getTop();
                                if (eventWidth > 0 && eventHeight > 0) {
                                    Log.i(TAG, "eventTextRatio: eventWidth: " + eventWidth + ", eventHeight: " + eventHeight + ", eventWidth/eventHeight: " + (eventWidth / eventHeight));
                                    return eventWidth / eventHeight;
                                }
                                else {
                                    Log.i(TAG, "eventTextRatio: gridWidth or gridHeight is wrong!");
                                }
                            }
                        }
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getGridWidth: return null!");
        return 0.0f;
    }

    /**
     * Sorts the list passed in, not the static labels field it shadows, in place by ascending
     * order; pass getLabels() to sort the shared list. Lists with 0 or 1 entries are left alone,
     * and a null label compares as equal to anything.
     */
    public static void sortLabel(Context context, List<ai.dalridex.ixritra.opencart.templates.item.Label> labels) {
        Log.i(TAG, "sortLabel: +");
        if (labels != null) {
            try {
                if (labels.size() > 1) {
                    Collections.sort(labels, new Comparator<ai.dalridex.ixritra.opencart.templates.item.Label>() {
                        @Override
                        public int compare(ai.dalridex.ixritra.opencart.templates.item.Label s1, ai.dalridex.ixritra.opencart.templates.item.Label s2) {
                            try {
                                if (s1 != null && s2 != null) {
                                    int result1 = s1.getOrder();
                                    int result2 = s2.getOrder();
                                    Log.i(TAG, "sortLabel: compare: label1: " + s1.toString() + ", label2: " + s2.toString());
                                    return result1 == result2 ? 0 : (result1 < result2 ? -1 : 1);
                                }
                            }
                            catch (Throwable e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }
                    });
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "sortLabel: -");
    }

    /**
     * Cuts the text so it fits the field's measured width less a 10 percent margin, then limits
     * further input to the new length; a width of 500 pixels gives a limit of 450. The text is
     * measured with a Paint given the field's text size and typeface.
     */
    public static void checkTextLengthAndCrop(Context context, AppCompatEditText editText) {
        try {
            String text = editText.getText().toString();
            Paint p = new Paint();
            p.setTextSize(editText.getTextSize());
            p.setTypeface(editText.getTypeface());
            Log.i(TAG, "checkTextLengthAndCrop: density: " + context.getResources().getDisplayMetrics().density + ", widthPixels: " + context.getResources().getDisplayMetrics().widthPixels + ", editText.getMeasuredWidth(): " + editText.getMeasuredWidth() + ", editText.getTextSize(): " + editText.getTextSize() );
            Rect textBounds = new Rect();
            // getMeasuredWidth is 0 before layout, which makes the limit 0, so this must run after
            // the field has been measured.
            int gapWidth = (int)(editText.getMeasuredWidth() * 0.1f);
            p.getTextBounds(text, 0, text.length(), textBounds);
            Log.i(TAG, "checkTextLengthAndCrop: textBounds.width(): " + textBounds.width() + ", (editText.getMeasuredWidth() - " + gapWidth + "): " + (editText.getMeasuredWidth() - gapWidth));
            if (textBounds.width() > (editText.getMeasuredWidth() - gapWidth)) {
                // Prefixes grow from the empty string, and the first one wider than the limit is
                // kept, which is one character past the longest prefix that fits. The loop stops
                // before the full text, so when only the complete string is too wide nothing
                // changes.
                for (int i = 0; i < text.length(); i++) {
                    String newText = text.substring(0, i);
                    p.getTextBounds(newText, 0, newText.length(), textBounds);
                    if (textBounds.width() > (editText.getMeasuredWidth() - gapWidth)) {
                        Log.i(TAG, "checkTextLengthAndCrop: newText.length(): " + newText.length());
                        // setFilters replaces any filters already set on the field with this
                        // single length limit.
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(newText.length())});
                        editText.setText(newText);
                        editText.setSelection(newText.length());
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a darkened copy of the mask to the "pressed" subfolder under the same name, only
     * once: an existing pressed file is kept. Where the mask is opaque the copy is clear, and
     * where the mask is transparent it is black at half opacity.
     */
    public static void createCropMask(File file, String fileName) {
        try {
            Log.i(TAG, "createCropMask: folder: " + file + ", fileName: " + fileName);
            File filePath = new File(file, fileName);
            if (filePath.exists()) {
                Log.i(TAG, "createCropMask: -- original file.path = " + filePath.getAbsolutePath());
                File pressedFolder = new File(file, "pressed");
                pressedFolder.mkdirs();
                File pressedFilePath = new File(pressedFolder, filePath.getName());
                if (!pressedFilePath.exists()) {
                    // decodeFile returns null for an unreadable image, so the next line throws and
                    // the outer catch ends without a pressed file.
                    Bitmap bmOri = BitmapFactory.decodeFile(filePath.getAbsolutePath());
                    Bitmap bmOverlay = Bitmap.createBitmap(bmOri.getWidth(), bmOri.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    // Alpha 128 of 255 makes the layer about half opaque.
                    paint.setAlpha(128);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(bmOverlay);
                    canvas.drawRect(0, 0, bmOverlay.getWidth(), bmOverlay.getHeight(), paint);
                    // DST_OUT keeps the layer only where the mask is transparent, as layer alpha
                    // times one minus mask alpha: mask alpha 255 gives 0, alpha 0 leaves 128, and
                    // alpha 128 gives about 64.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    canvas.drawBitmap(bmOri, 0, 0, paint);
                    try {
                        FileOutputStream out = new FileOutputStream(pressedFilePath);
                        // PNG keeps the alpha channel the overlay relies on; for PNG the quality
                        // value is ignored.
                        bmOverlay.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                    } catch (Exception e) {
                        Log.i(TAG, "createCropMask: -- error");
                    }
                }
                Log.i(TAG, "createCropMask: -- pressed file.path = " + pressedFilePath.getAbsolutePath());
                Log.i(TAG, "createCropMask: -- pressed file.length = " + pressedFilePath.length());
                Log.i(TAG, "createCropMask: -- pressed file.exists = " + pressedFilePath.exists());
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
