/*
 * Shows a list of print items as RecyclerView rows, each with a photo preview, a quantity counter
 * and two delete views, all drawn for one shared Product. Binding loads the item's image with its
 * saved crop, flip and rotation, then adds mask, border, crop-frame and foreground bitmaps
 * according to the product's MOP value: 1 reads the first overlay's assets from the image cache,
 * the bundled "masks" folder or the files dir, and 2 reads overlay previews from the files dir and
 * its "rotated" and "pressed" subfolders. For the "surface" edit method it then rescales the
 * target factors by bleed factors and ratios. Finally it sets page-shaped target bounds and, after
 * layout, moves the delete views near the target's top-right corner.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Mask;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.OverlayV2;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Relative;
import ai.ixritra.aibooks.products.item.Target;
import ai.ixritra.aibooks.products.item.TargetV2;
import ai.ixritra.aibooks.util.ToastUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.asset.ixritra.ui.view.EditPhotoViewV2;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.maxphoto.R;

/**
 * The Product is fixed at construction; no setter for it exists, so showing another product takes
 * a new adapter.
 */
public class QuikPrintsAdapter extends RecyclerView.Adapter<QuikPrintsAdapter.ViewHolder> {

    private static final String TAG = "QuikPrintsAdapter";
    /**
     * Holds the adapter's own list. The constructor and updatePrintItems copy the caller's element
     * references into it, so later adds or removes on the caller's list do not show here. The
     * PrintItem objects themselves are shared, so quantity changes made by the row buttons are
     * also seen through the caller's references.
     */
    private List<PrintItem> printItems = new ArrayList<>();
    private LayoutInflater mInflater;
    /**
     * Stays null until setOnItemClickListener is called; every callback site checks for null
     * before calling it.
     */
    private OnItemClickListener mItemClickListener;
    private Product product;

    /**
     * A null printItems argument throws from addAll, so callers must pass a list, which may be
     * empty.
     */
    public QuikPrintsAdapter(Context context, Product product, List<PrintItem> printItems) {
        this.mInflater = LayoutInflater.from(context);
        this.product = product;
        this.printItems.clear();
        this.printItems.addAll(printItems);
    }

    /**
     * Swaps in the new contents and then redraws every row, because notifyDataSetChanged gives no
     * per-item change info.
     */
    public void updatePrintItems(List<PrintItem> printItems) {
        this.printItems.clear();
        this.printItems.addAll(printItems);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes attachToRoot false, because RecyclerView adds the row view to the parent itself.
        View view = mInflater.inflate(R.layout.item_quik_print, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The whole bind is wrapped, so any exception only prints a stack trace and the row keeps
        // whatever was set before the failure.
        try {
            PrintItem item = printItems.get(position);
            // The target size in millimetres is used only near the end, where it gives the layout
            // aspect ratio.
            float targetWidthMM = ProductUtils.getTargetWidthMMForProduct(product);
            float targetHeightMM = ProductUtils.getTargetHeightMMForProduct(product);

            Log.i(TAG, "onBindViewHolder: width x height = " + targetWidthMM + " x " + targetHeightMM);

            // When true, the item's own orientation decides whether width and height values are
            // swapped in the scaling steps below.
            boolean isRotatable = product.getSpecifications().isRotatable();

            // First we need to clear current EditPhotoViewV2:
            holder.ivPrintPhoto.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.colorEditPageBG));

            // Loads the item's image with its filter, using the same 512 size value that later
            // serves as the cache key size for overlay bitmaps.
            ImageViewUtils.setImage(holder.ivPrintPhoto,
                    item.getPath(),
                    512,
                    item.getFilterName(),
                    true);
            // MATRIX scale type places the image by the view's image matrix instead of a fitted
            // scale.
            holder.ivPrintPhoto.setScaleType(ImageView.ScaleType.MATRIX);
            // These calls restore the item's saved edit state (crop rect, flip, rotation, border
            // colour, orientation), so a recycled row shows this item and not the previous one.
            holder.ivPrintPhoto.setSourceBounds(item.getCropRect());
            holder.ivPrintPhoto.setFlip(item.isFlip());
            holder.ivPrintPhoto.setUserRotation(item.getRotation());
            // The position is stored as the view's tag when the row is bound; later moves or
            // deletes do not update it until the next bind.
            holder.ivPrintPhoto.setTag(position);
            holder.ivPrintPhoto.setBorderColor(item.getBorderColor());
            holder.ivPrintPhoto.setDrawBorder(false);
            holder.ivPrintPhoto.setPortrait(item.isPortrait());
            holder.ivPrintPhoto.setRotatable(isRotatable);
            // Default target factors of 0.9 by 0.9. MOP branches and the surface step below may
            // replace them. A product whose MOP is neither 1 nor 2 and whose edit method is not
            // "surface" keeps 0.9 by 0.9.
            holder.ivPrintPhoto.setTargetHeightFactor(0.9f);
            holder.ivPrintPhoto.setTargetWidthFactor(0.9f);

            Log.i(TAG, "onBindViewHolder: printType = "+product.getPrintType());
            Log.i(TAG, "onBindViewHolder: product id = "+product.getId()
                + ", sku = "+ product.getSku());
            holder.ivPrintPhoto.setAllowOutsideTouch(false);

            // Setup the mask, border, crop image:

            List<String> masks = new ArrayList<>();
            try {
                String[] fileNames = holder.itemView.getContext().getAssets().list("masks");
                if (fileNames != null) {
                    // Arrays.asList gives a fixed-size list backed by the array, which is enough
                    // because only contains is called on it.
                    masks = Arrays.asList(fileNames);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // A failure anywhere in this block skips the rest of the overlay and surface setup,
            // but the layout bounds and quantity in the next block are still applied.
            try {
                // Set when the overlay target factors already include the bleed factors
                boolean skipOverlays = false;
                // Apply the MOP assets
                if (product.getMop() == 1) {
                    // Only the first overlay's assets are used; a null or empty overlay list
                    // leaves the view with just the photo and default factors.
                    List<Overlay> overlays = product.getOverlays();
                    if (overlays != null && overlays.size() > 0) {
                        // Assets are applied in list order, each one calling the setter that
                        // matches its type.
                        for (Asset asset : overlays.get(0).getAssets()) {
                            Log.i(TAG, "onBindViewHolder: asset type = " + asset.getType() + " source = " + asset.getSource());
                            // Tries the image cache first, keyed by source name and 512. On a
                            // miss, a name found in the bundled masks folder is decoded from
                            // assets; otherwise the source is treated as a path relative to the
                            // files dir.
                            Bitmap bitmap = ImageViewUtils.getImageCache(holder.itemView.getContext()).getSync(asset.getSource(), 512);
                            if (bitmap == null) {
                                if (masks.contains(asset.getSource())) {
                                    // try-with-resources closes the asset stream even when
                                    // decoding throws.
                                    try (InputStream stream = holder.itemView.getContext().getAssets().open("masks/" + asset.getSource())) {
                                        bitmap = BitmapFactory.decodeStream(stream);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    File file = new File(holder.itemView.getContext().getFilesDir(), asset.getSource());
                                    if (file.exists()) {
                                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    }
                                }
                                if (bitmap != null) {
                                    // Only decoded bitmaps are cached, so a missing file is looked
                                    // up again on every bind.
                                    ImageViewUtils.getImageCache(holder.itemView.getContext()).push(asset.getSource(), 512, bitmap);
                                }
                            }
                            Log.i(TAG, "onBindViewHolder: bitmap: " + bitmap + ", asset.getType(): " + asset.getType());
                            // A null bitmap, from a missing file or a failed decode, means this
                            // asset is skipped without notice.
                            if (bitmap != null) {
                                Log.i(TAG, "onBindViewHolder: bitmap size: width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                                // Types not listed are ignored. A null type would throw
                                // NullPointerException from the string switch, and the outer catch
                                // then skips the remaining assets and the surface step.
                                switch (asset.getType()) {
                                    case "mask":
                                        holder.ivPrintPhoto.setBitmapMask(bitmap);
                                        break;
                                    case "crop":
                                        holder.ivPrintPhoto.setBitmapCropFrame(bitmap);
                                        break;
                                    case "border":
                                        holder.ivPrintPhoto.setBitmapDashBorder(bitmap);
                                        break;
                                    // "foregroundEdit" also resets the foreground scale factor to
                                    // 1, while "foregroundPreview" leaves the factor as it is.
                                    case "foregroundEdit":
                                        holder.ivPrintPhoto.setBitmapForeground(bitmap);
                                        holder.ivPrintPhoto.setForegroundScaleFactor(1.0f);
                                        break;
                                    case "foregroundPreview":
                                        holder.ivPrintPhoto.setBitmapForeground(bitmap);
                                        break;
                                    // Sets the crop frame with scale factor 1 and, when the asset
                                    // has a relative target, replaces the 0.9 defaults with that
                                    // target's size.
                                    case "foregroundCrop":
                                        holder.ivPrintPhoto.setBitmapCropFrame(bitmap);
                                        holder.ivPrintPhoto.setCropFrameScaleFactor(1.0f);
                                        Target target = asset.getTarget();
                                        if (target != null && target.getRelative() != null) {
                                            Relative targetRelative = target.getRelative();
                                            float scaleFactorWidth;
                                            float scaleFactorHeight;

                                            // Relative sizes are read in portrait terms, so a
                                            // rotatable product shown landscape swaps them. For
                                            // example, a relative size of 0.8 wide by 0.6 high
                                            // gives factors 0.8 by 0.6 for a portrait item and 0.6
                                            // by 0.8 for a landscape one.
                                            if (isRotatable) {
                                                if (item.isPortrait()) {
                                                    scaleFactorWidth = targetRelative.getWidth();
                                                    scaleFactorHeight = targetRelative.getHeight();
                                                } else {
                                                    scaleFactorWidth = targetRelative.getHeight();
                                                    scaleFactorHeight = targetRelative.getWidth();
                                                }
                                            } else {
                                                scaleFactorWidth = targetRelative.getWidth();
                                                scaleFactorHeight = targetRelative.getHeight();
                                            }

                                            Log.i(TAG, "instantiateItem: scaleFactorWidth = " + scaleFactorWidth);
                                            Log.i(TAG, "instantiateItem: scaleFactorHeight = " + scaleFactorHeight);
                                            holder.ivPrintPhoto.setTargetWidthFactor(scaleFactorWidth);
                                            holder.ivPrintPhoto.setTargetHeightFactor(scaleFactorHeight);
                                        }
                                        break;
                                }
                            }
                        }
                    }
                } else if (product.getMop() == 2) {
                    Log.i(TAG, "onBindViewHolder: MOP v2");
                    // The MOP version is passed to the view before any MOP 2 bitmaps are set.
                    holder.ivPrintPhoto.setMopVersion(product.getMop());
                    OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
                    if (overlaysPreviews != null) {
                        String defaultOrientation = overlaysPreviews.getDefaultOrientation();  // e.g. landscape, portrait
                        Log.i(TAG, "onBindViewHolder: defaultOrientation = " + defaultOrientation);
                        // && binds tighter than ||, so this is true only when the item's
                        // orientation differs from the default. Any other orientation string gives
                        // false, and a null one throws, which the outer catch handles.
                        boolean needToRotate = defaultOrientation.equals("landscape") && item.isPortrait()
                            || defaultOrientation.equals("portrait") && !item.isPortrait();
                        Log.i(TAG, "onBindViewHolder: needToRotate = " + needToRotate);
                        // Check mask:
                        Mask mask = overlaysPreviews.getMask();
                        if (mask != null) {
                            // Rotated variants are read from files/rotated and their pressed
                            // borders from files/rotated/pressed. Otherwise the source is read
                            // from the files dir and its border from files/pressed. Each missing
                            // file skips only that layer.
                            if (isRotatable && needToRotate) {
                                File rootDir = new File(holder.itemView.getContext().getFilesDir(), "rotated");
                                File maskFile = new File(rootDir, mask.getSource());
                                if (maskFile.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(maskFile.getAbsolutePath());
                                    holder.ivPrintPhoto.setBitmapMask(bitmap);
                                    // Turns off the dashed border once a mask bitmap is set; this
                                    // runs only when the mask file exists.
                                    holder.ivPrintPhoto.setDrawDashBorder(false);
                                }
                                File pressedDir = new File(rootDir, "pressed");
                                File borderFile = new File(pressedDir, mask.getSource());
                                if (borderFile.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(borderFile.getAbsolutePath());
                                    holder.ivPrintPhoto.setBitmapCrop(bitmap);
                                }
                            } else {
                                File maskFile = new File(holder.itemView.getContext().getFilesDir(), mask.getSource());
                                if (maskFile.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(maskFile.getAbsolutePath());
                                    holder.ivPrintPhoto.setBitmapMask(bitmap);
                                    holder.ivPrintPhoto.setDrawDashBorder(false);
                                }
                                File pressedDir = new File(holder.itemView.getContext().getFilesDir(), "pressed");
                                File borderFile = new File(pressedDir, mask.getSource());
                                if (borderFile.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(borderFile.getAbsolutePath());
                                    holder.ivPrintPhoto.setBitmapCrop(bitmap);
                                }
                            }
                        }
                        OverlayV2 overlay = overlaysPreviews.getOverlay();
                        if (overlay != null) {
                            // The unrotated overlay file must exist even on the rotate path,
                            // because the rotated variant and its pressed border are only checked
                            // inside this test.
                            File overlayFile = new File(holder.itemView.getContext().getFilesDir(), overlay.getSource());
                            if (overlayFile.exists()) {
                                if (isRotatable && needToRotate) {
                                    File rootDir = new File(holder.itemView.getContext().getFilesDir(), "rotated");
                                    File rotatedOverlayFile = new File(rootDir, overlay.getSource());
                                    if (rotatedOverlayFile.exists()) {
                                        Bitmap bitmap = BitmapFactory.decodeFile(rotatedOverlayFile.getAbsolutePath());
                                        holder.ivPrintPhoto.setBitmapForeground(bitmap);
                                    }
                                    File pressedDir = new File(rootDir, "pressed");
                                    File borderFile = new File(pressedDir, overlay.getSource());
                                    if (borderFile.exists()) {
                                        Bitmap bitmap = BitmapFactory.decodeFile(borderFile.getAbsolutePath());
                                        holder.ivPrintPhoto.setBitmapCropFrame(bitmap);
                                    }
                                } else {
                                    Bitmap bitmap = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());
                                    holder.ivPrintPhoto.setBitmapForeground(bitmap);
                                    File pressedDir = new File(holder.itemView.getContext().getFilesDir(), "pressed");
                                    File borderFile = new File(pressedDir, overlay.getSource());
                                    if (borderFile.exists()) {
                                        Bitmap bitmap2 = BitmapFactory.decodeFile(borderFile.getAbsolutePath());
                                        holder.ivPrintPhoto.setBitmapCropFrame(bitmap2);
                                    }

                                }

                            }

                            // Both scale factors are reset to 1 whenever the overlay entry exists,
                            // even if none of its files were found.
                            holder.ivPrintPhoto.setForegroundScaleFactor(1.0f);
                            holder.ivPrintPhoto.setCropFrameScaleFactor(1.0f);
                            TargetV2 overlayTarget = overlay.getTarget();
                            if (overlayTarget != null) {
                                float overlayWidth;
                                float overlayHeight;
                                float widthBleedFactor;
                                float heightBleedFactor;
                                // Target factors are the overlay target size times the bleed
                                // factors, with both swapped for a rotated item. For example, a
                                // target of 0.9 by 0.7 with width bleed 1.05 and height bleed 1.1
                                // gives 0.945 by 0.77 unrotated. Rotated, it gives width 0.7 × 1.1
                                // = 0.77 and height 0.9 × 1.05 = 0.945.
                                if (isRotatable && needToRotate) {
                                    overlayWidth = overlayTarget.getHeight();
                                    overlayHeight = overlayTarget.getWidth();
                                    widthBleedFactor = ProductUtils.getTargetHeightBleedFactor(product);
                                    heightBleedFactor = ProductUtils.getTargetWidthBleedFactor(product);
                                } else {
                                    overlayWidth = overlayTarget.getWidth();
                                    overlayHeight = overlayTarget.getHeight();
                                    widthBleedFactor = ProductUtils.getTargetWidthBleedFactor(product);
                                    heightBleedFactor = ProductUtils.getTargetHeightBleedFactor(product);
                                }

                                Log.i(TAG, "onBindViewHolder: overlay target Width = " + overlayWidth);
                                Log.i(TAG, "onBindViewHolder: overlay target Height = " + overlayHeight);
                                Log.i(TAG, "onBindViewHolder: targetWidthBleedFactor = " + widthBleedFactor);
                                Log.i(TAG, "onBindViewHolder: targetHeightBleedFactor = "
                                    + heightBleedFactor);

                                float scaleFactorWidth = overlayWidth * widthBleedFactor;
                                float scaleFactorHeight = overlayHeight * heightBleedFactor;

                                Log.i(TAG, "onBindViewHolder: [overlay] scaleFactorWidth = " + scaleFactorWidth);
                                Log.i(TAG, "onBindViewHolder: [overlay] scaleFactorHeight = " + scaleFactorHeight);

                                holder.ivPrintPhoto.setTargetWidthFactor(scaleFactorWidth);
                                holder.ivPrintPhoto.setTargetHeightFactor(scaleFactorHeight);
                                // Marks that the bleed is already included, so the surface step
                                // does not multiply by the bleed factors a second time.
                                skipOverlays = true;
                            }

                        }
                    }
                }

                // A null edit method throws here; the catch below then skips only the surface
                // scaling.
                String editMethod = product.getEditMethod();
                Log.i(TAG, "onBindViewHolder: editMethod = " + editMethod);
                // Surface products take target offsets, ratios and bleed factors from ProductUtils
                // and turn the current target factors into surface factors plus final target
                // factors.
                if (editMethod.equalsIgnoreCase("surface")) {
                    float xOffset = ProductUtils.getTargetXOffset(product);
                    float yOffset = ProductUtils.getTargetYOffset(product);
                    Log.i(TAG, "onBindViewHolder: xOffset = " + xOffset);
                    Log.i(TAG, "onBindViewHolder: yOffset = " + yOffset);
                    float targetWidthRatio = ProductUtils.getTargetWidthRatio(product);
                    float targetHeightRatio = ProductUtils.getTargetHeightRatio(product);
                    Log.i(TAG, "onBindViewHolder: targetWidthRatio = " + targetWidthRatio);
                    Log.i(TAG, "onBindViewHolder: targetHeightRatio = " + targetHeightRatio);
                    float targetWidthBleedFactor = ProductUtils.getTargetWidthBleedFactor(product);
                    float targetHeightBleedFactor = ProductUtils.getTargetHeightBleedFactor(product);
                    Log.i(TAG, "onBindViewHolder: targetWidthBleedFactor = " + targetWidthBleedFactor);
                    Log.i(TAG, "onBindViewHolder: targetHeightBleedFactor = "
                        + targetHeightBleedFactor);

                    float scaleFactorWidth = 0;
                    float scaleFactorHeight = 0;
                    // For a rotatable landscape item, the bleed is applied swapped (width × height
                    // bleed) unless already included, and the x and y offsets are swapped. Without
                    // an overlay target, starting from 0.9 by 0.9 with width bleed 1.1, height
                    // bleed 1.2, width ratio 0.5 and height ratio 0.8: the factors become 1.08 by
                    // 0.99, and the final width is 0.99 × 0.8 = 0.792 and the final height is 1.08
                    // × 0.5 = 0.54.
                    if (isRotatable && !item.isPortrait()) {
                        if (!skipOverlays) {
                            holder.ivPrintPhoto.setTargetWidthFactor(holder.ivPrintPhoto.getTargetWidthFactor() * targetHeightBleedFactor);
                            holder.ivPrintPhoto.setTargetHeightFactor(holder.ivPrintPhoto.getTargetHeightFactor() * targetWidthBleedFactor);
                        }

                        // Surface factors are taken after the bleed and before the ratios, so the
                        // surface keeps the bleed-scaled size while the target is scaled further.
                        holder.ivPrintPhoto.setSurfaceWidthFactor(holder.ivPrintPhoto.getTargetWidthFactor());
                        holder.ivPrintPhoto.setSurfaceHeightFactor(holder.ivPrintPhoto.getTargetHeightFactor());
                        holder.ivPrintPhoto.setSurfaceXOffset(yOffset);
                        holder.ivPrintPhoto.setSurfaceYOffset(xOffset);
                        // With an overlay target, each axis keeps its own factor and only the
                        // ratios are swapped. Without one, the height factor feeds the final width
                        // and the width factor feeds the final height.
                        scaleFactorWidth = skipOverlays ? holder.ivPrintPhoto.getTargetWidthFactor() * targetHeightRatio
                            : holder.ivPrintPhoto.getTargetHeightFactor() * targetHeightRatio;

                        scaleFactorHeight = skipOverlays ? holder.ivPrintPhoto.getTargetHeightFactor() * targetWidthRatio
                            : holder.ivPrintPhoto.getTargetWidthFactor() * targetWidthRatio;
                    } else {
                        // Unswapped path: with the same numbers as above, 0.9 by 0.9 becomes 0.99
                        // by 1.08 after bleed, and then 0.495 by 0.864 after the ratios.
                        if (!skipOverlays) {
                            holder.ivPrintPhoto.setTargetWidthFactor(holder.ivPrintPhoto.getTargetWidthFactor() * targetWidthBleedFactor);
                            holder.ivPrintPhoto.setTargetHeightFactor(holder.ivPrintPhoto.getTargetHeightFactor() * targetHeightBleedFactor);
                        }
                        holder.ivPrintPhoto.setSurfaceWidthFactor(holder.ivPrintPhoto.getTargetWidthFactor());
                        holder.ivPrintPhoto.setSurfaceHeightFactor(holder.ivPrintPhoto.getTargetHeightFactor());
                        holder.ivPrintPhoto.setSurfaceXOffset(xOffset);
                        holder.ivPrintPhoto.setSurfaceYOffset(yOffset);
                        scaleFactorWidth = holder.ivPrintPhoto.getTargetWidthFactor() * targetWidthRatio;
                        scaleFactorHeight = holder.ivPrintPhoto.getTargetHeightFactor() * targetHeightRatio;
                    }
                    // The surface background colour comes from the product and is applied on both
                    // orientation paths.
                    int backgroundColor = ProductUtils.getSurfaceBackgroundColor(product);
                    holder.ivPrintPhoto.setSurfaceColor(backgroundColor);
                    Log.i(TAG, "onBindViewHolder: [final] scaleFactorWidth = " + scaleFactorWidth);
                    Log.i(TAG, "onBindViewHolder: [final] scaleFactorHeight = " + scaleFactorHeight);

                    // Overwrites the bleed-scaled target factors with the ratio-scaled values; the
                    // surface factors set above are left unchanged.
                    holder.ivPrintPhoto.setTargetWidthFactor(scaleFactorWidth);
                    holder.ivPrintPhoto.setTargetHeightFactor(scaleFactorHeight);

                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                // Short side over long side, so the value is at most 1. For example, 100 by 150 mm
                // gives 0.667. If both sizes are zero, 0/0 gives NaN.
                float layoutRatio = Math.min(targetWidthMM, targetHeightMM) * 1.0f / Math.max(targetWidthMM, targetHeightMM);

                RectF layoutRect;
                // A rotatable product follows the item's orientation. Otherwise the product's own
                // shape decides, and a square target takes the landscape branch with ratio 1,
                // which fills the unit rect. For example, a portrait item with ratio 0.667 gets
                // RectF(0, 0, 0.667, 1).
                if (product.getSpecifications().isRotatable()) {
                    if (item.isPortrait()) {
                        layoutRect = new RectF(0f, 0f, layoutRatio, 1f);
                    } else {
                        layoutRect = new RectF(0f, 0f, 1f, layoutRatio);
                    }
                } else {
                    if (targetHeightMM > targetWidthMM) {
                        layoutRect = new RectF(0f, 0f, layoutRatio, 1f);
                    } else {
                        layoutRect = new RectF(0f, 0f, 1f, layoutRatio);
                    }
                }
                Log.i(TAG, "onBindViewHolder: layoutRect: " + layoutRect);
                holder.ivPrintPhoto.setTargetBounds(layoutRect);
                // Edit mode is turned off, so the row shows a preview rather than an editable
                // photo.
                holder.ivPrintPhoto.setEditMode(false);
                // The quantity text is set on every bind, so a recycled row never keeps the
                // previous item's count.
                holder.tvQuantity.setText("" + printItems.get(position).getQuantity());

                // Posted so that it runs after the view has been laid out, when its width and
                // measured target bounds are known. A width of zero hides both delete views.
                holder.ivPrintPhoto.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (holder.ivPrintPhoto.getWidth() > 0) {
                                    holder.ivDelete.setVisibility(View.VISIBLE);
                                    holder.ivDeleteEx.setVisibility(View.VISIBLE);

                                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.ivDelete.getLayoutParams();
                                    // Places the delete views 35 px above the target's top and 35
                                    // px in from its right edge, with both margins clamped at 0.
                                    // For example, a view 600 wide with target top 40 and right
                                    // 550 gives a top margin of 5 and an end margin of 15.
                                    int topMargin = Math.max(0,
                                        holder.ivPrintPhoto.getTargetBoundsMeasuredPage().top - 35);
                                    int endMargin = Math.max(0,
                                        holder.ivPrintPhoto.getWidth() - holder.ivPrintPhoto.getTargetBoundsMeasuredPage().right - 35);

                                    try {
                                        // When a foreground is set, the margins follow the first
                                        // overlay's first asset's relative rect instead. If any
                                        // part of that chain is missing, the throw is caught and
                                        // the target-bound margins above are kept.
                                        if (holder.ivPrintPhoto.getBitmapForeground() != null) {
                                            float top =
                                                product.getOverlays().get(0).getAssets().get(0).getTarget().getRelative().getY();
                                            float right =
                                                product.getOverlays().get(0).getAssets().get(0).getTarget().getRelative().getX()
                                                    + product.getOverlays().get(0).getAssets().get(0).getTarget().getRelative().getWidth();

                                            // For example, relative y 0.1 in an 800 px tall view
                                            // gives 80 − 35 = 45. Relative x 0.1 plus width 0.8
                                            // gives right 0.9, so a 600 px wide view gives 600 −
                                            // 540 − 35 = 25.
                                            topMargin = Math.max(0, (int) (top * holder.ivPrintPhoto.getHeight()) - 35);
                                            endMargin = Math.max(0, (int) (holder.ivPrintPhoto.getWidth()
                                                - right * holder.ivPrintPhoto.getWidth()) - 35);
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }

                                    // Both delete views get the same margins, and requestLayout is
                                    // needed for the changed params to take effect.
                                    params.setMargins(0, topMargin, endMargin, 0);
                                    holder.ivDelete.requestLayout();

                                    ConstraintLayout.LayoutParams frmDeleteParams =
                                        (ConstraintLayout.LayoutParams) holder.ivDeleteEx.getLayoutParams();
                                    frmDeleteParams.setMargins(0, topMargin, endMargin, 0);
                                    holder.ivDeleteEx.requestLayout();

                                    Log.i(TAG, "onBindViewHolder: TargetBoundsMeasuredPage: "
                                        + holder.ivPrintPhoto.getTargetBoundsMeasuredPage()
                                        + ", ForegroundImageRect: " + holder.ivPrintPhoto.getForegroundImageRect()
                                        + ", topMargin: " + topMargin + ", endMargin: " + endMargin);
                                } else {
                                    holder.ivDelete.setVisibility(View.INVISIBLE);
                                    holder.ivDeleteEx.setVisibility(View.INVISIBLE);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                );
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Counts rows, not photos; the photo total including quantities is getTotalPhotos.
        return printItems.size();
    }

    /**
     * Replaces any earlier listener; passing null turns off all callbacks.
     */
    public void setOnItemClickListener(OnItemClickListener ItemClickListener) {
        this.mItemClickListener = ItemClickListener;
    }

    /**
     * Returns the live internal list rather than a copy, so callers see row removals and quantity
     * changes, and any change they make affects the adapter without a refresh.
     */
    public List<PrintItem> getPrintItems() {
        return printItems;
    }

    /**
     * Adds up the quantities of all items, so 3 items with quantities 2, 1 and 4 give 7. The plus
     * button checks this total against the product limit.
     */
    private int getTotalPhotos() {
        int totalPhotos = 0;
        try {
            for (PrintItem printItem : printItems) {
                totalPhotos += printItem.getQuantity();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return totalPhotos;
    }

    /**
     * An inner, non-static class, so the click handlers can reach the adapter's list, listener and
     * getTotalPhotos.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        EditPhotoViewV2 ivPrintPhoto;
        ImageView ivMinus, ivPlus;
        TextView tvQuantity;
        ImageView ivDelete, ivDeleteEx;

        ViewHolder(View itemView) {
            super(itemView);
            // All lookups and listener setup share one try, so a missing view id stops the
            // remaining listeners from being attached.
            try {
                ivPrintPhoto = itemView.findViewById(R.id.ivPrintPhoto);
                ivMinus = itemView.findViewById(R.id.ivMinus);
                ivPlus = itemView.findViewById(R.id.ivPlus);
                tvQuantity = itemView.findViewById(R.id.tvQuantity);
                ivDelete = itemView.findViewById(R.id.ivDelete);
                ivDeleteEx = itemView.findViewById(R.id.ivDeleteEx);

                ivPrintPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        try {
                            // getAdapterPosition returns -1 (NO_POSITION) while an update is
                            // pending; get(-1) then throws, and the catch ignores the click.
                            int position = getAdapterPosition();
                            Log.i(TAG, "onClick: ivPrintPhoto position = " + position);

                            if (mItemClickListener != null) {
                                mItemClickListener.onClickPrintItem(position, printItems.get(position));
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });

                ivMinus.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        try {
                            int position = getAdapterPosition();
                            Log.i(TAG, "onClick: ivMinus position = " + position);

                            // The quantity never drops below 1; at 1 it stays 1, but the text is
                            // still reset and the listener is still told.
                            printItems.get(position).setQuantity(Math.max(1, printItems.get(position).getQuantity() - 1));
                            tvQuantity.setText("" + printItems.get(position).getQuantity());
                            if (mItemClickListener != null) {
                                mItemClickListener.onClickMinusQuantity();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                    }
                });

                ivPlus.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        try {
                            int position = getAdapterPosition();
                            // The limit is checked against the total before adding one. With a
                            // maximum of 10, a total of 9 allows the step to 10, while a total of
                            // 10 shows the toast and leaves the listener uncalled.
                            int totalPhotos = getTotalPhotos();

                            if (totalPhotos >= ProductUtils.getMaxPhotosForSelectedProduct(itemView.getContext())) {
                                ToastUtils.showToast(itemView.getContext(), itemView.getContext().getResources()
                                    .getString(R.string.txt_maximum_number_of_photos_exceeded_));
                            } else {
                                Log.i(TAG, "onClick: ivPlus position = " + position);

                                printItems.get(position).setQuantity(printItems.get(position).getQuantity() + 1);
                                tvQuantity.setText(
                                    "" + printItems.get(position).getQuantity());
                                if (mItemClickListener != null) {
                                    mItemClickListener.onClickPlusQuantity();
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });

                ivDeleteEx.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        try {
                            int position = getAdapterPosition();
                            Log.i(TAG, "onClick: frmDelete position = "+position);

                            // Removes the item from the adapter's list, redraws every row, and
                            // only then tells the listener, which sees the list already shortened.
                            printItems.remove(position);
                            notifyDataSetChanged();
                            if (mItemClickListener != null) {
                                mItemClickListener.onClickDeleteItem();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override public void onClick(View view) {
            Log.i(TAG, "onClick: ");
        }
    }

    /**
     * Every callback runs after the adapter has already changed its list and the row's text. The
     * item-click callback gets the row position and the PrintItem at that position.
     */
    public interface OnItemClickListener {
        void onClickDeleteItem();

        void onClickPlusQuantity();

        void onClickMinusQuantity();

        void onClickPrintItem(int position, PrintItem printItem);
    }
}
