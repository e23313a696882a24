/*
 * Builds one page's views from a list of Page records and keeps them tied to storage. addImages
 * empties the container and this class's lists, then places each element through
 * PageViewBuilder.addView at its fractional layout rectangle. Pictures get a Bitmap from render at
 * the size addView gave them, and captions get an edit field. Photo views are kept with their Page
 * in photoPages, which onTapPhoto uses to swap two photos' content and render both again. Typed
 * text and swaps are written back at once with Pages.insertOrUpdate, and render reads mapPageMask
 * on every call, so masks must be put in through getMapPageMask before drawing.
 */
package com.dranoto.asset.ixritra.ui.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v3.effect.MvEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Places a page's elements through its PageViewBuilder: photos (BOOK) and template pictures (IMAGE) cropped,
 * turned, flipped, filtered and masked into their layout rectangles, captions (CAPTION) as text fields that save
 * what is typed. With tap-tap swap, tapping one photo and then another swaps them and saves both.
 * This builder has no long-click action, DPI warning or add-photo button, so those settings change nothing.
 */
public class PageControllerBuilder {
    private final Context context;
    private final PageViewBuilder pageViewBuilder;
    /**
     * Read by render at draw time, so a mask added after addImages shows only once that element is
     * rendered again.
     */
    private final Map<String, String> mapPageMask = new HashMap<>();
    private final List<AppCompatEditText> captionList = new ArrayList<>();
    private final List<ImageView> imageAssetList = new ArrayList<>();
    /**
     * Holds each photo view with the Page it shows, so a tap can find both Pages to swap; CAPTION
     * and IMAGE elements are never put in it.
     */
    private final Map<ImageView, Page> photoPages = new HashMap<>();
    private boolean enableClickImageAction;
    private boolean tapTapSwapMode;
    /**
     * The first-tapped photo waiting for a second tap; null when none is selected.
     */
    private ImageView selectedPhoto;

    /**
     * The context may be null: the page container's is used then. The page's shape and number come with the
     * builder's container (its layout size) and the builder's start page.
     */
    public PageControllerBuilder(Context context, float pageRatio, int pageIndex, PageViewBuilder pageViewBuilder) {
        this.context = context != null ? context : pageViewBuilder.getContainer().getContext();
        this.pageViewBuilder = pageViewBuilder;
    }

    public void setEnableClickImageAction(boolean enableClickImageAction) {
        this.enableClickImageAction = enableClickImageAction;
    }

    public void setTapTapSwapMode(boolean tapTapSwapMode) {
        this.tapTapSwapMode = tapTapSwapMode;
    }

    public void setEnableLongClickImageAction(boolean enableLongClickImageAction) {
    }

    public void setDisableDpiCheck(boolean disableDpiCheck) {
    }

    public void setHideAddPhotoButton(boolean hideAddPhotoButton) {
    }

    public void setNonBook(boolean nonBook) {
    }

    /** Mask image files of the photo elements, by page element id. */
    public Map<String, String> getMapPageMask() {
        return mapPageMask;
    }

    public List<AppCompatEditText> getCaptionList() {
        return captionList;
    }

    /** The template pictures' views, in the order of the elements. */
    public List<ImageView> getImageAssetList() {
        return imageAssetList;
    }

    /** Replaces the page's views with the elements' (faded in when animate). */
    public void addImages(List<Page> pages, boolean animate) {
        // Everything from an earlier call is dropped first, including a pending selection, so the
        // lists and the swap map hold only the views of this call's pages.
        pageViewBuilder.clear();
        captionList.clear();
        imageAssetList.clear();
        photoPages.clear();
        selectedPhoto = null;
        for (Page page : pages) {
            // The layout rectangle is in fractions of the container: left 0.1 and right 0.5 on a
            // 1000 px wide container give a 400 px wide view placed 100 px in.
            RectF relative = new RectF(page.getLayoutRect().getLeft(), page.getLayoutRect().getTop(),
                    page.getLayoutRect().getRight(), page.getLayoutRect().getBottom());
            if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                captionList.add(pageViewBuilder.addView(caption(page, relative), relative));
            } else {
                ImageView view = pageViewBuilder.addView(new AppCompatImageView(context), relative);
                // addView has just set the view's layout width and height from the fractions, so
                // the picture is rendered at the exact pixel size it fills; rendering before
                // addView would leave no size to use.
                view.setImageBitmap(render(page, view.getLayoutParams().width, view.getLayoutParams().height));
                if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.IMAGE) {
                    imageAssetList.add(view);
                } else {
                    // Every element that is neither CAPTION nor IMAGE is handled as a photo that
                    // can be swapped.
                    photoPages.put(view, page);
                    // Both flags are read here, once per element, so changing them later has
                    // effect only at the next addImages.
                    if (enableClickImageAction && tapTapSwapMode) {
                        view.setOnClickListener(v -> onTapPhoto((ImageView) v));
                    }
                }
            }
        }
        // The whole container starts transparent and fades to opaque, so all elements appear
        // together.
        if (animate) {
            pageViewBuilder.getContainer().setAlpha(0);
            pageViewBuilder.getContainer().animate().alpha(1);
        }
    }

    private AppCompatEditText caption(Page page, RectF relative) {
        AppCompatEditText editText = new AppCompatEditText(context);
        editText.setBackground(null);
        editText.setPadding(0, 0, 0, 0);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        // The text fills 60% of the caption's height in pixels: a caption 0.05 of a 2000 px tall
        // container is 100 px tall and gets 60 px text. This needs the container's layout height
        // to be a set pixel size.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, relative.height() * pageViewBuilder.getContainer().getLayoutParams().height * 0.6f);
        // The stored text is set before the watcher is added, so filling the field does not write
        // the Page back.
        editText.setText(page.getText());
        if (page.getPageElementExtra() != null) {
            editText.setHint(page.getPageElementExtra().getHintText());
        }
        if (page.getTextColor() != null) {
            editText.setTextColor(page.getTextColor());
        }
        editText.setRotation(degrees(page.getRotate()));
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Each change saves the whole Page, so the stored caption is current without a
            // separate save step.
            public void afterTextChanged(Editable s) {
                page.setText(s.toString());
                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page);
            }
        });
        return editText;
    }

    /** First tap selects a photo, a tap on another swaps the two photos, a second tap on it lets it go. */
    private void onTapPhoto(ImageView view) {
        if (selectedPhoto == null) {
            selectedPhoto = view;
            // The selection is shown by dimming the photo to 60% opacity.
            view.setAlpha(0.6f);
            return;
        }
        // The selection is cleared and its opacity restored first, so both a cancel and a swap end
        // with no photo selected.
        ImageView other = selectedPhoto;
        selectedPhoto = null;
        other.setAlpha(1f);
        if (other == view) {
            return;
        }
        // Only the picture content moves: file, filter, rotation, flip and crop. Each Page keeps
        // its id and layout rectangle, so each photo now fills the other's slot. The five values
        // of a are kept in locals because a's setters overwrite them before b takes them.
        Page a = photoPages.get(other);
        Page b = photoPages.get(view);
        String filePath = a.getFilePath();
        String filter = a.getFilter();
        String rotate = a.getRotate();
        String flip = a.getFlip();
        Page.Rect sourceRect = a.getSourceRect();
        a.setFilePath(b.getFilePath());
        a.setFilter(b.getFilter());
        a.setRotate(b.getRotate());
        a.setFlip(b.getFlip());
        a.setSourceRect(b.getSourceRect());
        b.setFilePath(filePath);
        b.setFilter(filter);
        b.setRotate(rotate);
        b.setFlip(flip);
        b.setSourceRect(sourceRect);
        for (Page page : new Page[]{a, b}) {
            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page);
        }
        // Each view is rendered again at its own size, so a crop taken in a wide slot is fitted to
        // the shape of the slot it moved into.
        other.setImageBitmap(render(a, other.getLayoutParams().width, other.getLayoutParams().height));
        view.setImageBitmap(render(b, view.getLayoutParams().width, view.getLayoutParams().height));
    }

    /**
     * A null rotation throws NullPointerException and text that is not a number throws
     * NumberFormatException, both RuntimeExceptions caught here, so either gives 0; "90" gives 90.
     */
    private static float degrees(String rotate) {
        try {
            return Float.parseFloat(rotate);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The element drawn at its size: its crop fitted to the size, turned, flipped, filtered and masked. */
    private Bitmap render(Page page, int width, int height) {
        // The file is down-sampled by powers of two while its longer side stays at least the
        // view's longer side: a 4000 px photo for a 600 x 400 view is decoded at sample 4, 1000
        // px.
        Bitmap source = ImageViewUtils.decodeFile(page.getFilePath(), Math.max(width, height));
        // A file that does not decode gives null, so the view shows nothing; without a positive
        // size there is nothing to draw into, so the decoded picture goes back as it is.
        if (source == null || width <= 0 || height <= 0) {
            return source;
        }
        Page.Rect rect = page.getSourceRect();
        // A missing source rectangle means the whole picture, in the same 0..1 fractions.
        RectF sourceRect = rect != null ? new RectF(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom()) : new RectF(0, 0, 1, 1);
        float rotation = degrees(page.getRotate());
        // IxriTraUiEngine gets the target's aspect ratio, width over height (1.5 for 300 x 200);
        // the flip applies only when the stored value is exactly "true".
        RectF crop = IxriTraUiEngine.prepareSourceRect(sourceRect, source.getWidth(), source.getHeight(), rotation, 1f * width / height);
        Matrix matrix = IxriTraUiEngine.prepareMatrix(crop, source.getWidth(), source.getHeight(), rotation, "true".equals(page.getFlip()), width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The filter name becomes a colour filter on the paint, so the colour change happens as
        // the photo is drawn.
        paint.setColorFilter(MvEffects.getColorFilter(page.getFilter()));
        canvas.drawBitmap(source, matrix, paint);
        // Masks are looked up by the element id as text.
        String maskPath = mapPageMask.get("" + page.getId());
        Bitmap mask = maskPath != null ? BitmapFactory.decodeFile(maskPath) : null;
        if (mask != null) {
            Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // DST_IN keeps the photo's pixels only where the mask, stretched over the whole
            // bitmap, is opaque, and makes the rest transparent.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(mask, null, new Rect(0, 0, width, height), maskPaint);
        }
        return bitmap;
    }
}
