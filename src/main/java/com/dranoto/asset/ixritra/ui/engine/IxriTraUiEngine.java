/*
 * Holds the UI state of the book being edited in one process-wide instance, together with the
 * listeners that screens register. setCurrentCollection makes a collection current and finds or
 * creates its book for the selected product. The update methods then change that book or its cover
 * pages and store each change at once; the cover photo updates also mark the book SAVED. A page
 * background resolves from the page, to the book, to AUTO, and becomes a colour taken from the
 * book's cover template. Static helpers work out the crop and the matrix that fit a turned,
 * mirrored cover photo into a target.
 */
package com.dranoto.asset.ixritra.ui.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.screen.CoverLayoutSetting;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.ixritra.style.Font;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;

/**
 * The UI state of the book being edited: the current collection and photo book (IxriTra), the selected cover
 * photo, the screen's view ids and the listeners the screens register. Every update is written through to
 * {@link CollectionMediaDescriptorDatabase}.
 */
public class IxriTraUiEngine {
    /**
     * Log tag for the permission check and the SAVED status changes.
     */
    private static final String TAG = IxriTraUiEngine.class.getSimpleName();

    /** Told when a template download starts, progresses (percent, from the download thread), ends or fails. */
    public interface DownloadTemplateAdapter {
        void onStartedDownload(String templateId);

        void onProgressDownload(String templateId, int progress);

        void onFinishedDownload(String templateId);

        void onErrorDownload(String templateId, int errorCode);
    }

    /** Passed to {@link DownloadTemplateAdapter#onErrorDownload} as its ordinal. */
    public enum DownloadTemplateErrorCode {
        /**
         * NO_INTERNET is ordinal 0 and UNKNOWN is 1, so reordering these constants changes the
         * codes that listeners receive.
         */
        NO_INTERNET, UNKNOWN
    }

    /** Opens the photo picker and reads its result. */
    public interface Adapter {
        String[] getPathList(Intent data);

        void startPickerBySingle(Activity context, int requestCode, int min, int max, String filePath);
    }

    /** Told about taps on the cover photos and about the collection analysis. */
    public interface CoverPhotoEditAdapter {
        void onClickPhoto();

        void onClickDipWarning();

        /**
         * Receives a whole percent from 0 to 100, with the analysis progress truncated;
         * CollectionAnalysis posts it on the main thread after each photo.
         */
        void onAnalysisUpdate(int currentProgress);

        /**
         * Posted on the main thread once the collection is COMPLETED and the selected count has
         * been stored on the matching book.
         */
        void onAnalysisComplete();
    }

    public interface OnActivityResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /** Told about taps in the collection list. */
    public interface ListClickAdapter {
        void onClickDelete(View itemView, int position);

        void onCheckedChanged(int position, String collectionId);
    }

    /** The ids of the cover screen's views and how the cover is drawn there. */
    public static class ResourceStore {
        /**
         * Each id stays 0 until its setter runs.
         */
        private int idProgressBarJobCoverScreen;
        private int idTextProgress;
        private int idImageIxriTraCover;
        private int idRecycleViewColorTemplateList;
        private int idButtonEditTitle;
        private int idButtonOpenGallery;
        private int idLayoutNoticeDialog;
        private int idTextNoticeDialogCancel;
        private int idTextNoticeDialogSelectPhotos;
        /**
         * The is-getters unbox these flags, so they need non-null values; each flag starts false.
         */
        private Boolean gridCoverTemplateList = false;
        private Boolean drawCoverIcon = false;
        private Boolean hideDefaultCover = false;
        private Boolean hidePhotoSelection = false;

        /**
         * Each setter returns this store, so a screen can chain all its ids and flags in one
         * expression.
         */
        public ResourceStore setIdProgressBarJobCoverScreen(int id) {
            idProgressBarJobCoverScreen = id;
            return this;
        }

        public ResourceStore setIdTextProgress(int id) {
            idTextProgress = id;
            return this;
        }

        public ResourceStore setIdImageIxriTraCover(int id) {
            idImageIxriTraCover = id;
            return this;
        }

        public ResourceStore setIdRecycleViewColorTemplateList(int id) {
            idRecycleViewColorTemplateList = id;
            return this;
        }

        public ResourceStore setGridCoverTemplateList(Boolean grid) {
            gridCoverTemplateList = grid;
            return this;
        }

        public ResourceStore setDrawCoverIcon(Boolean draw) {
            drawCoverIcon = draw;
            return this;
        }

        public ResourceStore setHideDefaultCover(Boolean hide) {
            hideDefaultCover = hide;
            return this;
        }

        public ResourceStore setHidePhotoSelection(Boolean hide) {
            hidePhotoSelection = hide;
            return this;
        }

        public ResourceStore setIdButtonEditTitle(int id) {
            idButtonEditTitle = id;
            return this;
        }

        public ResourceStore setIdButtonOpenGallery(int id) {
            idButtonOpenGallery = id;
            return this;
        }

        public ResourceStore setIdLayoutNoticeDialog(int id) {
            idLayoutNoticeDialog = id;
            return this;
        }

        public ResourceStore setIdTextNoticeDialogCancel(int id) {
            idTextNoticeDialogCancel = id;
            return this;
        }

        public ResourceStore setIdTextNoticeDialogSelectPhotos(int id) {
            idTextNoticeDialogSelectPhotos = id;
            return this;
        }


        public int getIdImageIxriTraCover() {
            return idImageIxriTraCover;
        }

        public int getIdRecycleViewColorTemplateList() {
            return idRecycleViewColorTemplateList;
        }

        public int getIdButtonEditTitle() {
            return idButtonEditTitle;
        }

        public int getIdButtonOpenGallery() {
            return idButtonOpenGallery;
        }



        public boolean isGridCoverTemplateList() {
            return gridCoverTemplateList;
        }

        public boolean isDrawCoverIcon() {
            return drawCoverIcon;
        }

    }

    /**
     * Created eagerly with the class, so every caller of getInstance shares this one engine and
     * its state for the life of the process.
     */
    private static final IxriTraUiEngine instance = new IxriTraUiEngine();

    private DownloadTemplateAdapter downloadTemplateAdapter;
    private Adapter adapter;
    private CoverPhotoEditAdapter coverPhotoEditAdapter;
    private OnActivityResultCallback onActivityResultCallback;
    private ListClickAdapter listClickAdapter;
    private final ResourceStore resourceStore = new ResourceStore();
    /**
     * Collection ids in the order they were checked; each id appears once as long as entries go
     * through addCheckedCollectionIdList.
     */
    private final List<String> checkedCollectionIdList = new ArrayList<>();
    private boolean groupCollectionsMode;
    /**
     * Null until setCurrentCollection runs; a reload may replace it with a fresh object for the
     * same id.
     */
    private CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra;
    /**
     * The current collection's book for the selected product, or null when none exists and none
     * was made.
     */
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    /**
     * Stays -1 until a screen sets an index; it is stored as given, with no check against the
     * cover pages.
     */
    private int selectedCoverPhotoIndex = -1;
    private boolean updateCurrentIxriTraOnly;
    private CoverLayoutSetting.LayoutType layoutType;
    private int templateSelectionColor = Color.BLUE;

    public static IxriTraUiEngine getInstance() {
        return instance;
    }

    public DownloadTemplateAdapter getDownloadTemplateAdapter() {
        return downloadTemplateAdapter;
    }

    public void setDownloadTemplateAdapter(DownloadTemplateAdapter downloadTemplateAdapter) {
        this.downloadTemplateAdapter = downloadTemplateAdapter;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public CoverPhotoEditAdapter getCoverPhotoEditAdapter() {
        return coverPhotoEditAdapter;
    }

    public void setCoverPhotoEditAdapter(CoverPhotoEditAdapter coverPhotoEditAdapter) {
        this.coverPhotoEditAdapter = coverPhotoEditAdapter;
    }

    public OnActivityResultCallback getOnActivityResultCallback() {
        return onActivityResultCallback;
    }

    public void setOnActivityResultCallback(OnActivityResultCallback onActivityResultCallback) {
        this.onActivityResultCallback = onActivityResultCallback;
    }

    public ListClickAdapter getListClickAdapter() {
        return listClickAdapter;
    }

    public void setListClickAdapter(ListClickAdapter listClickAdapter) {
        this.listClickAdapter = listClickAdapter;
    }

    public ResourceStore getResourceStore() {
        return resourceStore;
    }

    public int getTemplateSelectionColor() {
        return templateSelectionColor;
    }

    public void setTemplateSelectionColor(int templateSelectionColor) {
        this.templateSelectionColor = templateSelectionColor;
    }

    public void setLayoutType(CoverLayoutSetting.LayoutType layoutType) {
        this.layoutType = layoutType;
    }

    /** Whether {@link #validateAllCollectionAndIxriTra} reloads only the book, not its collection. */
    public void setUpdateCurrentIxriTraOnly(boolean updateCurrentIxriTraOnly) {
        this.updateCurrentIxriTraOnly = updateCurrentIxriTraOnly;
    }

    // ---------------------------------------------------------------- collection list

    /** In group mode the list's rows show check boxes, and the checked collections are picked for grouping. */
    public boolean isGroupCollectionsMode() {
        return groupCollectionsMode;
    }

    /** Leaving group mode drops the checked collections. */
    public void setGroupCollectionsMode(boolean groupCollectionsMode) {
        this.groupCollectionsMode = groupCollectionsMode;
        // Clearing here means the next group session starts with nothing checked.
        if (!groupCollectionsMode) {
            checkedCollectionIdList.clear();
        }
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter the engine's state directly.
     */
    public List<String> getCheckedCollectionIdList() {
        return checkedCollectionIdList;
    }

    public void addCheckedCollectionIdList(String collectionId) {
        // The contains check keeps each id once, and it scans the whole list each time.
        if (!checkedCollectionIdList.contains(collectionId)) {
            checkedCollectionIdList.add(collectionId);
        }
    }

    public void removeCheckedCollectionIdList(String collectionId) {
        // Removes the first equal id; an id that is not in the list is ignored.
        checkedCollectionIdList.remove(collectionId);
    }

    // ---------------------------------------------------------------- current book

    public CollectionMediaDescriptorDatabase.IxriTra getIxriTra() {
        return ixriTra;
    }

    /**
     * Replaces the current book without touching the collection or the database.
     */
    public void setIxriTra(CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        this.ixriTra = ixriTra;
    }

    public CollectionMediaDescriptorDatabase.CollectionWithIxriTra getCollectionWithIxriTra() {
        return collectionWithIxriTra;
    }

    /**
     * Makes the collection current, with its book for the selected product. With makeIfMissing, a collection
     * that has no such book gets a new one (stored), with the collection's cover photo on the front cover.
     */
    public void setCurrentCollection(Context context, CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection, boolean makeIfMissing) {
        // The collection becomes current before the lookup, so it stays current even when no book
        // is found and none is made.
        this.collectionWithIxriTra = collection;
        // Requires the application context to be a StoryApplication with a product selected,
        // because the book is looked up by that product's id.
        Product product = ((StoryApplication) context.getApplicationContext()).getSelectedProduct();
        CollectionMediaDescriptorDatabase.IxriTra book = collection.getSavedIxriTra(product.getId());
        // Without makeIfMissing, a missing book leaves ixriTra null below.
        if (book == null && makeIfMissing) {
            book = new CollectionMediaDescriptorDatabase.IxriTra();
            book.setSourceCollectionId(collection.getCollectionId());
            book.setProductId(String.valueOf(product.getId()));
            // A null collection title falls back to the localized default book title, and a null
            // subtitle becomes empty.
            book.setTitle(collection.getTitle() != null ? collection.getTitle() : context.getString(R.string.txt_my_book));
            book.setSubtitle(collection.getSubtitle() != null ? collection.getSubtitle() : "");
            book.setFont(new Font.AssetFont("").toJson());
            book.setUserEditStatus(CollectionMediaDescriptorDatabase.UserEditStatus.NONE);
            // One page more than the product's minimum, widened to long before the addition: a
            // minimum of 20 gives 21 pages.
            book.setNumberOfPages((long) product.getSpecifications().getMin().getPages() + 1);
            book.setSelectedPhotoCount(collection.getSelectedPhotoCount());
            CollectionMediaDescriptorDatabase.IxriTraParameters parameters = new CollectionMediaDescriptorDatabase.IxriTraParameters();
            parameters.setCoverAspectRatio(ProductUtils.getCoverAspectRatioForSelectedProduct(context));
            parameters.setPageAspectRatio(ProductUtils.getCoverAspectRatioForSelectedProduct(context));
            book.setIxriTraParameters(parameters);
            // The first key the cover list yields becomes the default template, in that map's
            // iteration order. With no templates, the book gets no template here.
            Map<String, CoverLayoutEngine.CoverLayout> templates = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.TEMPLATE);
            if (!templates.isEmpty()) {
                book.setCoverTemplate(templates.keySet().iterator().next());
            }
            // The book is stored before its cover page is built, and the page below takes the
            // book's id from getIxriTraId after this insert.
            CollectionMediaDescriptorDatabase.PhotoBooks.insertOrUpdate(context, book);
            // The collection's chosen cover photo wins, else its first photo; an empty collection
            // with no cover photo gets no cover page.
            String photo = collection.getCoverPhoto();
            if (photo == null && !collection.getMediaList().isEmpty()) {
                photo = collection.getMediaList().get(0).getFilePath();
            }
            if (photo != null) {
                // Index 0 is the front cover.
                CollectionMediaDescriptorDatabase.Page cover = newCoverPage(book, 0);
                cover.setFilePath(photo);
                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, cover);
            }
            // The new book is also appended to the collection's in-memory list, so that object
            // lists it without a reload.
            collection.getIxriTraList().add(book);
        }
        // This is the found book, the new one, or null.
        this.ixriTra = book;
    }

    /** Reloads the current book (and, unless only the book is updated, its collection) from the database. */
    public void validateAllCollectionAndIxriTra(Context context) {
        // A book that was never stored has no id and is kept as it is; if the stored row is
        // missing, the in-memory book is also kept.
        if (ixriTra != null && ixriTra.getIxriTraId() != null) {
            CollectionMediaDescriptorDatabase.IxriTra stored = CollectionMediaDescriptorDatabase.PhotoBooks.query(context, ixriTra.getIxriTraId());
            if (stored != null) {
                ixriTra = stored;
            }
        }
        if (!updateCurrentIxriTraOnly && collectionWithIxriTra != null) {
            // A collection that is gone from the database leaves the old object current.
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra stored = CollectionMediaDescriptorDatabase.Collections.query(context, collectionWithIxriTra.getCollectionId(), true);
            if (stored != null) {
                collectionWithIxriTra = stored;
            }
        }
    }

    /** Without the permissions, closes every screen of the task and starts the launch screen again. */
    public void checkPermissionAndCloseAllActivity(Activity activity, String launchActivityClassName, String[] permissions) {
        // Stops at the first missing permission; when every permission is granted, nothing
        // happens.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "checkPermissionAndCloseAllActivity: missing " + permission);
                Intent intent = new Intent().setClassName(activity, launchActivityClassName);
                // NEW_TASK together with CLEAR_TASK starts the launch screen in a fresh task and
                // drops every screen of the old one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                // finishAffinity closes this activity and those below it in the task that share
                // its affinity.
                activity.finishAffinity();
                return;
            }
        }
    }

    /**
     * Does nothing, silently, when no book is current.
     */
    private void saveIxriTra(Context context) {
        if (ixriTra != null) {
            CollectionMediaDescriptorDatabase.PhotoBooks.insertOrUpdate(context, ixriTra);
        }
    }

    /**
     * The reason only goes into the log; with no current book, nothing is logged, changed or
     * stored.
     */
    public void updateUserEditStatusToSaved(Context context, String reason) {
        if (ixriTra != null) {
            Log.i(TAG, "updateUserEditStatusToSaved: " + reason);
            ixriTra.setUserEditStatus(CollectionMediaDescriptorDatabase.UserEditStatus.SAVED);
            saveIxriTra(context);
        }
    }

    /**
     * Dereferences the current book, so one must be set; unlike the cover photo updates, it leaves
     * the edit status unchanged.
     */
    public void updateCoverTemplate(Context context, String coverTemplate) {
        ixriTra.setCoverTemplate(coverTemplate);
        saveIxriTra(context);
    }

    /**
     * Stores the given book, which need not be the current one; the font is kept as its JSON form.
     */
    public void updateFont(Context context, CollectionMediaDescriptorDatabase.IxriTra book, Font font) {
        book.setFont(font.toJson());
        CollectionMediaDescriptorDatabase.PhotoBooks.insertOrUpdate(context, book);
    }

    /**
     * Applies to the current book, which must be set.
     */
    public void updateFont(Context context, Font font) {
        updateFont(context, ixriTra, font);
    }

    /** Updates the book's title and subtitle. */
    public void updateTitle(Context context, String title, String subtitle) {
        // Dereferences the current book, so one must be set; title and subtitle are stored in the
        // same write.
        ixriTra.setTitle(title);
        ixriTra.setSubtitle(subtitle);
        saveIxriTra(context);
    }

    // ---------------------------------------------------------------- cover photos

    public int getSelectedCoverPhotoIndex() {
        return selectedCoverPhotoIndex;
    }

    public void setSelectedCoverPhotoIndex(int selectedCoverPhotoIndex) {
        this.selectedCoverPhotoIndex = selectedCoverPhotoIndex;
    }

    /**
     * Builds an enabled COVER page for the book and index but does not store it; callers insert
     * it.
     */
    private static CollectionMediaDescriptorDatabase.Page newCoverPage(CollectionMediaDescriptorDatabase.IxriTra book, int index) {
        CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
        // Takes the book's id as it stands now, so the book must already be stored for the page to
        // link to it.
        page.setIxriTraId(book.getIxriTraId());
        page.setPageType(CollectionMediaDescriptorDatabase.PageType.COVER);
        page.setPageIndex((long) index);
        page.setEnable(true);
        return page;
    }

    /** The photo element of the current book's front (0) or back (1) cover, or null. */
    public CollectionMediaDescriptorDatabase.Page getCoverPage(Context context, int index) {
        // Null both when no book is current and when the query finds no page.
        return ixriTra == null ? null : CollectionMediaDescriptorDatabase.Pages.queryCoverPage(context, ixriTra.getIxriTraId(), index);
    }

    /** Puts a photo on a cover (0 front, 1 back), uncropped and unturned. */
    public void updateCoverPhoto(Context context, String filePath, int index) {
        CollectionMediaDescriptorDatabase.Page page = getCoverPage(context, index);
        // A cover with no page yet gets a new one, so the first photo on a cover also works.
        if (page == null) {
            page = newCoverPage(ixriTra, index);
        }
        page.setFilePath(filePath);
        // Clearing crop, rotation and flip keeps an earlier photo's edits off the new one; the
        // filter is left as it was.
        page.setPreferRect(null);
        page.setRotate(null);
        page.setFlip(null);
        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page);
        // Marks the book SAVED only after the page is stored.
        updateUserEditStatusToSaved(context, "cover photo");
    }

    /** Stores the flip ("true"/"false"), rotation, filter and crop of a cover photo. */
    public void updateCoverPageElement(Context context, boolean flip, float rotate, String filter, CollectionMediaDescriptorDatabase.Page.Rect preferRect, int index) {
        CollectionMediaDescriptorDatabase.Page page = getCoverPage(context, index);
        // Edits only an existing cover page; when there is none, nothing is stored or marked.
        if (page == null) {
            return;
        }
        // Flip and rotation are stored as strings, for example "true" and "90.0" for a quarter
        // turn.
        page.setFlip(String.valueOf(flip));
        page.setRotate(String.valueOf(rotate));
        page.setFilter(filter);
        page.setPreferRect(preferRect);
        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page);
        updateUserEditStatusToSaved(context, "cover photo edit");
    }

    // ---------------------------------------------------------------- page backgrounds

    /** A page's background: the option stored on one of its elements, else the book's, else AUTO. */
    private CollectionMediaDescriptorDatabase.ColorOption getPageBackground(Context context, int pageIndex) {
        // No current book gives AUTO without any query.
        if (ixriTra == null) {
            return CollectionMediaDescriptorDatabase.ColorOption.AUTO;
        }
        // Queries the elements of this one page; the first element with a background set wins, in
        // the order the query returns them.
        for (CollectionMediaDescriptorDatabase.Page page : CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId(), new int[]{pageIndex})) {
            if (page.getPageBackground() != null) {
                return page.getPageBackground();
            }
        }
        // A null book-wide option also resolves to AUTO.
        return ixriTra.getBookAllPageBackground() != null ? ixriTra.getBookAllPageBackground() : CollectionMediaDescriptorDatabase.ColorOption.AUTO;
    }

    /** The page's background is plain white (AUTO). The last argument is kept for the callers' form. */
    public boolean isAutoPageBackground(Context context, int pageIndex, boolean isCover) {
        return getPageBackground(context, pageIndex) == CollectionMediaDescriptorDatabase.ColorOption.AUTO;
    }

    /** The page's background is the template's colour (COLOR). */
    public boolean isColorPageBackground(Context context, int pageIndex, boolean isCover) {
        return getPageBackground(context, pageIndex) == CollectionMediaDescriptorDatabase.ColorOption.COLOR;
    }

    /** White for an AUTO page, else the background colour of the book's template. */
    public int getBackgroundColor(Context context, int pageIndex, boolean isCover) {
        // Every option other than AUTO, COLOR included, takes the cover background colour of the
        // book's template.
        if (ixriTra == null || getPageBackground(context, pageIndex) == CollectionMediaDescriptorDatabase.ColorOption.AUTO) {
            return Color.WHITE;
        }
        return TemplateUtil.getCoverBackgroundColor(context, ixriTra.getCoverTemplate());
    }

    /** Paints the page's background into the builder, then runs the callback (may be null). */
    public void setPageBackground(Context context, int pageIndex, PageViewBuilder pageViewBuilder, boolean isCover, Runnable callback) {
        // The colour is worked out synchronously, so the callback runs after the builder already
        // has it.
        pageViewBuilder.setBackgroundColor(getBackgroundColor(context, pageIndex, isCover));
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Gives every page of the book the named background ("auto", "color" or "theme") and its captions the text
     * colour; with overridePages, backgrounds set on single pages are dropped too.
     */
    public void updateAllGraphicPageBackground(Context context, boolean overridePages, int textColor, String background) {
        if (ixriTra == null) {
            return;
        }
        // Upper-casing with Locale.US maps "color" to COLOR whatever the device locale; a name
        // that matches no constant makes valueOf throw IllegalArgumentException before anything is
        // stored.
        ixriTra.setBookAllPageBackground(CollectionMediaDescriptorDatabase.ColorOption.valueOf(background.toUpperCase(Locale.US)));
        // The book-wide option is stored before the pages are rewritten with the text colour.
        saveIxriTra(context);
        CollectionMediaDescriptorDatabase.Pages.updateBookPages(context, ixriTra.getIxriTraId(), textColor, overridePages);
    }

    // ---------------------------------------------------------------- photo geometry

    /** Whether the rotation (degrees, to the nearest quarter) turns the photo on its side. */
    public static boolean isQuarterTurn(float rotation) {
        // Divides by 90, rounds to the nearest quarter and treats odd counts as side turns. 90
        // gives 1, so true; 180 gives 2, so false; -90 gives -1, and -1 % 2 is -1, which is not 0,
        // so true; 44 rounds to 0, so false.
        return Math.round(rotation / 90f) % 2 != 0;
    }

    /**
     * The crop (fractions of the bitmap) narrowed around its centre so that, once turned by the rotation, it has
     * the target aspect ratio (width / height); kept inside the bitmap.
     */
    public static RectF prepareSourceRect(RectF sourceBounds, int bitmapWidth, int bitmapHeight, float rotation, float targetAspectRatio) {
        // Converts the fractional crop to pixels: a left of 0.1 on a 1000-wide bitmap becomes 100.
        RectF rect = new RectF(sourceBounds.left * bitmapWidth, sourceBounds.top * bitmapHeight, sourceBounds.right * bitmapWidth, sourceBounds.bottom * bitmapHeight);
        // After a side turn, the crop's height shows as the width, so the crop needs the inverse
        // ratio: a 1.5 target turned 90 degrees needs a 0.667 crop.
        float aspect = isQuarterTurn(rotation) ? 1f / targetAspectRatio : targetAspectRatio;
        // Caps the crop at the bitmap's size.
        float width = Math.min(rect.width(), bitmapWidth);
        float height = Math.min(rect.height(), bitmapHeight);
        // When the crop is too wide for the ratio, its height is kept and its width cut; otherwise
        // the width is kept and the height cut. For an 800x400 crop with aspect 1, 2 > 1, so the
        // width becomes 400 and the crop is 400x400.
        if (width / height > aspect) {
            width = height * aspect;
        } else {
            height = width / aspect;
        }
        // Centres the new size on the old crop's centre, then clamps it inside the bitmap. A
        // centre of 900 with width 400 on a 1000-wide bitmap gives min(700, 600) = 600 for the
        // left edge.
        float left = Math.max(0, Math.min(rect.centerX() - width / 2, bitmapWidth - width));
        float top = Math.max(0, Math.min(rect.centerY() - height / 2, bitmapHeight - height));
        // Returns the crop as fractions of the bitmap again.
        return new RectF(left / bitmapWidth, top / bitmapHeight, (left + width) / bitmapWidth, (top + height) / bitmapHeight);
    }

    /** Maps the crop (fractions of the bitmap), turned and then mirrored, onto a target of the given size. */
    public static Matrix prepareMatrix(RectF sourceRect, int bitmapWidth, int bitmapHeight, float rotation, boolean flip, int targetWidth, int targetHeight) {
        float cropWidth = sourceRect.width() * bitmapWidth;
        float cropHeight = sourceRect.height() * bitmapHeight;
        // After a side turn, the crop's height spans the target's width, so the scale is computed
        // from it.
        float shownWidth = isQuarterTurn(rotation) ? cropHeight : cropWidth;
        Matrix matrix = new Matrix();
        // The post-calls apply in this order: move the crop centre to the origin, rotate about it,
        // mirror horizontally after the turn, scale, then move to the target centre.
        matrix.postTranslate(-sourceRect.centerX() * bitmapWidth, -sourceRect.centerY() * bitmapHeight);
        matrix.postRotate(rotation);
        if (flip) {
            matrix.postScale(-1, 1);
        }
        // One uniform scale fits the shown width to the target width, so the height fits only when
        // the crop already has the target's ratio, as prepareSourceRect makes it. A 400 px crop on
        // an 800 px target gives a scale of 2.
        float scale = targetWidth / shownWidth;
        matrix.postScale(scale, scale);
        // Puts the crop's centre at the target's centre.
        matrix.postTranslate(targetWidth / 2f, targetHeight / 2f);
        return matrix;
    }
}
