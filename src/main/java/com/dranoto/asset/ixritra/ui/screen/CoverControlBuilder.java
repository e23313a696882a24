package com.dranoto.asset.ixritra.ui.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.effect.MvEffects;
import com.dranoto.v3.ixritra.style.Font;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.item.Relative;
import ai.dalridex.ixritra.opencart.templates.item.Section;
import ai.ixritra.aibooks.products.ProductUtils;

/**
 * Lays a book cover out in a page view builder from its layout's cover section (template pictures, the photo
 * slot, the title and subtitle) and fills it from the book: cover photos with their crop, turn, flip and filter,
 * the texts in the book's font. Either the front cover alone, or back cover, spine and front cover side by side.
 */
public class CoverControlBuilder {
    private static final RectF DEFAULT_PHOTO = new RectF(0.1f, 0.08f, 0.9f, 0.7f);

    private final float coverAspectRatio;
    private final PageViewBuilder pageViewBuilder;
    private boolean fillBgColor = true;
    private boolean enableEdit = true;
    private int currentFocusedIndex;
    private Section cover;
    private final ImageView[] photoViews = new ImageView[2];
    private final RectF[] photoRects = new RectF[2];
    private float coverWidth = 1f;
    private final List<EditText> captions = new ArrayList<>();

    public CoverControlBuilder(float coverAspectRatio, PageViewBuilder pageViewBuilder) {
        this.coverAspectRatio = coverAspectRatio;
        this.pageViewBuilder = pageViewBuilder;
    }

    /** The type of the cover layout of that name; a downloaded template not listed yet is DOWNLOAD, else TEMPLATE. */
    public static CoverLayoutEngine.COVER_TYPE getCoverType(Context context, String coverTemplate) {
        CoverLayoutEngine.COVER_TYPE type = CoverLayoutEngine.getCoverType(coverTemplate);
        if (type != null) {
            return type;
        }
        return TemplateManager.getTemplateFromCache(context, coverTemplate) != null ? CoverLayoutEngine.COVER_TYPE.DOWNLOAD : CoverLayoutEngine.COVER_TYPE.TEMPLATE;
    }

    /** Whether the cover paints its own background colour over the container's. */
    public void setFillBgColor(boolean fillBgColor) {
        this.fillBgColor = fillBgColor;
    }

    /** Whether the texts can be typed in and the photos tapped. */
    public void setEnableEdit(boolean enableEdit) {
        this.enableEdit = enableEdit;
    }

    /** 0 the front cover, 1 the back cover. */
    public int getCurrentFocusedIndex() {
        return currentFocusedIndex;
    }

    public void setCurrentFocusedIndex(int currentFocusedIndex) {
        this.currentFocusedIndex = currentFocusedIndex;
    }

    public void selectFrontCover() {
        IxriTraUiEngine.getInstance().setSelectedCoverPhotoIndex(0);
    }

    public void unSelectAllCoverPhotos() {
        IxriTraUiEngine.getInstance().setSelectedCoverPhotoIndex(-1);
    }

    /** The title and subtitle fields, in that order (none when the cover has no text). */
    public List<EditText> getCaptions() {
        return captions;
    }

    /** The photo slot in fractions of one cover. */
    public RectF getPhotoRect() {
        return getPhotoRect(cover);
    }

    /** The photo slot of a cover section in fractions of the cover; a cover without one gets the default slot. */
    public static RectF getPhotoRect(Section cover) {
        if (cover != null && cover.getAssets() != null) {
            for (Asset asset : cover.getAssets()) {
                if ("PHOTO".equalsIgnoreCase(asset.getType())) {
                    return toRect(asset.getTarget().getRelative());
                }
            }
        }
        return DEFAULT_PHOTO;
    }

    /** Clears the focus of the texts and closes the keyboard. */
    public void clearFocusForAllCaptions(Context context) {
        for (EditText caption : captions) {
            caption.clearFocus();
        }
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(pageViewBuilder.getContainer().getWindowToken(), 0);
        }
    }

    private static RectF toRect(Relative relative) {
        return new RectF(relative.getLeft(), relative.getTop(), relative.getRight(), relative.getBottom());
    }

    /** A rectangle of one cover placed on the cover at the given left edge and width (fractions of the container). */
    private static RectF onCover(RectF rect, float left, float width) {
        return new RectF(left + rect.left * width, rect.top, left + rect.right * width, rect.bottom);
    }

    /**
     * Lays the cover of the named layout out: the front cover alone, or with drawFrontAndBack the back cover, spine
     * and front cover side by side (the front on the right, or on the left with rtl).
     */
    public void layout(Context context, boolean drawFrontAndBack, boolean rtl, String coverTemplate, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        pageViewBuilder.clear();
        captions.clear();
        photoViews[0] = photoViews[1] = null;
        cover = TemplateUtil.getCoverSection(context, coverTemplate);
        if (fillBgColor) {
            pageViewBuilder.setBackgroundColor(TemplateUtil.getCoverBackgroundColor(context, coverTemplate));
        }
        coverWidth = 1f;
        float frontLeft = 0f;
        float backLeft = 0f;
        if (drawFrontAndBack) {
            coverWidth = Math.min(0.5f, pageViewBuilder.getContainer().getLayoutParams().height * coverAspectRatio / pageViewBuilder.getContainer().getLayoutParams().width);
            frontLeft = rtl ? 0f : 1f - coverWidth;
            backLeft = rtl ? 1f - coverWidth : 0f;
        }
        List<Asset> assets = cover != null && cover.getAssets() != null ? cover.getAssets() : new ArrayList<>();
        boolean hasPhoto = false;
        for (Asset asset : assets) {
            RectF rect = toRect(asset.getTarget().getRelative());
            if ("IMAGE".equalsIgnoreCase(asset.getType()) && asset.getSource() != null) {
                String url = asset.getSource().getResized() != null && !asset.getSource().getResized().isEmpty() ? asset.getSource().getResized().get(0) : asset.getSource().getOriginal();
                File file = new File(TemplateUtil.getTemplateFolder(context, coverTemplate), new File(url).getName());
                ImageView image = pageViewBuilder.addView(new ImageView(context), onCover(rect, frontLeft, coverWidth));
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            } else if ("PHOTO".equalsIgnoreCase(asset.getType()) && !hasPhoto) {
                hasPhoto = true;
                addPhotoViews(context, rect, drawFrontAndBack, frontLeft, backLeft, coverWidth);
            } else if ("TEXT".equalsIgnoreCase(asset.getType()) && captions.size() < 2) {
                addCaption(context, onCover(rect, frontLeft, coverWidth));
            }
        }
        if (!hasPhoto) {
            addPhotoViews(context, DEFAULT_PHOTO, drawFrontAndBack, frontLeft, backLeft, coverWidth);
        }
    }

    private void addPhotoViews(Context context, RectF rect, boolean drawFrontAndBack, float frontLeft, float backLeft, float coverWidth) {
        photoViews[0] = addPhotoView(context, onCover(rect, frontLeft, coverWidth), 0);
        if (drawFrontAndBack) {
            photoViews[1] = addPhotoView(context, onCover(rect, backLeft, coverWidth), 1);
        }
    }

    private ImageView addPhotoView(Context context, RectF rect, final int index) {
        photoRects[index] = rect;
        ImageView view = pageViewBuilder.addView(new ImageView(context), rect);
        view.setScaleType(ImageView.ScaleType.MATRIX);
        if (enableEdit) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentFocusedIndex = index;
                    IxriTraUiEngine.getInstance().setSelectedCoverPhotoIndex(index);
                    if (IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter() != null) {
                        IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter().onClickPhoto();
                    }
                }
            });
        }
        return view;
    }

    private void addCaption(Context context, RectF rect) {
        EditText caption = pageViewBuilder.addView(new EditText(context), rect);
        caption.setBackground(null);
        caption.setPadding(0, 0, 0, 0);
        caption.setGravity(Gravity.CENTER);
        caption.setSingleLine(true);
        caption.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, caption.getLayoutParams().height * 0.6f);
        caption.setEnabled(enableEdit);
        captions.add(caption);
    }

    /** Shows the book's cover photos, title and subtitle in its font. */
    public void setValues(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        for (int index = 0; index < photoViews.length; index++) {
            if (photoViews[index] != null) {
                showPhoto(context, ixriTra, index, photoViews[index]);
            }
        }
        String[] texts = {ixriTra.getTitle(), ixriTra.getSubtitle()};
        int color = Color.BLACK;
        if (cover != null && cover.getFont() != null && cover.getFont().getColor() != null) {
            color = Color.parseColor(cover.getFont().getColor());
        }
        for (int i = 0; i < captions.size(); i++) {
            captions.get(i).setText(texts[i]);
            captions.get(i).setTextColor(color);
        }
        setTitleFont(context, ixriTra.getFont() != null ? Font.fromJson(ixriTra.getFont()) : new Font.AssetFont(""));
    }

    /** Sets the texts' font; the default font shows the template's cover font where it has one. */
    public void setTitleFont(Context context, Font font) {
        Typeface typeface = font.getTypeface(context);
        if (font.equals(new Font.AssetFont("")) && TemplateUtil.getBookFont("cover") != null) {
            typeface = TemplateUtil.getBookFont("cover");
        }
        for (EditText caption : captions) {
            caption.setTypeface(typeface);
        }
    }

    private void showPhoto(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, int index, ImageView view) {
        CollectionMediaDescriptorDatabase.Page page = null;
        String path;
        if (ixriTra.getIxriTraId() != null) {
            page = CollectionMediaDescriptorDatabase.Pages.queryCoverPage(context, ixriTra.getIxriTraId(), index);
            path = page != null ? page.getFilePath() : null;
        } else {
            // a book shown before it is saved: the front cover shows its collection's cover photo
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = index == 0 && ixriTra.getSourceCollectionId() != null
                    ? CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), false) : null;
            path = collection != null ? collection.getCoverPhoto() : null;
        }
        Bitmap bitmap = path != null ? decode(path, view.getLayoutParams().width, view.getLayoutParams().height) : null;
        if (bitmap == null) {
            view.setImageDrawable(null);
            return;
        }
        float rotate = 0;
        boolean flip = false;
        RectF source = new RectF(0, 0, 1, 1);
        if (page != null) {
            rotate = page.getRotate() != null ? Float.parseFloat(page.getRotate()) : 0;
            flip = page.getFlip() != null && page.getFlip().split("\\|")[0].equals("true");
            if (page.getPreferRect() != null) {
                CollectionMediaDescriptorDatabase.Page.Rect rect = page.getPreferRect();
                source = new RectF(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());
            }
            view.setColorFilter(MvEffects.getColorFilter(page.getFilter()));
        }
        int width = view.getLayoutParams().width;
        int height = view.getLayoutParams().height;
        RectF crop = IxriTraUiEngine.prepareSourceRect(source, bitmap.getWidth(), bitmap.getHeight(), rotate, (float) width / height);
        view.setImageBitmap(bitmap);
        view.setImageMatrix(IxriTraUiEngine.prepareMatrix(crop, bitmap.getWidth(), bitmap.getHeight(), rotate, flip, width, height));
        if (enableEdit && IxriTraUiEngine.getInstance().getResourceStore().isDrawCoverIcon() && isLowResolution(context, path, crop, rotate, photoRects[index])) {
            addDipWarning(context, photoRects[index]);
        }
    }

    /** The photo's part on the cover has under half the pixels the product's print resolution wants. */
    private boolean isLowResolution(Context context, String path, RectF crop, float rotate, RectF slot) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        float shownPx = IxriTraUiEngine.isQuarterTurn(rotate) ? crop.height() * bounds.outHeight : crop.width() * bounds.outWidth;
        float printPx = ProductUtils.getWidthPxForSelectedProduct(context) * slot.width() / coverWidth;
        return shownPx < printPx / 2;
    }

    /** A warning sign in the photo's top right corner; a tap on it tells the cover photo listener. */
    private void addDipWarning(Context context, RectF slot) {
        float size = 0.12f * coverWidth;
        float height = size * pageViewBuilder.getContainer().getLayoutParams().width / pageViewBuilder.getContainer().getLayoutParams().height;
        ImageView warning = pageViewBuilder.addView(new ImageView(context), new RectF(slot.right - size, slot.top, slot.right, slot.top + height));
        warning.setImageResource(R.drawable.ic_low_resolution);
        warning.setContentDescription(context.getString(R.string.txt_low_resolution_warning));
        warning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter() != null) {
                    IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter().onClickDipWarning();
                }
            }
        });
    }

    /** The photo decoded at the smallest power-of-two reduction still covering the size. */
    private static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
