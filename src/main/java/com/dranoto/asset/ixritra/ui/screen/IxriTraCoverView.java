/*
 * Draws the current book's cover and keeps it in step with the user's edits. Each onCreate builds
 * a new PageViewBuilder over the cover container and a new CoverControlBuilder, lays the cover
 * out, fills it from the engine's book and wires the gallery and edit-title buttons. openGallery
 * starts the photo picker with a request code. onActivityResult maps that code to a cover index,
 * stores the photo through the engine and redraws. onResume redraws only after a first onCreate,
 * and onDestroy drops the builder. updateTitle, updateCoverLayout and the swatch list write the
 * user's edits back through the engine.
 */
package com.dranoto.asset.ixritra.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.CollectionAnalysis;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.ixritra.style.Font;

import java.util.ArrayList;
import java.util.List;

import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.ixritra.aibooks.products.ProductUtils;

/**
 * The cover of the current book on the cover screen: back cover, spine and front cover drawn into the screen's
 * cover container (ids from the engine's resource store), its texts, the gallery button that changes the selected
 * cover's photo, and the list of colour covers. While it is open, the photos of the book's collection are
 * analysed ({@link CollectionAnalysis}).
 */
public class IxriTraCoverView {
    /**
     * onActivityResult maps these codes to a cover index: 10011 to the back cover (1), 10013 to
     * the front cover (0), and 10012 to whichever cover has focus.
     */
    private static final int REQUEST_ADD_BACK_COVER = 10011;
    private static final int REQUEST_CHANGE_COVER_PHOTO = 10012;
    private static final int REQUEST_FRONT_COVER = 10013;

    private final Activity activity;
    /**
     * These options are handed to a fresh builder on each onCreate, so a setter takes effect at
     * the next redraw.
     */
    private boolean fillBgColor = true;
    private boolean drawFrontAndBack = true;
    /**
     * Painted on the container before layout; when fillBgColor is set, the builder paints the
     * template's colour over it.
     */
    private int coverBackgroundColor;
    /**
     * Null until the first onCreate and again after onDestroy; each onCreate replaces it.
     */
    private CoverControlBuilder coverControlBuilder;

    /** Made before the activity's onCreate: it only keeps the activity. */
    public IxriTraCoverView(Activity activity) {
        this.activity = activity;
    }

    public static boolean isCoverInDownloadsList(String templateId) {
        return CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).containsKey(templateId);
    }

    public void addLayoutToDownloadsList(CoverLayoutEngine.CoverLayout layout) {
        CoverLayoutEngine.addLayoutToDownloadsList(layout);
    }

    public void setFillBgColor(boolean fillBgColor) {
        this.fillBgColor = fillBgColor;
    }

    public void setDrawFrontAndBack(boolean drawFrontAndBack) {
        this.drawFrontAndBack = drawFrontAndBack;
    }

    public void setCoverBackgroundColor(int coverBackgroundColor) {
        this.coverBackgroundColor = coverBackgroundColor;
    }

    public CoverControlBuilder getCoverControlBuilder() {
        return coverControlBuilder;
    }

    private IxriTraUiEngine engine() {
        return IxriTraUiEngine.getInstance();
    }

    /** (Re)draws the cover from the book as stored. */
    public void onCreate() {
        IxriTraUiEngine.ResourceStore store = engine().getResourceStore();
        ViewGroup container = activity.findViewById(store.getIdImageIxriTraCover());
        PageViewBuilder pageViewBuilder = new PageViewBuilder(container);
        pageViewBuilder.setPageSide(2);
        // Set before layout so that, with fillBgColor off, this colour is the one that stays.
        pageViewBuilder.setBackgroundColor(coverBackgroundColor);
        // Keeps the focus from the previous builder, so a redraw after a pick keeps the same cover
        // selected; the first draw starts on the front cover (0).
        int focusedIndex = coverControlBuilder != null ? coverControlBuilder.getCurrentFocusedIndex() : 0;
        coverControlBuilder = new CoverControlBuilder(ProductUtils.getCoverAspectRatioForSelectedProduct(activity), pageViewBuilder);
        coverControlBuilder.setCurrentFocusedIndex(focusedIndex);
        coverControlBuilder.setFillBgColor(fillBgColor);
        coverControlBuilder.setEnableEdit(true);
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = engine().getIxriTra();
        // Must come before layout and setValues, because setTitleFont reads the template's cover
        // font through TemplateUtil.getBookFont("cover").
        TemplateUtil.setBookFontsMap(activity, ixriTra.getCoverTemplate());
        // With an RTL product the front cover is drawn on the left and the back cover on the
        // right.
        coverControlBuilder.layout(activity, drawFrontAndBack, ProductUtils.isRTLBookForSelectedProduct(activity), ixriTra.getCoverTemplate(), ixriTra);
        // Must follow layout: setValues fills only the photo views and captions that layout
        // created.
        coverControlBuilder.setValues(activity, ixriTra);

        // A screen layout may lack either button, and then no listener is set; each onCreate sets
        // the listeners again, replacing the earlier ones.
        View gallery = activity.findViewById(store.getIdButtonOpenGallery());
        if (gallery != null) {
            gallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGallery();
                }
            });
        }
        View editTitle = activity.findViewById(store.getIdButtonEditTitle());
        if (editTitle != null) {
            editTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editTitle();
                }
            });
        }
    }

    /** Picks a photo for the focused cover: a new one for the back cover when it has none. */
    private void openGallery() {
        int index = coverControlBuilder.getCurrentFocusedIndex();
        CollectionMediaDescriptorDatabase.Page page = engine().getCoverPage(activity, index);
        // For example, with the back cover focused and no stored back page, the pick adds a back
        // cover; in any other case it replaces the photo. The current file path is passed along,
        // or null when there is none.
        int requestCode = index == 1 && page == null ? REQUEST_ADD_BACK_COVER : REQUEST_CHANGE_COVER_PHOTO;
        engine().getAdapter().startPickerBySingle(activity, requestCode, 1, 1, page != null ? page.getFilePath() : null);
    }

    /** Puts the cursor in the title and opens the keyboard. */
    private void editTitle() {
        List<EditText> captions = coverControlBuilder.getCaptions();
        // A cover layout without text has no captions, and then nothing happens.
        if (!captions.isEmpty()) {
            EditText title = captions.get(0);
            title.requestFocus();
            // Puts the cursor after the last character.
            title.setSelection(title.getText().length());
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.showSoftInput(title, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /** Redraws the cover, which a screen opened from here may have changed, and analyses the collection's photos. */
    public void onResume() {
        // The analysis starts even when no redraw happens.
        if (coverControlBuilder != null && engine().getIxriTra() != null) {
            onCreate();
        }
        CollectionAnalysis.start(activity);
    }

    /** The screen closes: the analysis stops. */
    public void onDestroy() {
        // With the builder null, updateTitle, updateTitleFont and onResume's redraw do nothing.
        coverControlBuilder = null;
        CollectionAnalysis.stop();
    }

    /** Stores the typed title and subtitle in the book when they changed. */
    public void updateTitle() {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = engine().getIxriTra();
        if (coverControlBuilder == null || ixriTra == null) {
            return;
        }
        List<EditText> captions = coverControlBuilder.getCaptions();
        // A missing field keeps the stored value, so a layout with only a title field leaves the
        // subtitle as it was.
        String title = captions.size() > 0 ? captions.get(0).getText().toString() : ixriTra.getTitle();
        String subtitle = captions.size() > 1 ? captions.get(1).getText().toString() : ixriTra.getSubtitle();
        // Writes and marks the edit as saved only when one of the two texts differs from the
        // stored one.
        if (!title.equals(ixriTra.getTitle()) || !subtitle.equals(ixriTra.getSubtitle())) {
            engine().updateTitle(activity, title, subtitle);
            engine().updateUserEditStatusToSaved(activity, "title");
        }
    }

    /** Stores where the photo slot of the current layout lies on each cover photo. */
    public void updateCoverLayout() {
        // Gives fractions of one cover: the template's PHOTO target, or the default slot. The same
        // slot is stored on both the front (0) and back (1) pages, and an index with no stored
        // page is skipped.
        RectF slot = coverControlBuilder.getPhotoRect();
        for (int index = 0; index < 2; index++) {
            CollectionMediaDescriptorDatabase.Page page = engine().getCoverPage(activity, index);
            if (page != null) {
                page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(slot.left).setTop(slot.top).setRight(slot.right).setBottom(slot.bottom));
                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(activity, page);
            }
        }
    }

    /** Puts a picked photo on the cover: REQUEST_ADD_BACK_COVER the back cover, REQUEST_FRONT_COVER the front cover, else the focused cover. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or one without data, leaves the cover as it is.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String[] paths = engine().getAdapter().getPathList(data);
        if (paths == null || paths.length == 0) {
            return;
        }
        // For example, 10011 gives 1 and 10013 gives 0, while 10012 or any other code uses the
        // focused cover.
        int index = requestCode == REQUEST_ADD_BACK_COVER ? 1 : requestCode == REQUEST_FRONT_COVER ? 0 : coverControlBuilder.getCurrentFocusedIndex();
        // Only the first picked path is used.
        engine().updateCoverPhoto(activity, paths[0], index);
        // Redraws so the new photo, and any new back cover, show up.
        onCreate();
    }

    /** Gives the book another cover layout and redraws it. */
    public void setCoverTemplate(CoverLayoutEngine.COVER_TYPE type, String oldTemplate, String newCoverName, int index) {
        engine().updateCoverTemplate(activity, newCoverName);
        // Records a note such as "cover TEMPLATE old -> new".
        engine().updateUserEditStatusToSaved(activity, "cover " + type + " " + oldTemplate + " -> " + newCoverName);
        // Updated before the redraw so the container matches the new template even when
        // fillBgColor is off.
        coverBackgroundColor = TemplateUtil.getCoverBackgroundColor(activity, newCoverName);
        onCreate();
    }

    public void updateTitleFont(Context context, Font font) {
        if (coverControlBuilder != null) {
            coverControlBuilder.setTitleFont(context, font);
        }
    }

    /** Lists the covers of a type as colour swatches; tapping one puts it on the book. */
    public void setRecyclerViewAdapter(final CoverLayoutEngine.COVER_TYPE type) {
        // Shows four columns in a grid, or a single horizontal row, depending on the resource
        // store.
        RecyclerView list = activity.findViewById(engine().getResourceStore().getIdRecycleViewColorTemplateList());
        list.setLayoutManager(engine().getResourceStore().isGridCoverTemplateList()
                ? new GridLayoutManager(activity, 4) : new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // The names are read once, in the map's key order; covers added later appear only after
        // this method runs again.
        final List<String> names = new ArrayList<>(CoverLayoutEngine.getCoverList(type).keySet());
        // Each swatch is 48dp square, converted to pixels for the screen density.
        final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, activity.getResources().getDisplayMetrics());
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View swatch = new View(activity);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
                // Uses a sixth of the size on every side; at 96 px (48dp at density 2) that is a
                // 16 px margin.
                params.setMargins(size / 6, size / 6, size / 6, size / 6);
                swatch.setLayoutParams(params);
                return new RecyclerView.ViewHolder(swatch) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
                final String name = names.get(position);
                holder.itemView.setContentDescription(name);
                holder.itemView.setBackgroundColor(TemplateUtil.getCoverBackgroundColor(activity, name));
                // The book's current template is drawn 1.2 times larger.
                boolean selected = name.equals(engine().getIxriTra().getCoverTemplate());
                holder.itemView.setScaleX(selected ? 1.2f : 1f);
                holder.itemView.setScaleY(selected ? 1.2f : 1f);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setCoverTemplate(type, engine().getIxriTra().getCoverTemplate(), name, holder.getAdapterPosition());
                        // Rebinds every swatch so the enlargement moves to the newly chosen cover.
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public int getItemCount() {
                return names.size();
            }
        });
    }
}
