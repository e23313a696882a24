/*
 * Shows each page of a print product as a RecyclerView row the user can arrange, filled from the
 * user's print items or, for template products, from a cached template. onBindViewHolder only
 * pre-sizes the row and posts a Runnable. That run sizes the edit surface from the product's
 * millimetre ratio, applies backgrounds and overlay bitmaps, turns print items or template assets
 * into Page descriptors, saves most of them through CollectionMediaDescriptorDatabase and hands
 * them to a new PageControllerBuilder. The surface size and page list are adapter fields shared by
 * every row's run, and template image views get elevations from asset zIndex.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Target;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.ViewUtils;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.PageControllerBuilder;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page.Rect;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import uk.co.maxphoto.R;

/**
 * Rows are pages of the selected product, not print items: getItemCount asks ProductUtils, and
 * each row reads printItems starting at its page position times the photos-per-page count. Most of
 * the work for a row happens in a Runnable posted from onBindViewHolder. View.post runs that
 * Runnable on the UI thread, so the posted runs of different rows happen one at a time and share
 * the fields declared below.
 */
public class ArrangeAdapter extends RecyclerView.Adapter<ArrangeAdapter.ViewHolder> {
    private static final String TAG = "ArrangeAdapter";

    /**
     * The adapter's own list. The constructor and updatePrintItems copy the caller's items into
     * it, so later edits to the caller's list show up only after updatePrintItems. getPrintItems
     * hands out this same list, so a caller can change it in place.
     */
    private List<PrintItem> printItems = new ArrayList<>();
    /**
     * One list reused by every row. Each posted run clears it, fills it with that row's pages and
     * passes it to addImages. It therefore holds only the pages of the row that ran last, and code
     * that reads it must not expect the pages of any other row.
     */
    private List<Page> pageList = new ArrayList<>();
    private LayoutInflater mInflater;
    private OnItemClickListener mItemClickListener;
    private Product product;
    private PrintProject project;
    private View.OnClickListener onDipWarningClickListener;
    /**
     * Pixel size of the page surface. Both are zero until the first posted run computes them. From
     * then on every bind reuses them, so all rows share one size. The MOP2 overlay branch
     * overwrites them with a size taken from the overlay target.
     */
    private int surfaceWidth, surfaceHeight;
    /**
     * Taken from IxriTraUiEngine in the constructor and again in updatePrintItems. When it is
     * null, photo pages are still shown but not saved, and the whole template branch is skipped,
     * so template rows get no pages.
     */
    private IxriTra ixriTra;
    /**
     * The screen size passed in, minus the padding computed in the constructor. These are read
     * only while the surface size fields are still zero.
     */
    private float screenWidth, screenHeight;

    // data is passed into the constructor
    public ArrangeAdapter(Context context, Product product, PrintProject project, List<PrintItem> printItems, int screenWidth, int screenHeight) {
        this.mInflater = LayoutInflater.from(context);
        this.product = product;
        this.project = project;
        this.printItems.clear();
        this.printItems.addAll(printItems);
        this.ixriTra = IxriTraUiEngine.getInstance().getIxriTra();

        // Converts 32 dp to pixels for the current display density. At a density of 3.0 this is 96
        // px, so a 1080 × 2000 screen leaves 984 × 1904 for the page surface.
        float screenPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, context.getResources().getDisplayMetrics());
        this.screenWidth = screenWidth - screenPadding;
        this.screenHeight = screenHeight - screenPadding;
        Log.i(TAG, "MonthEditAdapter: screenWidth: "+screenWidth+", screenHeight: "+screenHeight+", screenPadding: "+screenPadding);
    }

    /**
     * Replaces the adapter's items with a copy of the given list and refreshes ixriTra from the
     * engine. Passing false changes the data without a redraw, so rows already bound keep showing
     * the old items until the next notify. The cached surface size is not reset here.
     */
    public void updatePrintItems(List<PrintItem> printItems, boolean isNotifyChange) {
        this.printItems.clear();
        this.printItems.addAll(printItems);
        this.ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        if (isNotifyChange) {
            notifyDataSetChanged();
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public ArrangeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to its parent itself.
        View view = mInflater.inflate(R.layout.item_arrange, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the view in each row
    @Override
    public void onBindViewHolder(final ArrangeAdapter.ViewHolder holder, final int position) {
        Log.i(TAG, "onBindViewHolder: position: "+position);

        // Once a surface size is cached, the row takes that size at once, before the posted work
        // runs. On the first bind both values are zero, so the size is set only later, inside the
        // run.
        try {
            if (this.surfaceWidth > 0 && this.surfaceHeight > 0) {
                holder.frameEditSurface.getLayoutParams().width = this.surfaceWidth;
                holder.frameEditSurface.getLayoutParams().height = this.surfaceHeight;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // init view after layout
        holder.itemView.post(new Runnable() {
            @Override
            public void run() {
                // This runs after the row has been laid out. The position is read here with
                // getAdapterPosition instead of the position argument, so it is the holder's
                // position at run time. Any exception that is not caught by an inner try ends at
                // the catch at the bottom, and the rest of this row's setup is skipped.
                try {
                    // A new view builder wraps frameEditSurface on every bind and starts at this
                    // row's page, so a recycled holder never keeps the previous page's builder.
                    holder.pageViewBuilder = new PageViewBuilder(holder.frameEditSurface);
                    holder.pageViewBuilder.setStartPage(holder.getAdapterPosition());

                    boolean isGraphicBackground = false;

                    float productWidthMM = ProductUtils.getWidthMMForProduct(product);
                    float productHeightMM = ProductUtils.getHeightMMForProduct(product);
                    // Short side divided by long side, so the value is at most 1 whatever the
                    // orientation. For 210 × 297 mm this is 210 / 297 ≈ 0.707, and a square
                    // product gives 1. The aspect string decides below which side this ratio is
                    // applied to.
                    float productRatio = (Math.min(productWidthMM, productHeightMM) * 1.0f) / Math.max(productWidthMM, productHeightMM);

                    // The fit is computed only while no size is cached. The first run that reaches
                    // this point stores the result in the fields, and every later row uses that
                    // stored result.
                    if (surfaceWidth == 0 || surfaceHeight == 0) {
                        // Local copies of the fields, so fitting the page does not shrink the
                        // padded screen size kept on the adapter.
                        float screenWidth = ArrangeAdapter.this.screenWidth;
                        float screenHeight = ArrangeAdapter.this.screenHeight;

                        Log.i(TAG, "onBindViewHolder: holder.getAdapterPosition(): "+holder.getAdapterPosition()+", productWidthMM: "+productWidthMM+", productHeightMM: "+productHeightMM+", screenWidth: "+ArrangeAdapter.this.screenWidth+", screenHeight: "+ArrangeAdapter.this.screenHeight+", productRatio: "+productRatio);

                        // Portrait fits the page inside both bounds. On a 984 × 1904 area the
                        // screen ratio is 0.517, which is below 0.707, so height = 984 / 0.707 ≈
                        // 1392. On a 984 × 1200 area the ratio is 0.82, so width = 1200 × 0.707 ≈
                        // 848. Landscape keeps the full width and sets height to width × ratio,
                        // for example 984 × 0.707 ≈ 695. Any other aspect string makes a square. A
                        // null aspect throws and ends the run.
                        if (product.getAspect().equalsIgnoreCase("portrait")) {
                            // fixed height
                            float screenRatio = screenWidth / screenHeight;
                            try {
                                Log.i(TAG, "onBindViewHolder: run: screenRatio: "+screenRatio+", productRatio: "+productRatio);
                                if (screenRatio < productRatio) {
                                    screenHeight = screenWidth / productRatio;
                                } else {
                                    screenWidth = screenHeight * productRatio;
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                                // Fallback when the ratio step throws: the page keeps the full
                                // height and takes its width from the ratio.
                                screenWidth = screenHeight * productRatio;
                            }

                        } else if (product.getAspect().equalsIgnoreCase("landscape")) {
                            // fixed width
                            screenHeight = screenWidth * productRatio;

                        } else {
                            // fixed width
                            screenHeight = screenWidth;
                        }

                        // Truncated to whole pixels and stored in the fields. Because of this,
                        // later binds skip the fitting step and the early sizing in
                        // onBindViewHolder uses these values.
                        surfaceWidth = (int)screenWidth;
                        surfaceHeight = (int)screenHeight;
                    }

                    // Applied again on every run, so a recycled holder also takes the cached size.
                    holder.frameEditSurface.getLayoutParams().width = surfaceWidth;
                    holder.frameEditSurface.getLayoutParams().height = surfaceHeight;
                    Log.i(TAG, "onBindViewHolder: run: surface width: " + holder.frameEditSurface.getLayoutParams().width + ", height: " + holder.frameEditSurface.getLayoutParams().height);

                    String surfaceBgColorHex = null;
                    try {
                        // Background colour from the product's MPSS settings. Color.parseColor
                        // throws IllegalArgumentException on a string it cannot read. The catch
                        // then leaves whatever background the view already had.
                        surfaceBgColorHex = ProductUtils.getMPSSSurfaceBGColor(product);
                        if (surfaceBgColorHex != null) {
                            holder.frameEditSurface.setBackgroundColor(Color.parseColor(surfaceBgColorHex));
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    try {
                        // Clears the foreground first, so a recycled holder does not keep the
                        // cropped overlay of the page it showed before.
                        holder.frameEditSurface.setForeground(null);

                        // The page counts as a graphic background only when the engine reports
                        // neither an auto background nor a colour background for this position.
                        if (IxriTraUiEngine.getInstance().isAutoPageBackground(mInflater.getContext(), holder.getAdapterPosition(), false)
                                || IxriTraUiEngine.getInstance().isColorPageBackground(mInflater.getContext(), holder.getAdapterPosition(), false)) {
                            isGraphicBackground = false;
                        } else {
                            isGraphicBackground = true;
                        }

                        Log.i(TAG, "onBindViewHolder: finalPosition: "+holder.getAdapterPosition()+", isGraphicBackground: "+isGraphicBackground);

                        if (isGraphicBackground) {
                            // Only the assets of the first overlay are searched. Only the first
                            // asset of type "foregroundEdit" is used: the break after it ends the
                            // search whether or not its file exists or decodes.
                            List<Overlay> overlays = product.getOverlays();
                            if (overlays != null && overlays.size() > 0) {
                                for (Asset asset : overlays.get(0).getAssets()) {
                                    try {
                                        if (asset.getType() != null) {
                                            if (asset.getType().equalsIgnoreCase("foregroundEdit")) {
                                                // The asset source is a path relative to the app's
                                                // internal files directory.
                                                File file = new File(mInflater.getContext().getFilesDir(), asset.getSource());
                                                if (file != null && file.exists()) {
                                                    Target target = new Target();
                                                    target.setX(asset.getTarget().getX());
                                                    target.setY(asset.getTarget().getY());
                                                    target.setWidth(asset.getTarget().getWidth());
                                                    target.setHeight(asset.getTarget().getHeight());

                                                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                                    // Crops the target region out of the decoded bitmap,
                                                    // using the target's x, y, width and height cut to
                                                    // whole pixels. If that region lies outside the
                                                    // bitmap, createBitmap throws. The catch for this
                                                    // asset then skips the break, so a later
                                                    // foregroundEdit asset is tried.
                                                    if (bitmap != null) {
                                                        // crop
                                                        Bitmap cropBitmap = Bitmap.createBitmap(bitmap, (int) target.getX(), (int) target.getY(), (int) target.getWidth(), (int) target.getHeight());

                                                        Log.i(TAG, "onBindViewHolder: run: bitmap size: " + cropBitmap.getWidth() + " x " + cropBitmap.getHeight() + ", pageViewBuilder: "+holder.pageViewBuilder);

                                                        if (cropBitmap != null && holder.pageViewBuilder != null) {
                                                            Log.i(TAG, "onBindViewHolder: run: >> setBackground ");

                                                            BitmapDrawable background = new BitmapDrawable(mInflater.getContext().getResources(), cropBitmap);
                                                            // Set as the surface's foreground, so it is drawn
                                                            // above the page content that the builders add to
                                                            // the surface.
                                                            holder.frameEditSurface.setForeground(background);
                                                        }
                                                    } else {
                                                        Log.i(TAG, "onBindViewHolder: run: bitmap is null!");
                                                    }
                                                }

                                                break;
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    try {
                        // When mop is 2, a preview overlay is drawn on the separate foreground
                        // layer. For any other mop value that layer is hidden. In the MOP2 case
                        // with a missing overlay file, the layer keeps whatever visibility the
                        // holder had before.
                        if (product.getMop() == 2) {
                            // MOP2 - We need to draw overlay
                            OverlaysPreviews overlaysPreview = product.getOverlaysPreviews();
                            if (overlaysPreview != null && overlaysPreview.getOverlay() != null && overlaysPreview.getOverlay().getSource() != null) {
                                // The overlay source is resolved against the app's files
                                // directory, the same way as the foregroundEdit asset.
                                File file = new File(mInflater.getContext().getFilesDir(), overlaysPreview.getOverlay().getSource());
                                if (file != null && file.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    holder.frameEditSurfaceForeground.setForeground(new BitmapDrawable(mInflater.getContext().getResources(), bitmap));
                                    Log.i(TAG, "onBindViewHolder: DRAW OVERLAY MOPv2 file.getAbsolutePath(): "+file.getAbsolutePath());

                                    try {
                                        // The target width is a fraction of the display width. A
                                        // width of 0.8 on a 1080 px display gives 864. Portrait
                                        // then gives a height of 864 / 0.707 ≈ 1222, landscape
                                        // gives 864 × 0.707 ≈ 610, and any other aspect gives a
                                        // square. These values replace the cached surface size for
                                        // every later row.
                                        if (overlaysPreview.getOverlay().getTarget() != null && overlaysPreview.getOverlay().getTarget().getWidth() > 0) {
                                            // The cast needs the surface's layout params to be
                                            // MarginLayoutParams; if they are not, the catch below
                                            // skips the resize. The margins are zeroed before the
                                            // new size is set.
                                            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.frameEditSurface.getLayoutParams();
                                            marginLayoutParams.setMargins(0,0,0,0);
                                            holder.frameEditSurface.setLayoutParams(marginLayoutParams);

                                            surfaceWidth = (int) (overlaysPreview.getOverlay().getTarget().getWidth() * mInflater.getContext().getResources().getDisplayMetrics().widthPixels);
                                            if (product.getAspect().equalsIgnoreCase("portrait")) {
                                                surfaceHeight = (int) (surfaceWidth / productRatio);
                                            } else if (product.getAspect().equalsIgnoreCase("landscape")) {
                                                surfaceHeight = (int) (surfaceWidth * productRatio);
                                            } else {
                                                surfaceHeight = surfaceWidth;
                                            }

                                            holder.frameEditSurface.getLayoutParams().width = surfaceWidth;
                                            holder.frameEditSurface.getLayoutParams().height = surfaceHeight;

                                            // The foreground layer becomes a square as wide as the
                                            // display, while the page surface takes the size
                                            // computed above.
                                            holder.frameEditSurfaceForeground.getLayoutParams().width = mInflater.getContext().getResources().getDisplayMetrics().widthPixels;
                                            holder.frameEditSurfaceForeground.getLayoutParams().height = mInflater.getContext().getResources().getDisplayMetrics().widthPixels;
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }

                                    holder.frameEditSurfaceForeground.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // no need to draw overlay
                            holder.frameEditSurfaceForeground.setVisibility(View.GONE);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // A recycled holder still has the previous page's controller. Clearing its
                    // mask map here drops that page's masks before the controller is replaced.
                    if (holder.pageControllerBuilder != null) {
                        holder.pageControllerBuilder.getMapPageMask().clear();
                    }

                    // A new controller for every bind. It gets the product ratio, this row's page
                    // index and the view builder made above, so pages and masks are added to this
                    // row's surface.
                    holder.pageControllerBuilder = new PageControllerBuilder(null, productRatio, holder.getAdapterPosition(), holder.pageViewBuilder);
                    holder.pageControllerBuilder.setEnableClickImageAction(true);
                    // Clicking an image and tap-tap swapping are on by default. The check below
                    // turns both off for products that are both templates and SPSS.
                    holder.pageControllerBuilder.setTapTapSwapMode(true);

                    // Disabled tap-tap swap mode for template only
                    try {
                        // This reads the project's product, not the adapter's product field, so
                        // the two can decide differently when they differ.
                        if (ProductUtils.isTemplates(project.getProduct()) && ProductUtils.isSPSS(project.getProduct())) {
                            holder.pageControllerBuilder.setEnableClickImageAction(false);
                            holder.pageControllerBuilder.setTapTapSwapMode(false);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // Fixed for this screen: no long click, no DPI check, no add-photo button, and
                    // not in book mode.
                    holder.pageControllerBuilder.setEnableLongClickImageAction(false);
                    holder.pageControllerBuilder.setDisableDpiCheck(true);
                    holder.pageControllerBuilder.setHideAddPhotoButton(true);
                    holder.pageControllerBuilder.setNonBook(true);

                    // Empties the shared list, so it now holds only the pages this run builds for
                    // its row.
                    pageList.clear();

                    // Captions are centred, the alignment used when no
                    // TEXT asset gives an align value. Each TEXT asset may overwrite it, so the
                    // last one wins for every caption on the page.
                    int textAlignment = View.TEXT_ALIGNMENT_CENTER;
                    int pageBgColor = IxriTraUiEngine.getInstance().getBackgroundColor(mInflater.getContext(), holder.getAdapterPosition(), false);
                    // The IMAGE assets placed on this page, in the order their views are made.
                    List<ai.dalridex.ixritra.opencart.templates.item.Asset> pageImageAssets = new ArrayList<>();
                    // Background taken from the stored pages of this position. It is copied onto
                    // the rebuilt photo pages, so the background survives when the stored pages
                    // are deleted and saved again below.
                    CollectionMediaDescriptorDatabase.ColorOption backupPageBackground = null;

                    Log.i(TAG, "onBindViewHolder: pageBgColor: "+pageBgColor);

                    // Get stored page elements at this position
                    List<Page> itemList = CollectionMediaDescriptorDatabase.Pages.queryAll(mInflater.getContext(), project.getIxritraId(), new int[]{holder.getAdapterPosition()});
                    Log.i(TAG, "onBindViewHolder: TYPE_PHOTO holder.getAdapterPosition(): "+holder.getAdapterPosition()+", pageList.size(): "+pageList.size());
                    // Every stored BOOK page of this position is deleted, because the photo pages
                    // are rebuilt and saved again below. A stored IMAGE page is deleted only when
                    // it has a background. Each page has its own try, so one bad record does not
                    // stop the rest. When several pages carry a background, the last one in the
                    // list wins.
                    for (Page page : itemList) {
                        try {
                            if (page != null && (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK)) {
                                // TYPE_PHOTO
                                Log.i(TAG, "onBindViewHolder: TYPE_PHOTO > add page.getId(): "+page.getId());

                                if (page.getPageBackground() != null) {
                                    backupPageBackground = page.getPageBackground();
                                }

                                // delete cached book page, as this bind saves the page's photos anew
                                CollectionMediaDescriptorDatabase.Pages.delete(mInflater.getContext(), page.getId());
                            }

                            if (page != null && (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.IMAGE)) {
                                // TYPE_IMAGE
                                Log.i(TAG, "onBindViewHolder: TYPE_PHOTO > add page.getId(): "+page.getId());

                                if (page.getPageBackground() != null) {
                                    backupPageBackground = page.getPageBackground();

                                    // delete cached book page
                                    CollectionMediaDescriptorDatabase.Pages.delete(mInflater.getContext(), page.getId());
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // Products without templates place their photos in the fixed MPSS slots.
                    // Template products lay out pages, images and captions from the cached
                    // template's page assets.
                    if (!ProductUtils.isTemplates(product)) {
                        Log.i(TAG, "onBindViewHolder: ixriTra.getIxriTraId(): "+(ixriTra != null ? ixriTra.getIxriTraId() : null));
                        // use printItems for MPSS
                        int numOfPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPageForSelectedProduct(mInflater.getContext());
                        // Covers the indexes from position × n up to position × n + n − 1. With n
                        // = 4 and position 2 these are 8 to 11. When n is 0, the loop does not run
                        // and the page stays empty.
                        for (int photoIndex = holder.getAdapterPosition() * numOfPhotosPerPage; photoIndex < numOfPhotosPerPage + (numOfPhotosPerPage * holder.getAdapterPosition()); photoIndex++) {

                            Log.i(TAG, "onBindViewHolder: WITHOUT TEMPLATE photoIndex: "+photoIndex);

                            try {
                                // An index past the end of the list throws. The catch for that
                                // photo skips only that slot, so the last page can come out partly
                                // filled.
                                PrintItem printItem = printItems.get(photoIndex);

                                // Builds a BOOK page from the print item: rotation and flip are
                                // stored as strings, the filter name is copied, and the item's
                                // crop rectangle is used as the source rectangle.
                                Page page = new Page();
                                page.setIxriTraId(ixriTra != null ? ixriTra.getIxriTraId() : null);
                                page.setId(0L);
                                page.setPageIndex((long) holder.getAdapterPosition());
                                page.setRotate(""+printItem.getRotation());
                                page.setFlip(printItem.isFlip() ? "true" : "false");
                                page.setPageType(CollectionMediaDescriptorDatabase.PageType.BOOK);
                                page.setFilePath(printItem.getPath());
                                page.setFilter(printItem.getFilterName());
                                page.setSpread(1L);
                                page.setSourceRect(new Page.Rect()
                                        .setLeft(printItem.getCropRect().left)
                                        .setTop(printItem.getCropRect().top)
                                        .setRight(printItem.getCropRect().right)
                                        .setBottom(printItem.getCropRect().bottom));

                                // set background
                                if (backupPageBackground != null) {
                                    try {
                                        page.setPageBackground(backupPageBackground);
                                        Log.i(TAG, "onBindViewHolder: 2 WITHOUT TEMPLATE backupPageBackground: " + backupPageBackground);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The slot within the page is photoIndex % n, so index 10 with n =
                                // 4 uses slot 2. The slot's relative x, y, width and height become
                                // left, top, right and bottom: x 0.1 and width 0.35 give left 0.1
                                // and right 0.45.
                                Target target = ProductUtils.getMPSSPhotoTarget(mInflater.getContext(), (photoIndex % numOfPhotosPerPage));

                                float left = target.getRelative().getX();
                                float top = target.getRelative().getY();
                                float right = target.getRelative().getWidth() + left;
                                float bottom = target.getRelative().getHeight() + top;

                                page.setLayoutRect(new Rect().setLeft(left).setTop(top).setRight(right).setBottom(bottom));

                                Log.i(TAG, "onBindViewHolder: 2 WITHOUT TEMPLATE page.getFilePath(): " + page.getFilePath());

                                // The page is always shown. It is saved only when an ixriTra
                                // exists, because the page carries that id.
                                pageList.add(page);

                                if (ixriTra != null) {
                                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(mInflater.getContext(), page);
                                } else {
                                    Log.i(TAG, "onBindViewHolder: 2 WITHOUT TEMPLATE ixriTra is null!");
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        // use templates
                        Log.i(TAG, "onBindViewHolder: ixriTra.getIxriTraId(): "+(ixriTra != null ? ixriTra.getIxriTraId() : null));
                        GetTemplateResponse templateResponse = null;
                        if (ixriTra != null) {
                            // The template is looked up in the cache by the ixriTra's cover
                            // template id. A cache miss leaves templateResponse null, so no
                            // template assets are placed.
                            templateResponse = TemplateManager.getTemplateFromCache(mInflater.getContext(), ixriTra.getCoverTemplate());
                            Log.i(TAG, "onBindViewHolder: ixriTra.getCoverTemplate(): "+ixriTra.getCoverTemplate()+", templateResponse.getId(): "+(templateResponse != null ? templateResponse.getId() : null));
                        } else {
                            Log.i(TAG, "onBindViewHolder: ixriTra is null!");
                        }

                        if (ixriTra != null) {
                            try {
                                // Row 0 uses the template's cover colour when it has one. Every
                                // other row, and row 0 without a cover colour, uses the pages
                                // colour. A colour string that parseColor cannot read is caught
                                // and leaves the earlier background.
                                if (holder.getAdapterPosition() == 0 && templateResponse != null && (templateResponse.getCover() != null && templateResponse.getCover().getBackgroundColor() != null)) {
                                    String bgColor = templateResponse.getCover().getBackgroundColor();
                                    if (bgColor != null) {
                                        holder.frameEditSurface.setBackgroundColor(Color.parseColor(bgColor));
                                    }
                                } else if (templateResponse != null && (templateResponse.getPages() != null && templateResponse.getPages().getBackgroundColor() != null)) {
                                    String bgColor = templateResponse.getPages().getBackgroundColor();
                                    if (bgColor != null) {
                                        holder.frameEditSurface.setBackgroundColor(Color.parseColor(bgColor));
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            // Only the pages section's assets are placed, on row 0 as well. The
                            // cover section adds only its background colour.
                            if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                                // Both counters start at −1 and go up before they are used, so the
                                // first PHOTO or TEXT asset on the page gets number 0.
                                int photosCount = -1;
                                int captionCount = -1;
                                int finalCaptionIndex = -1;
                                int photosPerPage = ProductUtils.getMPSSNumOfPhotosPerPageForSelectedProduct(mInflater.getContext());

                                // sort by zIndex asc
                                List<ai.dalridex.ixritra.opencart.templates.item.Asset> assetList = Utils.sortAssetsByzIndex(mInflater.getContext(), templateResponse.getPages().getAssets());

                                // The assets are walked in zIndex order, so the n-th PHOTO asset
                                // in that order, not in the template's order, gets the n-th print
                                // item of this page.
                                for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : assetList) {
                                    if (asset != null) {
                                        if (asset.getStrategy() != null && asset.getStrategy().size() > 0) {
                                            for (Integer strategy : asset.getStrategy()) {
                                                Log.i(TAG, "onBindViewHolder: 1 asset.getId(): " + asset.getId() + ", (holder.getAdapterPosition() + 1): " + (holder.getAdapterPosition() + 1) + ", strategy: " + strategy);
                                            }
                                        }
                                    }

                                    boolean isInStrategy = false;
                                    // Reset for each asset. If getCycle returns null, the cycle
                                    // stays 0.
                                    int cycle = 0;
                                    try {
                                        cycle = 0;

                                        if (asset.getCycle() != null) {
                                            cycle = asset.getCycle();
                                        }

                                        // Strategy values are 1-based page numbers. An asset whose
                                        // strategy lists this page is placed directly.
                                        if (asset.getStrategy() != null && asset.getStrategy().contains(holder.getAdapterPosition() + 1)) { // +1 to avoid position start from zero
                                            isInStrategy = true;
                                            Log.i(TAG, "onBindViewHolder: 1 asset.getId(): " + asset.getId() + ", strategy contains (holder.getAdapterPosition() + 1): " + (holder.getAdapterPosition() + 1));

                                        } else if (asset.getCyclable() != null && asset.getCyclable() && asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle() > 0) {
                                            // A cyclable asset with a positive cycle repeats every
                                            // cycle pages after each of its strategy pages. With
                                            // strategy [2] and cycle 3 it appears on pages 2, 5, 8
                                            // and so on. Page 2 is matched by the direct check
                                            // above, and the loop below checks 5, 8 and later
                                            // pages until it passes this page. The break ends only
                                            // the while loop, so the other strategy values are
                                            // still checked.
                                            for (Integer strategy : asset.getStrategy()) {
                                                cycle = asset.getCycle();
                                                try {
                                                    // Does not run at all when this page comes before
                                                    // the first repeat, so isInStrategy stays false.
                                                    while ((holder.getAdapterPosition() + 1) >= strategy + cycle) { // +1 to avoid position start from zero
                                                        // loop as cycle
                                                        if ((holder.getAdapterPosition() + 1) == strategy + cycle) { // +1 to avoid position start from zero
                                                            isInStrategy = true;
                                                            Log.i(TAG, "onBindViewHolder: 1 asset.getId(): " + asset.getId() + ", cycle contains (holder.getAdapterPosition() + 1): " + (holder.getAdapterPosition() + 1) + ", cycle: " + cycle);
                                                            break;
                                                        }
                                                        cycle = cycle + asset.getCycle();
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }

                                            }

                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // check if in this position and asset is IMAGE
                                        if (isInStrategy && asset != null && asset.getType() != null && asset.getType().equals("IMAGE")) {
                                            Log.i(TAG, "onBindViewHolder: 1 >> TYPE_IMAGE holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId(): " + asset.getId() + " ------------------------ ");

                                            // The file is the resized variant at
                                            // Utils.TARGET_INDEX_OF_RESIZED if the asset has any
                                            // resized entries, and the original otherwise. Only
                                            // the file name is kept, and it is looked up in this
                                            // template's local folder. If the file is missing, the
                                            // asset is skipped.
                                            File file = null;
                                            if (asset.getSource() != null && asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0) {
                                                String fileName = new File(asset.getSource().getResized().get(Utils.TARGET_INDEX_OF_RESIZED)).getName();
                                                file = new File(TemplateUtil.getTemplateFolder(mInflater.getContext(), templateResponse.getId()), fileName);
                                            } else if (asset.getSource() != null && asset.getSource().getOriginal() != null) {
                                                String fileName = new File(asset.getSource().getOriginal()).getName();
                                                file = new File(TemplateUtil.getTemplateFolder(mInflater.getContext(), templateResponse.getId()), fileName);
                                            }

                                            if (file != null && file.exists()) {
                                                // IMAGE pages are shown but never saved, and they
                                                // carry no ixriTra id. The source rectangle covers
                                                // the whole image from 0 to 1. The layout rectangle
                                                // uses the template's relative left, top, right and
                                                // bottom directly, unlike the x and width of the
                                                // MPSS slots.
                                                Page page = new Page();
                                                page.setId(0L);
                                                page.setPageIndex((long) holder.getAdapterPosition());
                                                page.setRotate("" + asset.getSource().getRotate());
                                                page.setFlip("false");
                                                page.setPageType(CollectionMediaDescriptorDatabase.PageType.IMAGE);
                                                page.setEnable(true);
                                                page.setFilePath(file.getAbsolutePath());
                                                page.setSpread(1L);
                                                page.setSourceRect(new Rect()
                                                        .setLeft(0)
                                                        .setTop(0)
                                                        .setRight(1)
                                                        .setBottom(1));

                                                ai.dalridex.ixritra.opencart.templates.item.Target target = asset.getTarget();
                                                if (target != null) {
                                                    page.setLayoutRect(new Page.Rect()
                                                            .setLeft(target.getRelative().getLeft().floatValue())
                                                            .setTop(target.getRelative().getTop().floatValue())
                                                            .setRight(target.getRelative().getRight().floatValue())
                                                            .setBottom(target.getRelative().getBottom().floatValue()));
                                                    // These two lists grow together, in zIndex order.
                                                    // setElevation relies on this: it pairs
                                                    // pageImageAssets with the image views in the same
                                                    // order.
                                                    pageList.add(page);
                                                    pageImageAssets.add(asset);

                                                    Log.i(TAG, "onBindViewHolder: 1 >> TYPE_IMAGE holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId() + ", page.getFilePath(): " + page.getFilePath() + ", page.getId(): " + page.getId());

                                                } else {
                                                    Log.i(TAG, "onBindViewHolder: 1 >> TYPE_IMAGE holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId() + ", target is null!");
                                                }
                                            } else {
                                                Log.i(TAG, "onBindViewHolder: 1 >> TYPE_IMAGE holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId() + ", file is null!");
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // check if in this position and asset is PHOTO
                                        if (isInStrategy && asset != null && asset.getType() != null && asset.getType().equals("PHOTO")) {
                                            // The item index is the photo's number on this page
                                            // plus photosPerPage × position. With 3 photos per
                                            // page on position 2, the second PHOTO asset gets 1 +
                                            // 6 = 7. A page with more PHOTO assets than
                                            // photosPerPage reaches into the items counted for the
                                            // next page.
                                            photosCount++;

                                            int printItemIndex = photosCount + (photosPerPage * holder.getAdapterPosition());

                                            ai.dalridex.ixritra.opencart.templates.item.Target target = asset.getTarget();

                                            Log.i(TAG, "onBindViewHolder: 1 >> TYPE_PHOTO holder.getAdapterPosition(): "+holder.getAdapterPosition()+", asset.getId: "+asset.getId()+", printItemIndex: "+printItemIndex);

                                            // An index past the end of the list throws, and the
                                            // catch below skips this asset. The counter was
                                            // already raised, so the following PHOTO assets keep
                                            // their own numbers.
                                            PrintItem printItem = printItems.get(printItemIndex);
                                            if (printItem != null) {
                                                Page page = new Page();
                                                // ixriTra is known to be non-null here, because the
                                                // whole template branch checks it.
                                                page.setIxriTraId(ixriTra.getIxriTraId());
                                                page.setId(0L);
                                                page.setPageIndex((long) holder.getAdapterPosition());
                                                page.setRotate("" + printItem.getRotation());
                                                page.setFlip(printItem.isFlip() ? "true" : "false");
                                                page.setPageType(CollectionMediaDescriptorDatabase.PageType.BOOK);
                                                page.setFilePath(printItem.getPath());
                                                page.setFilter(printItem.getFilterName());
                                                page.setSpread(1L);
                                                page.setSourceRect(new Page.Rect()
                                                        .setLeft(printItem.getCropRect().left)
                                                        .setTop(printItem.getCropRect().top)
                                                        .setRight(printItem.getCropRect().right)
                                                        .setBottom(printItem.getCropRect().bottom));

                                                // set background
                                                if (backupPageBackground != null) {
                                                    try {
                                                        page.setPageBackground(backupPageBackground);
                                                        Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO backupPageBackground: " + backupPageBackground);
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                // Without a target the photo page is neither shown
                                                // nor saved.
                                                if (target != null) {
                                                    page.setLayoutRect(new Page.Rect()
                                                            .setLeft(target.getRelative().getLeft().floatValue())
                                                            .setTop(target.getRelative().getTop().floatValue())
                                                            .setRight(target.getRelative().getRight().floatValue())
                                                            .setBottom(target.getRelative().getBottom().floatValue()));
                                                    pageList.add(page);

                                                    // Assets that have instanceOf set are shown but not
                                                    // written to the database.
                                                    if (asset.getInstanceOf() != null) {
                                                        Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO asset.getId: " + asset.getId() + ", no need to save!");
                                                    } else {
                                                        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(mInflater.getContext(), page);
                                                        Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO insertOrUpdate holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId() + ", page.getFilePath(): " + page.getFilePath());
                                                    }

                                                    // apply mask from json
                                                    if (target.getMask() != null && target.getMask().getSource() != null) {
                                                        Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO mask: + holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId());

                                                        // The mask file is looked up by file name in the
                                                        // template folder. It is keyed by page.getId() as
                                                        // text, with whatever id the page has after the save
                                                        // above. If the file is missing, no mask is put.
                                                        String fileName = new File(target.getMask().getSource()).getName();
                                                        Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO mask: holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId() + ", target.getMask().getSource(): "+target.getMask().getSource()+", folder: " + TemplateUtil.getTemplateFolder(mInflater.getContext(), templateResponse.getId()) + ", fileName: " + fileName);
                                                        File fileMask = new File(TemplateUtil.getTemplateFolder(mInflater.getContext(), templateResponse.getId()), fileName);
                                                        if (fileMask != null && fileMask.exists()) {
                                                            holder.pageControllerBuilder.getMapPageMask().put(""+page.getId(), fileMask.getAbsolutePath());
                                                            Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO mask: PUT holder.getAdapterPosition(): "+holder.getAdapterPosition()+", asset.getId: "+asset.getId()+", page.getId(): "+page.getId()+", fileMask.getAbsolutePath(): "+fileMask.getAbsolutePath());

                                                        } else {
                                                            Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO mask: holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId() + ", fileMask is not exist!");
                                                        }
                                                    } else {
                                                        Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO mask: holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId() + ", asset.getTarget().getMask() is null!");
                                                    }

                                                } else {
                                                    Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO target is null!");
                                                }
                                            }

                                        }

                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // check if in this position and asset is TEXT

                                        if (isInStrategy && asset != null && asset.getType() != null && asset.getType().equalsIgnoreCase("TEXT")) {
                                            // Caption records are stored under their own page
                                            // index: 100 + position × 100 + caption number. The
                                            // first caption on position 2 uses 300, and those on
                                            // row 0 use 100, 101 and so on. This keeps them apart
                                            // from the photo pages stored under the plain
                                            // position.
                                            captionCount++;

                                            int textIndex = 100 + (holder.getAdapterPosition() * 100) + captionCount;
                                            finalCaptionIndex = textIndex;

                                            // Loads any caption the user already saved under this
                                            // index. Its text is used instead of the template's
                                            // default text.
                                            List<Page> textElementList = CollectionMediaDescriptorDatabase.Pages.queryAll(mInflater.getContext(), project.getIxritraId(), new int[]{finalCaptionIndex});
                                            List<Page> pageListTemp = new LinkedList<>();

                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT finalTextIndex: "+finalCaptionIndex+", pageList.size(): "+pageList.size());

                                            // This sorts the shared pageList, the pages built so
                                            // far for this row, by id. It happens again for every
                                            // TEXT asset.
                                            try {
                                                // sort asc descriptorId
                                                Utils.sortPageById(pageList);
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }

                                            for (Page page : textElementList) {
                                                try {
                                                    // Only CAPTION records count. Other page types
                                                    // stored under the same index are ignored.
                                                    if (page != null && page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT page.getId(): "+page.getId()+", page.getText(): "+page.getText());

                                                        pageListTemp.add(page);
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT textElementList.size: "+pageListTemp.size()+", captionIndex: "+captionCount);

                                            // using page from data insetad from template preview if found, this is because handle user last change that has been saved to data
                                            if (pageListTemp != null && pageListTemp.size() > 0) {
                                                // A saved caption was found, and only the first one
                                                // is used. Its text stays as saved. The asset id,
                                                // hint, colour, rotation, enabled flag and, when a
                                                // target exists, the layout are set from the
                                                // template again on every bind, and the record is
                                                // then saved again.
                                                Log.i(TAG, "onBindViewHolder: TYPE_TEXT textElementList.get(0).getText(): "+pageListTemp.get(0).getText());

                                                try {
                                                    if (asset.getId() != null) {
                                                        if (pageListTemp.get(0).getPageElementExtra() != null) {
                                                            pageListTemp.get(0).getPageElementExtra().setAssetId(asset.getId());
                                                        } else {
                                                            CollectionMediaDescriptorDatabase.PageElementExtra extra = new CollectionMediaDescriptorDatabase.PageElementExtra();
                                                            extra.setAssetId(asset.getId());
                                                            pageListTemp.get(0).setPageElementExtra(extra);
                                                        }
                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT ASSET_ID asset.getId(): "+asset.getId()+" saved to getPageElementExtra");
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    if (asset != null && asset.getSource() != null && asset.getSource().getHint() != null) {
                                                        if (pageListTemp.get(0).getPageElementExtra() != null) {
                                                            pageListTemp.get(0).getPageElementExtra().setHintText(asset.getSource().getHint());
                                                        } else {
                                                            CollectionMediaDescriptorDatabase.PageElementExtra extra = new CollectionMediaDescriptorDatabase.PageElementExtra();
                                                            extra.setHintText(asset.getSource().getHint());
                                                            pageListTemp.get(0).setPageElementExtra(extra);
                                                        }

                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT HINT_TEXT asset.getId(): "+asset.getId()+", asset.getSource().getHint(): "+asset.getSource().getHint());

                                                    } else {
                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT HINT_TEXT asset.getSource().getHint() is null!");
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }

                                                // Colour order: black first, then the template's
                                                // pages font colour, then the asset's own font
                                                // colour. The last valid one wins, and a colour that
                                                // cannot be parsed leaves the earlier value.
                                                pageListTemp.get(0).setTextColor(Color.BLACK);
                                                try {
                                                    // set from template
                                                    if (templateResponse.getPages().getFont() != null && templateResponse.getPages().getFont().getColor() != null) {
                                                        String textColor = templateResponse.getPages().getFont().getColor();
                                                        pageListTemp.get(0).setTextColor(Color.parseColor(textColor));
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    // set from asset source
                                                    if (asset.getSource() != null && asset.getSource().getFont() != null && asset.getSource().getFont().getColor() != null) {
                                                        String textColor = asset.getSource().getFont().getColor();
                                                        pageListTemp.get(0).setTextColor(Color.parseColor(textColor));
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }

                                                try {
                                                    // An orientation of 3 turns the caption 180 degrees.
                                                    // A null orientation resets the rotation to 0. Any
                                                    // other value keeps the rotation already saved on
                                                    // the record.
                                                    if (asset != null && asset.getSource() != null && asset.getSource().getOrientation() != null) {
                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT asset.getSource().getOrientation(): "+asset.getSource().getOrientation());
                                                        if (asset.getSource().getOrientation() == 3) {
                                                            pageListTemp.get(0).setRotate("180");
                                                        }
                                                    } else {
                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT asset.getSource().getOrientation() is null!");
                                                        pageListTemp.get(0).setRotate("0");
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }

                                                pageListTemp.get(0).setEnable(true);
                                                ai.dalridex.ixritra.opencart.templates.item.Target textElement = asset.getTarget();

                                                Log.i(TAG, "onBindViewHolder: TYPE_TEXT textElement asset.getTarget(): "+asset.getTarget());

                                                // Without a target the saved caption keeps its saved
                                                // layout rectangle. It is still shown and saved.
                                                if (textElement != null) {
                                                    // create layout from target
                                                    pageListTemp.get(0).setLayoutRect(new Page.Rect()
                                                            .setLeft(textElement.getRelative().getLeft().floatValue())
                                                            .setTop(textElement.getRelative().getTop().floatValue())
                                                            .setRight(textElement.getRelative().getRight().floatValue())
                                                            .setBottom(textElement.getRelative().getBottom().floatValue()));
                                                }

                                                pageList.add(pageListTemp.get(0));
                                                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(mInflater.getContext(), pageListTemp.get(0));

                                            } else {
                                                // create builtin
                                                Page page = new Page();
                                                // A new caption record uses the caption index as its
                                                // page index, not the row position, so later binds
                                                // find it through the query above.
                                                page.setIxriTraId(ixriTra.getIxriTraId());
                                                page.setId(0L);
                                                page.setPageIndex((long) finalCaptionIndex);
                                                page.setPageType(CollectionMediaDescriptorDatabase.PageType.CAPTION);

                                                try {
                                                    // The template's text becomes the starting text. If
                                                    // the text is missing, the caption starts without
                                                    // text.
                                                    if (asset.getSource() != null && asset.getSource().getText() != null) {
                                                        page.setText(asset.getSource().getText());
                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT asset.getId(): "+asset.getId()+", asset.getSource().getText(): "+asset.getSource().getText());
                                                    } else {
                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT asset.getSource().getText() is null!");
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }

                                                try {
                                                    if (asset.getId() != null) {
                                                        if (page.getPageElementExtra() != null) {
                                                            page.getPageElementExtra().setAssetId(asset.getId());
                                                        } else {
                                                            CollectionMediaDescriptorDatabase.PageElementExtra extra = new CollectionMediaDescriptorDatabase.PageElementExtra();
                                                            extra.setAssetId(asset.getId());
                                                            page.setPageElementExtra(extra);
                                                        }
                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT ASSET_ID asset.getId(): "+asset.getId()+" saved to getPageElementExtra");
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    if (asset != null && asset.getSource() != null && asset.getSource().getHint() != null) {
                                                        if (page.getPageElementExtra() != null) {
                                                            page.getPageElementExtra().setHintText(asset.getSource().getHint());
                                                        } else {
                                                            CollectionMediaDescriptorDatabase.PageElementExtra extra = new CollectionMediaDescriptorDatabase.PageElementExtra();
                                                            extra.setHintText(asset.getSource().getHint());
                                                            page.setPageElementExtra(extra);
                                                        }

                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT HINT_TEXT asset.getId(): "+asset.getId()+", asset.getSource().getHint(): "+asset.getSource().getHint());
                                                    } else {
                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT HINT_TEXT asset.getSource().getHint() is null!");
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }

                                                // Same colour order as for a saved caption: black,
                                                // then the template font colour, then the asset font
                                                // colour.
                                                page.setTextColor(Color.BLACK);
                                                try {
                                                    // set from template
                                                    if (templateResponse.getPages().getFont() != null && templateResponse.getPages().getFont().getColor() != null) {
                                                        String textColor = templateResponse.getPages().getFont().getColor();
                                                    page.setTextColor(Color.parseColor(textColor));
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    // set from asset source
                                                    if (asset.getSource() != null && asset.getSource().getFont() != null && asset.getSource().getFont().getColor() != null) {
                                                    String textColor = asset.getSource().getFont().getColor();
                                                        page.setTextColor(Color.parseColor(textColor));
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }

                                                try {
                                                    if (asset != null && asset.getSource() != null && asset.getSource().getOrientation() != null) {
                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT asset.getSource().getOrientation(): "+asset.getSource().getOrientation());
                                                        // An orientation of 3 turns the new caption 180
                                                        // degrees, a null orientation sets 0, and any other
                                                        // value leaves the rotation unset.
                                                        if (asset.getSource().getOrientation() == 3) {
                                                            page.setRotate("180");
                                                        }
                                                    } else {
                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT asset.getSource().getOrientation() is null!");
                                                        page.setRotate("0");
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }

                                                page.setEnable(true);
                                                page.setSpread(1L);
                                                page.setSourceRect(new Rect()
                                                        .setLeft(0)
                                                        .setTop(0)
                                                        .setRight(1)
                                                        .setBottom(1));

                                                ai.dalridex.ixritra.opencart.templates.item.Target textElement = asset.getTarget();

                                                Log.i(TAG, "onBindViewHolder: TYPE_TEXT textElement asset.getTarget(): "+asset.getTarget());

                                                // Unlike a saved caption, a new caption without a
                                                // target is neither shown nor saved.
                                                if (textElement != null) {
                                                    // create layout from target
                                                    page.setLayoutRect(new Page.Rect()
                                                            .setLeft(textElement.getRelative().getLeft().floatValue())
                                                            .setTop(textElement.getRelative().getTop().floatValue())
                                                            .setRight(textElement.getRelative().getRight().floatValue())
                                                            .setBottom(textElement.getRelative().getBottom().floatValue()));

                                                    pageList.add(page);
                                                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(mInflater.getContext(), page);
                                                }

                                            }

                                            // caption text alignment from the asset align, mirrored for RTL layouts
                                            try {
                                                // TEXT_START and TEXT_END follow the paragraph
                                                // direction, so in an RTL layout END lands on the
                                                // physical left. "natural" needs no mirroring for
                                                // that reason. Any other align value keeps the
                                                // previous alignment.
                                                if (asset.getAlign() != null) {
                                                    // The values are compared without regard to case. An
                                                    // asset with no align value leaves textAlignment
                                                    // unchanged.
                                                    if (asset.getAlign().equalsIgnoreCase("left")) {
                                                        textAlignment = ViewUtils.isLayoutRtl(holder.itemView) ? View.TEXT_ALIGNMENT_TEXT_END : View.TEXT_ALIGNMENT_TEXT_START;
                                                    } else if (asset.getAlign().equalsIgnoreCase("right")) {
                                                        textAlignment = ViewUtils.isLayoutRtl(holder.itemView) ? View.TEXT_ALIGNMENT_TEXT_START : View.TEXT_ALIGNMENT_TEXT_END;
                                                    } else if (asset.getAlign().equalsIgnoreCase("natural")) {
                                                        textAlignment = View.TEXT_ALIGNMENT_TEXT_START;
                                                    }
                                                }
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }

                                        }

                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                Log.i(TAG, "onBindViewHolder: templateResponse is null! ");
                            }
                        }

                    }

                    Log.i(TAG, "onBindViewHolder: pageList.size: "+pageList.size());

                    try {
                        // The engine sets this position's page background on the view builder
                        // after the pages are collected and before the images are added.
                        IxriTraUiEngine.getInstance().setPageBackground(mInflater.getContext(), holder.getAdapterPosition(), holder.pageViewBuilder, false, null /*callback*/);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // The controller places every collected page on the surface without animation.
                    // The row is then made fully opaque.
                    holder.pageControllerBuilder.addImages(pageList, false /*animate*/);
                    holder.itemView.setAlpha(1);

                    // The application-wide caption list is replaced with this row's caption views,
                    // so it always holds the captions of the row that ran last. The casts need the
                    // inflater's context to be an Activity whose application is a
                    // StoryApplication; otherwise the outer catch ends the run here.
                    if (holder.pageControllerBuilder.getCaptionList() != null && holder.pageControllerBuilder.getCaptionList().size() > 0) {
                        ((StoryApplication) ((Activity) mInflater.getContext()).getApplication()).getCaptionList().clear();
                        ((StoryApplication) ((Activity) mInflater.getContext()).getApplication()).getCaptionList().addAll(holder.pageControllerBuilder.getCaptionList());
                        ArrangeAdapter.this.addTextWatcher(mInflater.getContext(), textAlignment);
                    }

                    // Elevation is set only for template products, and only when the controller
                    // created image views.
                    if (ProductUtils.isTemplates(product) && holder.pageControllerBuilder.getImageAssetList() != null) {
                        if (holder.pageControllerBuilder.getImageAssetList().size() > 0) {
                            // set Z index of image asset
                            setElevation(mInflater.getContext(), holder.pageControllerBuilder.getImageAssetList(), pageImageAssets);
                        }
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Sets up every caption view in the application's caption list: one line of text, elevation 5,
     * and the row's single text alignment. It then adds a watcher that checks each edit. It is
     * called after the list has been replaced with the current row's captions. Each caption has
     * its own try, so one failing view does not stop the others.
     */
    private void addTextWatcher(final Context context, int textAlignment) {
        try {

            List<AppCompatEditText> editList = ((StoryApplication) ((Activity) context).getApplication()).getCaptionList();
            if (editList != null && editList.size() > 0) {
                for (int i=0; i<editList.size(); i++) {
                    try {
                        final AppCompatEditText editText = ((StoryApplication) ((Activity) context).getApplication()).getCaptionList().get(i);
                        editText.setMaxLines(1);
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        // Elevation 5 lifts the captions above image views whose zIndex elevation
                        // is lower.
                        editText.setElevation(5f);
                        editText.setTextAlignment(textAlignment);

                        if (editText != null) {
                            editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                            }
                                @Override
                                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                                    // On every change the view asks for a new layout, and
                                    // Utils.checkTextLengthAndCrop checks the text length. Its
                                    // exceptions are caught, so the edit itself is kept.
                                    editText.requestLayout();
                                    try {
                                        Utils.checkTextLengthAndCrop(context, editText);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                                @Override
                                public void afterTextChanged(Editable editable) {
                            }
                            });
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the IMAGE assets placed on the page in ascending zIndex order and pairs the n-th
     * one with the n-th ImageView the builder created. That view's elevation is set to the asset's
     * zIndex. Assets past the end of the view list are ignored. A null or non-positive zIndex
     * leaves the view's elevation as it is.
     */
    private void setElevation(final Context context, List<ImageView> imageAssetList, List<ai.dalridex.ixritra.opencart.templates.item.Asset> pageImageAssets) {
        // Starts at −1 and goes up before each use, so the first asset is paired with view 0.
        int imageIndex = -1;

        try {
            if (imageAssetList != null && imageAssetList.size() > 0) {
                // sort by zIndex
                List<ai.dalridex.ixritra.opencart.templates.item.Asset> assetList = Utils.sortAssetsByzIndex(mInflater.getContext(), pageImageAssets);

                // Each asset is an IMAGE placed on the page, so each is the next view's target.
                for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : assetList) {
                    try {
                        imageIndex++;

                        if (imageAssetList.size() > imageIndex) {
                            if (asset.getzIndex() != null && asset.getzIndex() > 0) {
                                Log.i(TAG, "setElevation: asset.getId(): "+asset.getId()+", asset.getzIndex(): "+asset.getzIndex());
                                // The zIndex is converted with intValue, so a fractional value
                                // loses its fraction. With zIndex values 1 and 3 and two views,
                                // view 0 gets elevation 1 and view 1 gets elevation 3.
                                imageAssetList.get(imageIndex).setElevation(asset.getzIndex().intValue());
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the listener on the adapter.
     */
    public void setOnDipWarningClickListener(View.OnClickListener onDipWarningClickListener) {
        this.onDipWarningClickListener = onDipWarningClickListener;
    }

    // number of pages for the selected product
    @Override
    public int getItemCount() {
        // The row count comes from the selected product's maximum page count and does not depend
        // on how many print items there are. Rows past the available items are bound with fewer
        // photos or none.
        return ProductUtils.getMaxPagesForSelectedProduct(mInflater.getContext());
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * frameEditSurface holds the page content and is sized on every bind.
         * frameEditSurfaceForeground is the layer that shows the MOP2 overlay.
         */
        ConstraintLayout rootLayout, frameEditSurface, frameEditSurfaceForeground;
        /**
         * Both builders are replaced on every bind. The old controller is still read first, so its
         * mask map can be cleared.
         */
        PageViewBuilder pageViewBuilder;
        PageControllerBuilder pageControllerBuilder;

        /**
         * Each view is looked up in its own try, so a failure in one lookup still leaves the other
         * two assigned.
         */
        ViewHolder(View itemView) {
            super(itemView);
            try {
                rootLayout = itemView.findViewById(R.id.rootLayout);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                frameEditSurface = itemView.findViewById(R.id.frameEditSurface);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                frameEditSurfaceForeground = itemView.findViewById(R.id.frameEditSurfaceForeground);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View view) {
            // Only logs. The constructor does not register the holder as a click listener.
            Log.i(TAG, "onClick: ");
        }

    }

    /**
     * Returns the adapter's own list, not a copy, so changes the caller makes affect the rows
     * bound later.
     */
    public List<PrintItem> getPrintItems() {
        return this.printItems;
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        // Stores the listener on the adapter.
        this.mItemClickListener = itemClickListener;
    }

    /**
     * Gets the position and the print item that was clicked.
     */
    public interface OnItemClickListener {
        void onClickPrintItem(int position, PrintItem printItem);
    }

}
