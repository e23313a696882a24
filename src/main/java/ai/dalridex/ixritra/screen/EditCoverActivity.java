/*
 * Runs the book-cover editor. The system onCreate can rebuild the engine state from a saved book
 * id. It then hands off to startUI, which wires the tab and edit listeners, starts the paged
 * template download from the shop service, sizes the spread and defers the private onCreate that
 * builds the cover view and picks the starting side. Choosing a side scrolls the horizontal strip
 * and sets the cover builder's focused index, and that in turn decides which photo-edit and filter
 * buttons are usable. Flip, rotate and filter edits go to the cover page record through the
 * engine, and the cover view is then rebuilt with its focus put back. Picker and photo-editor
 * results come back through onActivityResult, which routes them to the cover view and to a
 * one-shot engine callback.
 */
package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.util.LocaleUtils;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.CoverTemplateAdapter;
import ai.dalridex.ixritra.opencart.templates.FragmentCoverLabels;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.opencart.templates.request.ListTemplatesRequest;
import ai.dalridex.ixritra.opencart.templates.response.ListTemplatesResponse;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.service.item.LayoutsByPage;
import ai.dalridex.ixritra.service.item.Template;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.dalridex.ixritra.utils.PrintProjectUtils;
import ai.ixritra.aibooks.util.analytics.AppsFlyerUtilsV2;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.dalridex.ixritra.utils.layout.LayoutLoader;
import ai.dalridex.ixritra.view.ZoomUtilsV26;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import com.dranoto.asset.ixritra.ui.screen.CoverLayoutSetting;
import com.dranoto.asset.ixritra.ui.screen.IxriTraCoverView;
import com.dranoto.asset.ixritra.ui.utils.CaptureUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.effect.MvEffects;
import com.dranoto.v3.ixritra.style.Font;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Cover editing screen. The front and back covers sit side by side in a horizontal scroll view.
 * Five tool tabs (edit, templates, filter, background, font) open one panel at a time, and pinch
 * zoom is supported. Cover state lives in the IxriTraUiEngine singleton, and every tool reads
 * and writes it there rather than holding its own copy.
 */
public class EditCoverActivity extends AppCompatActivity {
    private static final String TAG = EditCoverActivity.class.getSimpleName();

    /**
     * Preference key that the tips pager's close button sets to false. Within this class it is
     * only written, never read, so any check for it lives elsewhere.
     */
    public static final String KEY_SHOW_GUIDE_EDIT_COVER = "show_guide_edit_cover";

    /**
     * Constructed during field initialisation, before setContentView has run and before startUI
     * has given the engine's resource store the view ids. Its own onCreate is only called later,
     * from the private onCreate, once those ids are in place.
     */
    private IxriTraCoverView ixriTraCoverView = new IxriTraCoverView(this);
    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity, which
     * is the main thread, so runnables posted here may touch views. It is used to defer the
     * private onCreate.
     */
    private Handler handler = new Handler();

    /**
     * Holds the fonts fragment most recently created by FontPagerAdapter.getItem. A finished
     * template download resets its selection to index 0, and that call is skipped while no
     * fragment has been made yet.
     */
    private FragmentFonts fragmentFonts;
    private FontsAdapter fontsAdapter;
    private FontPagerAdapter fontPagerAdapter;
    /**
     * One-shot latch for the wraparound list's layout listener. It becomes true only after a
     * scroll to the current template has been posted, and after that later layout passes do
     * nothing.
     */
    private boolean isScrolledToCurrentTemplate = false;

    /**
     * Merged, name-unique labels that back CoverLabelsAdapter: one pager page per entry. It is
     * filled only after the last page of the template listing arrives, so until then the pager has
     * no pages.
     */
    private List<Label> labelList = new ArrayList<>();
    /**
     * Product id read in updateTemplateListView and passed to every FragmentCoverLabels the cover
     * pager creates.
     */
    private int productId;
    /**
     * Page titles for the font pager. updateFontsView refills it with a single default-fonts
     * entry, so the pager currently has one page.
     */
    private List<String> fontsList = new ArrayList<>();
    /**
     * Templates and labels collected across every page of the paged listing. Entries are skipped
     * when an equal one, by equals, is already present, so a repeated page adds nothing.
     */
    private List<TemplateData> templates = new ArrayList<>();
    private List<Label> labels = new ArrayList<>();
    private CoverLabelsAdapter coverLabelsAdapter;
    /**
     * Index into Constants.FontType.values(). Index 0 is treated as the default font:
     * updateTitleFont resets to an empty asset font for it instead of looking the font up.
     */
    private int selectedFontIndex = 0;
    /**
     * True from onActionZoomStart until onActionZoomEnd. While it is set, back zooms out instead
     * of finishing, and the keyboard listener does not reset the strip's scale and offset.
     */
    private boolean isZoomInState = false;
    /**
     * Set by prepareZoom only on API 21 and above. Below that it stays null and isZoomInState is
     * never set by zoom.
     */
    private ZoomUtilsV26.ZoomState zoomState;
    /**
     * Copies of the front-cover photo, title and subtitle taken on each resume. onPause compares
     * the title with its copy to log a title-change event once the screen is left.
     */
    private String backupPhoto;
    private String backupTitle;
    private String backupSubtitle;
    /**
     * Auto-hide timer for the low-resolution warning. showLowResolutionWarningMessage schedules
     * the runnable 5 s after the last show, and the runnable hides the label only if it is still
     * visible. Its try/catch keeps a missing view from crashing a delayed callback.
     */
    private Handler lowResolutionWarningHandler = new Handler();
    private Runnable lowResolutionWarningRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (getTvLowResolutionWarning().getVisibility() == View.VISIBLE) {
                    getTvLowResolutionWarning().setVisibility(View.GONE);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Once the user dismisses the analysis-complete dialog, this stays true for the life of the
     * activity, and later onAnalysisComplete calls return early.
     */
    private boolean isClosedDialog;
    /**
     * Set by any onAnalysisUpdate. The dialog is shown only if progress was reported to this
     * screen's callback first, so an analysis that had already finished before this screen
     * registered shows nothing.
     */
    private boolean isAnalyzingResumed;
    /**
     * Built again on every help-button tap, so the tips pager always starts from a new adapter.
     */
    private PagerAdapter mTipsPagerAdapter;
    private SharedPreferences preferences;

    /**
     * Every view below is cached in a WeakReference and read only through its getter. The getter
     * calls findViewById again when the reference is unset or its view has been collected, so the
     * fields start null and must not be dereferenced directly.
     */
    private WeakReference<ImageView> ivActionbarBack;
    private WeakReference<ImageView> ivActionbarHelp;
    private WeakReference<ConstraintLayout> frmSelectTemplateColors;
    private WeakReference<ConstraintLayout> frmSelectTemplateLocal;
    private WeakReference<ConstraintLayout> frmSelectTemplateWraparound;
    private WeakReference<TextView> txt_message;
    private WeakReference<RecyclerView> rv_background;
    private WeakReference<RelativeLayout> frmTipsPager;
    private WeakReference<ViewPager> tipsPager;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<TextView> tvCloseTips;
    private WeakReference<RelativeLayout> frmAnaysisComplete;
    private WeakReference<TextView> tvAnalysisCompleteOkay;
    private WeakReference<TextView> tvNumOfDroppedPhotos;

    private WeakReference<ImageView> ivSelectionColors;
    private WeakReference<ImageView> ivSelectionLocal;
    private WeakReference<ImageView> ivSelectionWraparound;
    private WeakReference<ConstraintLayout> ivIxriTra;
    private WeakReference<View> vPreviewPages;
    private WeakReference<HorizontalScrollView> scrHorizontalIxriTra;
    private WeakReference<ConstraintLayout> frm_edit_tab;
    private WeakReference<ConstraintLayout> frm_top_2nd_buttons;
    private WeakReference<ConstraintLayout> frm_edit;
    private WeakReference<ConstraintLayout> frm_rotate;
    private WeakReference<ConstraintLayout> frm_flip;
    private WeakReference<ConstraintLayout> frm_crop;
    private WeakReference<ConstraintLayout> frm_caption;
    private WeakReference<ConstraintLayout> frm_cover_edit_tab;
    private WeakReference<ConstraintLayout> frm_cover_edit;
    private WeakReference<FloatingActionButton> iv_gallery_button;
    private WeakReference<ConstraintLayout> frm_filter_tab;
    private WeakReference<ConstraintLayout> frm_filter;
    private WeakReference<ImageView> ivSelectionFontType;
    private WeakReference<ConstraintLayout> frmSelectFontType;
    private WeakReference<CardView> card_default;
    private WeakReference<CardView> card_auto;
    private WeakReference<CardView> card_bw;
    private WeakReference<CardView> card_sepia;
    private WeakReference<TextView> tvLowResolutionWarning;
    private WeakReference<ConstraintLayout> rootLayout;
    private WeakReference<View> viewDisableEditButton;
    private WeakReference<ConstraintLayout> frm_background_tab;
    private WeakReference<ImageView> iv_cover_pager_arrow_left;
    private WeakReference<ImageView> iv_cover_pager_arrow_right;
    private WeakReference<ConstraintLayout> frm_background;
    private WeakReference<RecyclerView> recycle_view_download_template_list;
    private WeakReference<RecyclerView> recycle_view_wraparound_cover_template_list;
    private WeakReference<ConstraintLayout> frm_font_tab;
    private WeakReference<ConstraintLayout> frm_font;
    private WeakReference<ImageView> iv_font_pager_arrow_left;
    private WeakReference<ImageView> iv_font_pager_arrow_right;
    private WeakReference<ViewPager> view_pager_covers;
    private WeakReference<ViewPager> view_pager_font;
    private WeakReference<ConstraintLayout> layout_preview_page_spread_row;


    /**
     * Request code for the next screen in the journey. A RESULT_OK answer to it finishes this
     * screen too, so the whole chain closes together.
     */
    public static final int REQUEST_CODE_NEXT = 1001;
    /**
     * Request code for the crop editor opened from the crop button. The switch in onActivityResult
     * has no case for it, so its result reaches only the engine's one-shot callback and super.
     */
    public static final int REQUEST_CODE_EDIT_FRONT_PHOTO = 5001;

    /**
     * On a fresh start nothing is restored here, and the engine state set before this screen
     * opened is used as it is. After the process is killed, the saved book id is queried again and
     * the engine is re-seeded before the UI is built. startUI and startHelp run in both cases, in
     * that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_cover);

        try {
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to be set for setStatusBarColor to take
            // effect. Context.getColor(int) exists only from API 23, so any failure is caught and
            // the default bar colour stays.
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getColor(R.color.colorBaseTopBarBG));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (null != savedInstanceState) {
            try {
                // A restarted process starts with an empty static product map, so the products are
                // reloaded from the cache before any ProductUtils call below needs the selected
                // product.
                if (ProductUtils.getProductMap().isEmpty()) {
                    ProductUtils.loadProductsFromCache(this);
                }
                Log.i(TAG, "onCreate: ixritraId: " + savedInstanceState.getString("ixritraId"));

                // The collection is looked up only when the saved id still matches a book.
                // Otherwise collectionWithIxriTra stays null and is passed on like that to
                // setCurrentCollection.
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, savedInstanceState.getString("ixritraId"));
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = null == ixriTra ? null : CollectionMediaDescriptorDatabase.Collections.query(this, ixriTra.getSourceCollectionId(), true);

                // The hide_book_category extra picks how much to restore. When it is set, only the
                // book itself goes into the engine, and a missing book is just logged. Otherwise
                // the whole collection is set.
                if (getIntent().getBooleanExtra("hide_book_category", false)) {
                    if (ixriTra != null) {
                        Log.i(TAG, "onCreate: setIxriTra");
                        IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                    } else {
                        Log.i(TAG, "onCreate: ixritra is null!");
                    }
                } else {
                    Log.i(TAG, "onCreate: setCurrentCollection");
                    IxriTraUiEngine.getInstance().setCurrentCollection(this, collectionWithIxriTra, false);
                }

                // These engine-wide settings are applied again because static state does not
                // survive the process restart. The hidden default cover, cover-target flag,
                // update-current-only mode, the product's cover templates and the layout type must
                // all be in place before the cover view is built.
                IxriTraUiEngine.getInstance().getResourceStore().setHideDefaultCover(true);

                CoverLayoutEngine.setLocalTargetFromJSON(Boolean.TRUE);

                IxriTraUiEngine.getInstance().setUpdateCurrentIxriTraOnly(true);

                TemplateUtil.loadCoverTemplates(this, getStoryApplication().getSelectedProduct());

                IxriTraUiEngine.getInstance().setLayoutType(CoverLayoutSetting.LayoutType.DALRIDEX);

            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        // Both paths end here. The views are wired before the help spotlight is queued, because
        // startHelp points at the gallery button and top tab row.
        startUI();
        startHelp();
    }

    /**
     * Only the book id is saved. If the engine has no book, the throw is caught and logged, and
     * the restore in onCreate then queries with a null id.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        try {
            Log.i(TAG, "onSaveInstanceState: ixritraId: " + IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId());
            savedInstanceState.putString("ixritraId", IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId());
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The toolbar home action leaves through supportFinishAfterTransition directly. It skips
     * onBackPressed, so no RESULT_OK is set and no cover snapshot is written on this path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            supportFinishAfterTransition();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the cover view once startUI has registered the view ids; it runs 10 ms after startUI
     * was called. It configures how the view draws, chooses the starting side from the intent,
     * clicks the picker that matches the stored cover type, arms the one-shot wraparound scroll
     * and refreshes the font pager.
     */
    private void onCreate() {
        ixriTraCoverView.setFillBgColor(false);
        ixriTraCoverView.setDrawFrontAndBack(true);
        try {
            // The background colour comes from the book's current cover template. If there is no
            // book or the lookup fails, the view keeps its previous colour and setup continues.
            ixriTraCoverView.setCoverBackgroundColor(TemplateUtil.getCoverBackgroundColor(this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        ixriTraCoverView.onCreate();

        //select current cover
        if (null != getIntent() && getIntent().getIntExtra("current_focus_index", 0) == 0) {
            if (ProductUtils.isRTLBookForSelectedProduct(this)) {
                selectBackCover();
            } else {
                selectFrontCover();
            }
        } else {
            if (ProductUtils.isRTLBookForSelectedProduct(this)) {
                selectFrontCover();
            } else {
                selectBackCover();
            }
        }

        // The toolbar arrow goes through onBackPressed, so it gets the same zoom-out and snapshot
        // handling as the system back key.
        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // COLOR is the fallback when the cover builder is not ready or the type lookup throws, so
        // a failure lands on the colours picker.
        CoverLayoutEngine.COVER_TYPE coverType = CoverLayoutEngine.COVER_TYPE.COLOR;
        try {
            if (null != ixriTraCoverView && null != ixriTraCoverView.getCoverControlBuilder()) {
                coverType = CoverControlBuilder.getCoverType(this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        Log.i(TAG, "onCreate: coverType: " + coverType);

        // Activates the picker for the stored cover type. TEMPLATE and DOWNLOAD share the
        // local-template button. Any other type clicks nothing. onActivityResult later reads the
        // wraparound button's selected state to decide how cover photos are routed.
        if (coverType == CoverLayoutEngine.COVER_TYPE.COLOR) {
            getButtonSelectedColors().performClick();
        } else if (coverType == CoverLayoutEngine.COVER_TYPE.TEMPLATE || coverType == CoverLayoutEngine.COVER_TYPE.DOWNLOAD) {
            getButtonSelectTemplateLocal().performClick();
        } else if (coverType == CoverLayoutEngine.COVER_TYPE.WRAPPED) {
            getButtonSelectTemplateWraparound().performClick();
        }

        //scroll wraparound template listview to the position of current template
        try {
            // Scrolls the wraparound template list to the current template once items are laid
            // out. A layout listener is used because the adapter count is not known when this
            // runs.
            getRecyclerViewTemplateWraparound().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Log.i(TAG, "onCreate: onLayoutChange: count: " + getRecyclerViewTemplateWraparound().getAdapter().getItemCount() + ", isScrolledToCurrentTemplate: " + isScrolledToCurrentTemplate);

                    if (!isScrolledToCurrentTemplate) {

                        final int finalSelectedPosition;
                        // -1 remains when the current template is not in the list or no book
                        // exists. The check below treats that like positions 0 and 1 and posts no
                        // scroll.
                        int selectedPosition = -1;

                        CoverLayoutEngine.CoverLayout coverLayout = null;
                        try {
                            if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                                coverLayout = CoverLayoutEngine.getCoverList().get(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Position i of the adapter is assumed to match the i-th value of
                        // getCoverList(). Layouts are compared by identity, and the last match
                        // wins. For example, if the current layout is the fourth map value,
                        // selectedPosition becomes 3.
                        for (int i = 0; i < getRecyclerViewTemplateWraparound().getAdapter().getItemCount(); i++) {
                            if (coverLayout == CoverLayoutEngine.getCoverList().values().toArray()[i]) {
                                selectedPosition = i;
                            }
                        }

                        finalSelectedPosition = selectedPosition;

                        Log.i(TAG, "onCreate: onLayoutChange: finalSelectedPosition: " + finalSelectedPosition + ", count: " + getRecyclerViewTemplateWraparound().getAdapter().getItemCount());

                        // Positions 0 and 1 get no scroll posted. The latch then stays false, so
                        // the search runs again on each later layout pass.
                        if (selectedPosition >= 2) {
                            getRecyclerViewTemplateWraparound().post(new Runnable() {
                                @Override
                                public void run() {

                                    // Posted so the scroll runs after the current layout pass. The
                                    // latch is set only once the scroll has run.
                                    getRecyclerViewTemplateWraparound().scrollToPosition(finalSelectedPosition);

                                    isScrolledToCurrentTemplate = true;
                                }
                            });
                        }
                    }
                }
            });
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // Runs after the cover view is built so that the resolved font can be applied to the
        // view's title.
        updateFontsView();

    }

    /**
     * Adds the first page layout of a template to the downloads list unless that id is already
     * there. It goes through the cover view when one is given, and otherwise straight to the
     * engine, which skips a null layout. Only layoutsByPage.get(0) is read, and an empty list
     * throws IndexOutOfBoundsException.
     */
    private static void loadLayout(Template template, List<LayoutsByPage> layoutsByPage, IxriTraCoverView ixriTraCoverView) {
        CoverLayoutEngine.CoverLayout layout;
        if (IxriTraCoverView.isCoverInDownloadsList(template.getTemplateId())) {
            Log.i(TAG, "loadLayout: layout exists.");
            return;
        }
        layout = LayoutLoader.createLayout(template.getTemplateId(), layoutsByPage.get(0), template.getFolder().getAbsolutePath());
        if (ixriTraCoverView != null) {
            ixriTraCoverView.addLayoutToDownloadsList(layout);
        } else {
            if (layout != null) {
                CoverLayoutEngine.addLayoutToDownloadsList(layout);
            }
        }
    }

    /**
     * Writes the font chosen at selectedFontIndex into the book. Index 0 resets to an empty asset
     * font through the engine's two-argument overload. Higher indices pass the book and the
     * FontType font. Errors are logged and the book keeps its old font.
     */
    private void updateTitleFont() {
        try {
            Log.i(TAG, "updateTitleFont: selectedFontIndex: " + selectedFontIndex);

            if (selectedFontIndex > 0) {
                IxriTraUiEngine.getInstance().updateFont(this, IxriTraUiEngine.getInstance().getIxriTra(), Constants.FontType.values()[selectedFontIndex].getFont());
            } else {
                IxriTraUiEngine.getInstance().updateFont(this, new Font.AssetFont(""));
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same cast as getStoryApplication. It throws ClassCastException if the application object is
     * not a StoryApplication.
     */
    private StoryApplication getSmartPhotoApplication() {
        return (StoryApplication) getApplication();
    }

    /**
     * RESULT_OK is set first, so the caller sees OK whether the screen closes now or after a later
     * back press. While zoomed, back only starts the zoom-out animation and the activity stays
     * open. A second press once zoom has ended saves a snapshot if needed and finishes.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);

        if (isZoomInState) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // onZoomEnd is the only callback here that acts: it calls onActionZoomEnd, which
                // reopens hidden panels and clears isZoomInState. The next back press then takes
                // the finish branch.
                ZoomUtilsV26.onComplete(zoomState, new ZoomUtilsV26.Callback() {
                    @Override
                    public void onZoomStart() {
                        Log.i(TAG, "onBackPressed: onZoomStart: ");
                    }

                    @Override
                    public void onZoomEnd() {
                        Log.i(TAG, "onBackPressed: onZoomEnd: ");
                        onActionZoomEnd();
                    }

                    @Override
                    public void onSingleTapConfirmed() {
                        Log.i(TAG, "onBackPressed: onSingleTapConfirmed: ");
                    }

                    @Override
                    public void onZoomChanged(float v) {

                        Log.i(TAG, "onZoomChanged: zoom: " + v);

                    }

                    @Override
                    public void onScrollChanged(float distanceX, float distanceY) {
                    }
                });
            }
        } else {

            try {
                // A JPEG snapshot of the cover container, named "Cover", is written only when the
                // book's edit status is SAVED and a project id can be built for it. A null project
                // id skips the save, and any throw is logged without blocking finish.
                if (null != getIvIxriTra()
                        && IxriTraUiEngine.getInstance().getIxriTra() != null
                        && IxriTraUiEngine.getInstance().getIxriTra().getUserEditStatus() != null
                        && IxriTraUiEngine.getInstance().getIxriTra().getUserEditStatus() == CollectionMediaDescriptorDatabase.UserEditStatus.SAVED) {
                    String projectName = PrintProjectUtils.getProjectId(this, IxriTraUiEngine.getInstance().getIxriTra());
                    if (projectName != null) {
                        CaptureUtils.saveBitmapFromView(getIvIxriTra(), Bitmap.CompressFormat.JPEG, projectName, "Cover", 0L);
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            finish();
        }
    }

    /**
     * Steps run in order: validate the engine's data, check permissions (which may close every
     * activity back to launch), resume the cover view, install the cover-photo callbacks, log the
     * screen view, then back up the front photo, title and subtitle for the comparison in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateCoverSpineShadowMargin();

        IxriTraUiEngine.getInstance().validateAllCollectionAndIxriTra(this);

        try {
            Log.i(TAG, "onResume: app version: v3.7.26");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        IxriTraUiEngine.getInstance().checkPermissionAndCloseAllActivity(this, "ai.dalridex.ixritra.screen.LaunchActivity", Constants.PERMISSIONS);

        ixriTraCoverView.onResume();

        //set cover photo edit callbacks
        IxriTraUiEngine.getInstance().setCoverPhotoEditAdapter(new IxriTraUiEngine.CoverPhotoEditAdapter() {
            // These handlers are installed again on every resume. onClickPhoto only logs the cover
            // index the engine reports, and the other three drive the warning label and the
            // analysis dialog.
            @Override
            public void onClickPhoto() {
                Log.i(TAG, "onClickPhoto: IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex(): " + IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
            }

            @Override
            public void onClickDipWarning() {
                Log.i(TAG, "onClickDipWarning: ");

                // The dip-warning tap toggles the label: it shows it when GONE and hides it
                // otherwise. Showing also restarts the 5 s auto-hide timer.
                if (getTvLowResolutionWarning().getVisibility() == View.GONE) {
                    showLowResolutionWarningMessage();
                } else {
                    hideLowResolutionWarningMessage();
                }
            }

            @Override
            public void onAnalysisUpdate(int currentProgress) {
                Log.i(TAG, "onAnalysisUpdate: currentProgress: " + currentProgress);
                isAnalyzingResumed = Boolean.TRUE;
            }

            @Override
            public void onAnalysisComplete() {

                Log.i(TAG, "onAnalysisComplete: isAnalyzingResumed: " + isAnalyzingResumed + ", isClosedDialog: " + isClosedDialog);

                // The dialog is skipped when the intent disables the next button, when no progress
                // was seen on this screen, or when the user already closed it once. The checks run
                // in that order.
                if (getIntent() != null
                        && getIntent().getBooleanExtra("disable_next_button", false)) {
                    return;
                }

                if (!isAnalyzingResumed)
                    return;

                if (isClosedDialog)
                    return;

                try {
                    // Dropped photos are total minus selected. For example, 120 photos with 100
                    // selected shows 20. If either count throws, the text keeps its old value but
                    // the dialog still opens.
                    final int totalNumOfPhotos = IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getNumberOfPhotos();
                    final int totalNumOfSelectedPhotos = IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getSelectedPhotoCount();
                    getTvNumOfDroppedPhotos().setText(String.format(getResources().getString(R.string.txt_we_have_dropped__d_photos_nafter_analysis_), (totalNumOfPhotos - totalNumOfSelectedPhotos)));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                getFrmAnaysisComplete().setVisibility(View.VISIBLE);
                // Returning true consumes every touch on the overlay, so the editor underneath
                // cannot be used until OK is tapped.
                getFrmAnaysisComplete().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
                // Closing hides the overlay and sets isClosedDialog, so later completion events on
                // this activity do not show it again.
                getButtonAnalysisCompleteOkay().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getFrmAnaysisComplete().setVisibility(View.GONE);
                        isClosedDialog = Boolean.TRUE;
                    }
                });
            }
        });

        //logScreenViewEvent
        UserDataAnalyticsUtilsV2.setScreenName(this, "EditCoverActivity", "screen_cover_edit");
        UserDataAnalyticsUtilsV2.logEvent("resume_screen_cover_edit");
        AppsFlyerUtilsV2.trackEvent(this, "resume_screen_cover_edit");

        //backup photo, title, subtitle
        try {
            // new String(...) throws NullPointerException if any getter returns null. The catch
            // then leaves every backup not yet reached with its value from the previous resume, or
            // null, and a null title backup skips the title check in onPause.
            if (null != IxriTraUiEngine.getInstance().getIxriTra()) {
                backupPhoto = new String(IxriTraUiEngine.getInstance().getIxriTra().getBookCoverPhoto(this, 0));
                backupTitle = new String(IxriTraUiEngine.getInstance().getIxriTra().getTitle());
                backupSubtitle = new String(IxriTraUiEngine.getInstance().getIxriTra().getSubtitle());

                Log.i(TAG, "onResume: backupPhoto: " + backupPhoto + ", backupTitle: " + backupTitle + ", backupSubtitle: " + backupSubtitle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * updateTitle runs before updateCoverLayout, as the original comment asks. The
     * updateCoverLayout call is outside any try, so a throw from it propagates out of onPause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //update title before update cover layout
        try {
            if (ixriTraCoverView != null) {
                ixriTraCoverView.updateTitle();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        ixriTraCoverView.updateCoverLayout();

        //changed subtitle/title
        try {
            if (null != IxriTraUiEngine.getInstance().getIxriTra()) {
                // A change is logged only when a backup exists and the current title differs from
                // it by equals. For example, a title going from "Trip" to "Trip 2024" logs
                // action_change_cover_title once on pause.
                if (null != backupTitle && !IxriTraUiEngine.getInstance().getIxriTra().getTitle().equals(backupTitle)) {
                    //user edited title
                    UserDataAnalyticsUtilsV2.logEvent("action_change_cover_title");
                    AppsFlyerUtilsV2.trackEvent(this, "action_change_cover_title");
                }
                if (null != backupSubtitle && !IxriTraUiEngine.getInstance().getIxriTra().getSubtitle().equals(backupSubtitle)) {
                    //user edited subtitle
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cover-photo results are routed by which picker is active. After the switch, any one-shot
     * engine callback still registered is given the original request code, and super runs last.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        Log.i(TAG, "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode);

        switch (requestCode) {

            case 10011: //add back-cover photo
            case 10012: //change cover photo
            case 10015:
                // With the wraparound picker selected, all three request codes are passed to the
                // cover view as 10013. The callback registered on the way gets the original code.
                // For example, a 10012 result arrives there as 10012, so the wraparound button is
                // not clicked again and the callback is just cleared.
                if (getButtonSelectTemplateWraparound().isSelected()) {
                    //selected wrap-around cover
                    updateCoverImageForWraparoundCover(10013, resultCode, data);
                } else {
                    ixriTraCoverView.onActivityResult(requestCode, resultCode, data);
                }

                try {
                    // Analytics fire only for an OK result that carries data. A cancelled picker
                    // logs nothing, though the result has still been routed above.
                    if (resultCode == Activity.RESULT_OK && requestCode == 10011 && data != null) {
                        //add back-cover
                        UserDataAnalyticsUtilsV2.logEvent("action_add_back_cover");
                        AppsFlyerUtilsV2.trackEvent(this, "action_add_back_cover");
                    } else if (resultCode == Activity.RESULT_OK && requestCode == 10012 && data != null) {
                        //change cover photo
                        if (IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex() == 0) {
                            //front cover
                            UserDataAnalyticsUtilsV2.logEvent("action_change_front_cover_photo");
                            AppsFlyerUtilsV2.trackEvent(this, "action_change_front_cover_photo");
                        } else {
                            //back cover
                            UserDataAnalyticsUtilsV2.logEvent("action_change_back_cover_photo");
                            AppsFlyerUtilsV2.trackEvent(this, "action_change_back_cover_photo");
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                break;
            case 10013: //front-cover photo
                // A 10013 result always targets the front photo, so the index is forced to 0
                // before routing. The callback registered by updateCoverImageForWraparoundCover
                // then gets 10013 below and clicks the wraparound button to refresh that picker.
                IxriTraUiEngine.getInstance().setSelectedCoverPhotoIndex(0);
                updateCoverImageForWraparoundCover(10013, resultCode, data);

                if (resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        //changed photo
                        UserDataAnalyticsUtilsV2.logEvent("action_change_front_cover_photo");
                        AppsFlyerUtilsV2.trackEvent(this, "action_change_front_cover_photo");
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }

                break;

            // OK from the next screen closes this one as well. Any other result keeps the editor
            // open.
            case REQUEST_CODE_NEXT:
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
        }

        // Fetched after the switch so that a callback registered during this same call is invoked
        // now. It receives the untranslated request code.
        IxriTraUiEngine.OnActivityResultCallback onActivityResultCallback = IxriTraUiEngine.getInstance().getOnActivityResultCallback();
        if (null != onActivityResultCallback) {
            onActivityResultCallback.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registers a callback that clicks the wraparound button when it receives 10013 and then
     * unregisters itself, so it fires at most once. The result is then passed to the cover view
     * under the given code.
     */
    private void updateCoverImageForWraparoundCover(int code, int resultCode, final Intent data) {
        IxriTraUiEngine.getInstance().setOnActivityResultCallback(new IxriTraUiEngine.OnActivityResultCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == 10013) {
                    getButtonSelectTemplateWraparound().performClick();
                }
                IxriTraUiEngine.getInstance().setOnActivityResultCallback(null);
            }
        });
        ixriTraCoverView.onActivityResult(code, resultCode, data);
    }

    /**
     * The View parameter fits the signature that an android:onClick layout attribute requires. The
     * target class comes from the ScreenJourney map keyed by this class, and the result returns
     * under REQUEST_CODE_NEXT.
     */
    public void onClickNext(final View v) {
        final Intent intent = new Intent(this, Constants.ScreenJourney.NEXT_SCREEN.get(EditCoverActivity.class));
        startActivityForResult(intent, REQUEST_CODE_NEXT);
    }

    /**
     * Lazy lookup shared by every getter below. findViewById returns null when the id is not in
     * the inflated layout, and then the getter returns null and repeats the lookup on each later
     * call.
     */
    public ImageView getButtonBack() {
        if (null == ivActionbarBack || null == ivActionbarBack.get())
            this.ivActionbarBack = new WeakReference<>(findViewById(R.id.ivActionbarBack));
        return ivActionbarBack.get();
    }

    public ConstraintLayout getButtonSelectedColors() {
        if (null == frmSelectTemplateColors || null == frmSelectTemplateColors.get())
            this.frmSelectTemplateColors = new WeakReference<>(findViewById(R.id.frmSelectTemplateColors));
        return frmSelectTemplateColors.get();
    }

    public ConstraintLayout getButtonSelectTemplateLocal() {
        if (null == frmSelectTemplateLocal || null == frmSelectTemplateLocal.get())
            this.frmSelectTemplateLocal = new WeakReference<>(findViewById(R.id.frmSelectTemplateLocal));
        return frmSelectTemplateLocal.get();
    }

    public ConstraintLayout getButtonSelectTemplateWraparound() {
        if (null == frmSelectTemplateWraparound || null == frmSelectTemplateWraparound.get())
            this.frmSelectTemplateWraparound = new WeakReference<>(findViewById(R.id.frmSelectTemplateWraparound));
        return frmSelectTemplateWraparound.get();
    }

    public ConstraintLayout getButtonSelectedFontType() {
        if (null == frmSelectFontType || null == frmSelectFontType.get())
            this.frmSelectFontType = new WeakReference<>(findViewById(R.id.frmSelectFontType));
        return frmSelectFontType.get();
    }

    public ImageView getSelectionColors() {
        if (null == ivSelectionColors || null == ivSelectionColors.get())
            this.ivSelectionColors = new WeakReference<>(findViewById(R.id.ivSelectionColors));
        return ivSelectionColors.get();
    }

    public ImageView getSelectionLocal() {
        if (null == ivSelectionLocal || null == ivSelectionLocal.get())
            this.ivSelectionLocal = new WeakReference<>(findViewById(R.id.ivSelectionLocal));
        return ivSelectionLocal.get();
    }

    public ImageView getSelectionWraparound() {
        if (null == ivSelectionWraparound || null == ivSelectionWraparound.get())
            this.ivSelectionWraparound = new WeakReference<>(findViewById(R.id.ivSelectionWraparound));
        return ivSelectionWraparound.get();
    }

    public ImageView getSelectionFontType() {
        if (null == ivSelectionFontType || null == ivSelectionFontType.get())
            this.ivSelectionFontType = new WeakReference<>(findViewById(R.id.ivSelectionFontType));
        return ivSelectionFontType.get();
    }

    public TextView getTextMessage() {
        if (null == txt_message || null == txt_message.get())
            this.txt_message = new WeakReference<>(findViewById(R.id.txt_message));
        return txt_message.get();
    }

    public RecyclerView getRecyclerViewTemplateDownloadable() {
        if (null == recycle_view_download_template_list || null == recycle_view_download_template_list.get())
            this.recycle_view_download_template_list = new WeakReference<>(findViewById(R.id.recycle_view_download_template_list));
        return recycle_view_download_template_list.get();
    }

    /**
     * Besides the wraparound list, the layout listener in the private onCreate reads this list's
     * adapter count. That listener assumes the adapter has been set by the time layout happens.
     */
    public RecyclerView getRecyclerViewTemplateWraparound() {
        if (null == recycle_view_wraparound_cover_template_list || null == recycle_view_wraparound_cover_template_list.get())
            this.recycle_view_wraparound_cover_template_list = new WeakReference<>(findViewById(R.id.recycle_view_wraparound_cover_template_list));
        return recycle_view_wraparound_cover_template_list.get();
    }

    public ImageView getButtonActionbarHelp() {
        if (null == ivActionbarHelp || null == ivActionbarHelp.get())
            this.ivActionbarHelp = new WeakReference<>(findViewById(R.id.ivActionbarHelp));
        return ivActionbarHelp.get();
    }

    public RelativeLayout getFrmTipsPager() {
        if (null == frmTipsPager || null == frmTipsPager.get())
            this.frmTipsPager = new WeakReference<>(findViewById(R.id.frmTipsPager));
        return frmTipsPager.get();
    }

    public ViewPager getTipsPager() {
        if (null == tipsPager || null == tipsPager.get())
            this.tipsPager = new WeakReference<>(findViewById(R.id.tipsPager));
        return tipsPager.get();
    }

    public TabLayout getTabLayout() {
        if (null == tabDots || null == tabDots.get())
            this.tabDots = new WeakReference<>(findViewById(R.id.tabDots));
        return tabDots.get();
    }

    public TextView getButtonCloseTips() {
        if (null == tvCloseTips || null == tvCloseTips.get())
            this.tvCloseTips = new WeakReference<>(findViewById(R.id.tvCloseTips));
        return tvCloseTips.get();
    }

    public RelativeLayout getFrmAnaysisComplete() {
        if (null == frmAnaysisComplete || null == frmAnaysisComplete.get())
            this.frmAnaysisComplete = new WeakReference<>(findViewById(R.id.frmAnaysisComplete));
        return frmAnaysisComplete.get();
    }

    public TextView getButtonAnalysisCompleteOkay() {
        if (null == tvAnalysisCompleteOkay || null == tvAnalysisCompleteOkay.get())
            this.tvAnalysisCompleteOkay = new WeakReference<>(findViewById(R.id.tvAnalysisCompleteOkay));
        return tvAnalysisCompleteOkay.get();
    }

    public TextView getTvNumOfDroppedPhotos() {
        if (null == tvNumOfDroppedPhotos || null == tvNumOfDroppedPhotos.get())
            this.tvNumOfDroppedPhotos = new WeakReference<>(findViewById(R.id.tvNumOfDroppedPhotos));
        return tvNumOfDroppedPhotos.get();
    }

    public ConstraintLayout getButtonEdit() {
        if (null == frm_edit_tab || null == frm_edit_tab.get())
            this.frm_edit_tab = new WeakReference<>(findViewById(R.id.frm_edit_tab));
        return frm_edit_tab.get();
    }

    public ConstraintLayout getFrmTop2ndButtons() {
        if (null == frm_top_2nd_buttons || null == frm_top_2nd_buttons.get())
            this.frm_top_2nd_buttons = new WeakReference<>(findViewById(R.id.frm_top_2nd_buttons));
        return frm_top_2nd_buttons.get();
    }

    public ConstraintLayout getFrmEdit() {
        if (null == frm_edit || null == frm_edit.get())
            this.frm_edit = new WeakReference<>(findViewById(R.id.frm_edit));
        return frm_edit.get();
    }

    public ConstraintLayout getButtonRotate() {
        if (null == frm_rotate || null == frm_rotate.get())
            this.frm_rotate = new WeakReference<>(findViewById(R.id.frm_rotate));
        return frm_rotate.get();
    }

    public ConstraintLayout getButtonFlip() {
        if (null == frm_flip || null == frm_flip.get())
            this.frm_flip = new WeakReference<>(findViewById(R.id.frm_flip));
        return frm_flip.get();
    }

    public ConstraintLayout getButtonCrop() {
        if (null == frm_crop || null == frm_crop.get())
            this.frm_crop = new WeakReference<>(findViewById(R.id.frm_crop));
        return frm_crop.get();
    }

    public ConstraintLayout getButtonEditTitle() {
        if (null == frm_caption || null == frm_caption.get())
            this.frm_caption = new WeakReference<>(findViewById(R.id.frm_caption));
        return frm_caption.get();
    }

    /**
     * Button for the templates tab; its panel is returned by getFrmTemplates, which reads the
     * frm_cover_edit id.
     */
    public ConstraintLayout getButtonCoverEdit() {
        if (null == frm_cover_edit_tab || null == frm_cover_edit_tab.get())
            this.frm_cover_edit_tab = new WeakReference<>(findViewById(R.id.frm_cover_edit_tab));
        return frm_cover_edit_tab.get();
    }

    public ConstraintLayout getFrmTemplates() {
        if (null == frm_cover_edit || null == frm_cover_edit.get())
            this.frm_cover_edit = new WeakReference<>(findViewById(R.id.frm_cover_edit));
        return frm_cover_edit.get();
    }

    public ConstraintLayout getButtonFilter() {
        if (null == frm_filter_tab || null == frm_filter_tab.get())
            this.frm_filter_tab = new WeakReference<>(findViewById(R.id.frm_filter_tab));
        return frm_filter_tab.get();
    }

    public ConstraintLayout getFrmFilter() {
        if (null == frm_filter || null == frm_filter.get())
            this.frm_filter = new WeakReference<>(findViewById(R.id.frm_filter));
        return frm_filter.get();
    }

    public ConstraintLayout getButtonBackground() {
        if (null == frm_background_tab || null == frm_background_tab.get())
            this.frm_background_tab = new WeakReference<>(findViewById(R.id.frm_background_tab));
        return frm_background_tab.get();
    }

    public ConstraintLayout getFrmBackground() {
        if (null == frm_background || null == frm_background.get())
            this.frm_background = new WeakReference<>(findViewById(R.id.frm_background));
        return frm_background.get();
    }

    public RecyclerView getRvBackground() {
        if (null == rv_background || null == rv_background.get())
            this.rv_background = new WeakReference<>(findViewById(R.id.rv_background));
        return rv_background.get();
    }

    public ConstraintLayout getButtonFont() {
        if (null == frm_font_tab || null == frm_font_tab.get())
            this.frm_font_tab = new WeakReference<>(findViewById(R.id.frm_font_tab));
        return frm_font_tab.get();
    }

    public ConstraintLayout getFrmFont() {
        if (null == frm_font || null == frm_font.get())
            this.frm_font = new WeakReference<>(findViewById(R.id.frm_font));
        return frm_font.get();
    }

    /**
     * Container of the rendered cover spread. updateIxriTraViewSize sizes it, onActionZoomStart
     * paints its background, and onBackPressed snapshots it to JPEG.
     */
    public ConstraintLayout getIvIxriTra() {
        if (null == ivIxriTra || null == ivIxriTra.get())
            this.ivIxriTra = new WeakReference<>(findViewById(R.id.ivIxriTra));
        return ivIxriTra.get();
    }

    public View getVPreviewPages() {
        if (null == vPreviewPages || null == vPreviewPages.get())
            this.vPreviewPages = new WeakReference<>(findViewById(R.id.vPreviewPages));
        return vPreviewPages.get();
    }

    public HorizontalScrollView getScrHorizontalIxriTra() {
        if (null == scrHorizontalIxriTra || null == scrHorizontalIxriTra.get())
            this.scrHorizontalIxriTra = new WeakReference<>(findViewById(R.id.scrHorizontalIxriTra));
        return scrHorizontalIxriTra.get();
    }

    public CardView getFrmFilterDefault() {
        if (null == card_default || null == card_default.get())
            this.card_default = new WeakReference<>(findViewById(R.id.card_default));
        return card_default.get();
    }

    public CardView getFrmFilterAuto() {
        if (null == card_auto || null == card_auto.get())
            this.card_auto = new WeakReference<>(findViewById(R.id.card_auto));
        return card_auto.get();
    }

    public CardView getFrmFilterBW() {
        if (null == card_bw || null == card_bw.get())
            this.card_bw = new WeakReference<>(findViewById(R.id.card_bw));
        return card_bw.get();
    }

    public CardView getFrmFilterSepia() {
        if (null == card_sepia || null == card_sepia.get())
            this.card_sepia = new WeakReference<>(findViewById(R.id.card_sepia));
        return card_sepia.get();
    }

    public ConstraintLayout getRootLayout() {
        if (null == rootLayout || null == rootLayout.get())
            this.rootLayout = new WeakReference<>(findViewById(R.id.rootLayout));
        return rootLayout.get();
    }

    public TextView getTvLowResolutionWarning() {
        if (null == tvLowResolutionWarning || null == tvLowResolutionWarning.get())
            this.tvLowResolutionWarning = new WeakReference<>(findViewById(R.id.tvLowResolutionWarning));
        return tvLowResolutionWarning.get();
    }

    public View getViewDisableEditButton() {
        if (null == viewDisableEditButton || null == viewDisableEditButton.get())
            this.viewDisableEditButton = new WeakReference<>(findViewById(R.id.viewDisableEditButton));
        return viewDisableEditButton.get();
    }

    public FloatingActionButton getButtonGallery() {
        if (null == iv_gallery_button || null == iv_gallery_button.get())
            this.iv_gallery_button = new WeakReference<>(findViewById(R.id.iv_gallery_button));
        return iv_gallery_button.get();
    }

    public ViewPager getViewPagerFont() {
        if (null == view_pager_font || null == view_pager_font.get())
            this.view_pager_font = new WeakReference<>(findViewById(R.id.view_pager_font));
        return view_pager_font.get();
    }

    public ImageView getButtonFontPagerArrowLeft() {
        if (null == iv_font_pager_arrow_left || null == iv_font_pager_arrow_left.get())
            this.iv_font_pager_arrow_left = new WeakReference<>(findViewById(R.id.iv_font_pager_arrow_left));
        return iv_font_pager_arrow_left.get();
    }

    public ImageView getButtonFontPagerArrowRight() {
        if (null == iv_font_pager_arrow_right || null == iv_font_pager_arrow_right.get())
            this.iv_font_pager_arrow_right = new WeakReference<>(findViewById(R.id.iv_font_pager_arrow_right));
        return iv_font_pager_arrow_right.get();
    }

    public ViewPager getViewPagerCover() {
        if (null == view_pager_covers || null == view_pager_covers.get())
            this.view_pager_covers = new WeakReference<>(findViewById(R.id.view_pager_covers));
        return view_pager_covers.get();
    }

    public ImageView getButtonCoverPagerArrowLeft() {
        if (null == iv_cover_pager_arrow_left || null == iv_cover_pager_arrow_left.get())
            this.iv_cover_pager_arrow_left = new WeakReference<>(findViewById(R.id.iv_cover_pager_arrow_left));
        return iv_cover_pager_arrow_left.get();
    }

    public ImageView getButtonCoverPagerArrowRight() {
        if (null == iv_cover_pager_arrow_right || null == iv_cover_pager_arrow_right.get())
            this.iv_cover_pager_arrow_right = new WeakReference<>(findViewById(R.id.iv_cover_pager_arrow_right));
        return iv_cover_pager_arrow_right.get();
    }

    /**
     * Row that holds the spread. Its elevation is 4 dp at zoom 1.0 or less and 0 while zoomed in,
     * and it is passed by id to prepareZoom.
     */
    public ConstraintLayout getLayoutCoverView() {
        if (null == layout_preview_page_spread_row || null == layout_preview_page_spread_row.get())
            this.layout_preview_page_spread_row = new WeakReference<>(findViewById(R.id.layout_preview_page_spread_row));
        return layout_preview_page_spread_row.get();
    }

    /**
     * Builds the screen after setContentView. It starts the template listing, sizes the spread,
     * registers view ids with the engine, defers cover construction, installs every listener and
     * opens the templates tab. Cover-dependent work waits in the 10 ms runnable, so the listeners
     * below may fire before the cover builder exists, and they null-check it.
     */
    private void startUI() {
        Log.i(TAG, "startUI: ++");

        try {
            // Clears the merged label and template lists before the first page is requested, so
            // the paged fetch starts from empty.
            if (null != labelList && labelList.size() > 0) {
                labelList.clear();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            if (null != templates && templates.size() > 0) {
                templates.clear();
            }
            if (null != labels && labels.size() > 0) {
                labels.clear();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // A null cursor asks for the first page. The call is asynchronous and chains itself until
        // the last page, then fills the cover pager.
        getTemplateLabels(this, null);

        try {
            IxriTraUiEngine.getInstance().setTemplateSelectionColor(getResources().getColor(R.color.colorAppMain));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // Sized before the cover view is built, so that the container already has its final width
        // and height when the cover is drawn into it.
        updateIxriTraViewSize();

        //CoverView
        IxriTraUiEngine.getInstance().getResourceStore().setIdProgressBarJobCoverScreen(R.id.progressBarJob)
                .setIdTextProgress(R.id.text_progress)
                .setIdImageIxriTraCover(R.id.ivIxriTra)
                .setIdRecycleViewColorTemplateList(R.id.rv_background)
                .setGridCoverTemplateList(Boolean.FALSE)
                .setDrawCoverIcon(Boolean.TRUE)
                .setHideDefaultCover(Boolean.TRUE)
                .setHidePhotoSelection(Boolean.TRUE)
                .setIdButtonEditTitle(R.id.frm_caption)
                .setIdButtonOpenGallery(R.id.iv_gallery_button)
                .setIdLayoutNoticeDialog(R.id.frmNoticeDialog)
                .setIdTextNoticeDialogCancel(R.id.tvNoticeDialogCancel)
                .setIdTextNoticeDialogSelectPhotos(R.id.tvNoticeDialogSelectPhoto);

        // The resource-store chain above gives the engine the ids of the progress bar, spread
        // container, colour list, caption and gallery buttons and notice dialog it drives. -1
        // matches neither cover, so toggleCoverEditButtons takes its disabled branch until a cover
        // selection sets the index.
        IxriTraUiEngine.getInstance().setSelectedCoverPhotoIndex(-1);

        // The 10 ms delay makes the private onCreate run after this method returns, so the
        // templates-tab click at the end of startUI has already happened when the cover-type
        // picker is clicked.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onCreate();
            }
        }, 10);

        //set adapter
        try {
            // Installs a picker adapter backed by MediaPicker only when the engine has none, so an
            // adapter set elsewhere is kept.
            if (null == IxriTraUiEngine.getInstance().getAdapter()) {
                Log.i(TAG, "startUI: somehow adapter is null. need to set it again.");
                IxriTraUiEngine.getInstance().setAdapter(new IxriTraUiEngine.Adapter() {
                    @Override
                    public String[] getPathList(Intent data) {
                        return MediaPicker.getPathList(data);
                    }

                    @Override
                    public void startPickerBySingle(Activity context, int requestCode, int min, int max, String filePath) {
                        MediaPicker.startPickerBySingle(context, requestCode, min, max, filePath);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The help button builds a fresh tips pager, links the dot tabs to it, and shows it over a
        // touch-consuming overlay. Closing removes the overlay's touch listener, hides it and
        // writes the guide preference as false.
        if (null != getButtonActionbarHelp()) {
            getButtonActionbarHelp().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTipsPagerAdapter = new TipsPagerAdapter(getSupportFragmentManager());
                    getTipsPager().setAdapter(mTipsPagerAdapter);
                    getTabLayout().setupWithViewPager(getTipsPager(), true);

                    getFrmTipsPager().setVisibility(View.VISIBLE);
                    getFrmTipsPager().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                    getButtonCloseTips().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getFrmTipsPager().setOnTouchListener(null);
                            getFrmTipsPager().setVisibility(View.GONE);

                            //dont show IntroJourney again
                            preferences.edit().putBoolean(KEY_SHOW_GUIDE_EDIT_COVER, false).apply();
                        }
                    });
                }
            });
        }

        //top-1st-buttons
        getButtonEdit().setOnClickListener(new View.OnClickListener() {
            // Each of the five tabs follows one pattern. Selecting it calls updateTitle, clears
            // caption focus to dismiss the keyboard, deselects the other four tabs and shows only
            // its own panel plus the second button row. Tapping the selected tab again hides its
            // panel and the row.
            @Override
            public void onClick(View v) {
                if (!getButtonEdit().isSelected()) {

                    try {
                        if (ixriTraCoverView != null) {
                            ixriTraCoverView.updateTitle();
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    //to hide keyboard
                    try {
                        if (null != ixriTraCoverView.getCoverControlBuilder()) {
                            ixriTraCoverView.getCoverControlBuilder().clearFocusForAllCaptions(EditCoverActivity.this);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    getFrmTop2ndButtons().setVisibility(View.VISIBLE);
                    getButtonEdit().setSelected(true);
                    getButtonCoverEdit().setSelected(false);
                    getButtonFilter().setSelected(false);
                    getButtonBackground().setSelected(false);
                    getButtonFont().setSelected(false);
                    getFrmEdit().setVisibility(View.VISIBLE);
                    getFrmTemplates().setVisibility(View.GONE);
                    getFrmFilter().setVisibility(View.GONE);
                    getFrmBackground().setVisibility(View.GONE);
                    getFrmFont().setVisibility(View.GONE);
                } else if (getButtonEdit().isSelected()) {
                    getButtonEdit().setSelected(false);
                    getFrmEdit().setVisibility(View.GONE);
                    getFrmTop2ndButtons().setVisibility(View.GONE);
                }
            }
        });
        getButtonCoverEdit().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening templates hides the message, colour list and both template lists. If the
                // book still has a colour cover, it is first switched to the first template so the
                // template pager has a matching selection.
                if (!getButtonCoverEdit().isSelected()) {
                    //show templates

                    try {
                        if (ixriTraCoverView != null) {
                            ixriTraCoverView.updateTitle();
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    //to hide keyboard
                    try {
                        if (null != ixriTraCoverView.getCoverControlBuilder()) {
                            ixriTraCoverView.getCoverControlBuilder().clearFocusForAllCaptions(EditCoverActivity.this);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    getFrmTop2ndButtons().setVisibility(View.VISIBLE);
                    getButtonEdit().setSelected(false);
                    getButtonCoverEdit().setSelected(true);
                    getButtonFilter().setSelected(false);
                    getButtonBackground().setSelected(false);
                    getButtonFont().setSelected(false);
                    getFrmEdit().setVisibility(View.GONE);
                    getFrmTemplates().setVisibility(View.VISIBLE);
                    getFrmFilter().setVisibility(View.GONE);
                    getFrmBackground().setVisibility(View.GONE);
                    getFrmFont().setVisibility(View.GONE);

                    getTextMessage().setVisibility(View.GONE);
                    getRvBackground().setVisibility(View.GONE);
                    getRecyclerViewTemplateDownloadable().setVisibility(View.GONE);
                    getRecyclerViewTemplateWraparound().setVisibility(View.GONE);

                    // For example, a book on a colour cover switches the engine to TEMPLATE,
                    // applies the first key of getCoverList() as the new template, and moves the
                    // pager to page 0. An empty list makes the [0] index throw, and that throw is
                    // not caught here.
                    if (CoverControlBuilder.getCoverType(EditCoverActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.COLOR) { // previous cover type is colors
                        //switch to the first cover in the template list
                        CoverLayoutEngine.setCoverType(CoverLayoutEngine.COVER_TYPE.TEMPLATE);
                        String coverName = (String) CoverLayoutEngine.getCoverList().keySet().toArray()[0];
                        ixriTraCoverView.setCoverTemplate(CoverLayoutEngine.COVER_TYPE.TEMPLATE, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate(), coverName, 0);
                        try {
                            if (null != getViewPagerCover()) {
                                getViewPagerCover().setCurrentItem(0);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // The pager has no adapter until the shop's template list has come back.
                        if (null != getViewPagerCover().getAdapter()) {
                            // The pages are redrawn so that the newly applied template shows as
                            // selected.
                            getViewPagerCover().getAdapter().notifyDataSetChanged();
                        }
                    }

                    // Enables or greys the photo-edit and filter buttons for the side that is now
                    // focused.
                    toggleCoverEditButtons();

                } else if (getButtonCoverEdit().isSelected()) {
                    getButtonCoverEdit().setSelected(false);
                    getFrmTemplates().setVisibility(View.GONE);
                    getFrmTop2ndButtons().setVisibility(View.GONE);
                }
            }
        });
        getButtonFilter().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Filters change the focused photo, so the edit buttons are re-evaluated before
                // the panel shows. A throw there is caught so the panel still opens.
                if (!getButtonFilter().isSelected()) {

                    try {
                        if (ixriTraCoverView != null) {
                            ixriTraCoverView.updateTitle();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    //to hide keyboard
                    try {
                        if (null != ixriTraCoverView.getCoverControlBuilder()) {
                            ixriTraCoverView.getCoverControlBuilder().clearFocusForAllCaptions(EditCoverActivity.this);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    try {
                        //change filter button state
                        toggleCoverEditButtons();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    getFrmTop2ndButtons().setVisibility(View.VISIBLE);
                    getButtonEdit().setSelected(false);
                    getButtonCoverEdit().setSelected(false);
                    getButtonFilter().setSelected(true);
                    getButtonBackground().setSelected(false);
                    getButtonFont().setSelected(false);
                    getFrmEdit().setVisibility(View.GONE);
                    getFrmTemplates().setVisibility(View.GONE);
                    getFrmFilter().setVisibility(View.VISIBLE);
                    getFrmBackground().setVisibility(View.GONE);
                    getFrmFont().setVisibility(View.GONE);
                } else if (getButtonFilter().isSelected()) {
                    getButtonFilter().setSelected(false);
                    getFrmFilter().setVisibility(View.GONE);
                    getFrmTop2ndButtons().setVisibility(View.GONE);
                }
            }
        });

        getButtonBackground().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the background tab forces the colour covers. The engine type and the
                // cover view's list adapter become COLOR, and only the colour list is shown. The
                // tap is logged only when that list already has an adapter.
                if (!getButtonBackground().isSelected()) {

                    try {
                        if (ixriTraCoverView != null) {
                            ixriTraCoverView.updateTitle();
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    //to hide keyboard
                    try {
                        if (null != ixriTraCoverView.getCoverControlBuilder()) {
                            ixriTraCoverView.getCoverControlBuilder().clearFocusForAllCaptions(EditCoverActivity.this);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    getFrmTop2ndButtons().setVisibility(View.VISIBLE);
                    getButtonEdit().setSelected(false);
                    getButtonCoverEdit().setSelected(false);
                    getButtonFilter().setSelected(false);
                    getButtonBackground().setSelected(true);
                    getButtonFont().setSelected(false);
                    getFrmEdit().setVisibility(View.GONE);
                    getFrmTemplates().setVisibility(View.GONE);
                    getFrmFilter().setVisibility(View.GONE);
                    getFrmBackground().setVisibility(View.VISIBLE);
                    getFrmFont().setVisibility(View.GONE);

                    //force color covers
                    CoverLayoutEngine.setCoverType(CoverLayoutEngine.COVER_TYPE.COLOR);
                    ixriTraCoverView.setRecyclerViewAdapter(CoverLayoutEngine.COVER_TYPE.COLOR);

                    getTextMessage().setVisibility(View.GONE);
                    getRvBackground().setVisibility(View.VISIBLE);
                    getRecyclerViewTemplateDownloadable().setVisibility(View.GONE);
                    getRecyclerViewTemplateWraparound().setVisibility(View.GONE);

                    if (null != getRvBackground().getAdapter()) {
                        getRvBackground().getAdapter().notifyDataSetChanged();
                        UserDataAnalyticsUtilsV2.logEvent("tap_templates_color");
                        AppsFlyerUtilsV2.trackEvent(EditCoverActivity.this, "tap_templates_color");
                    }

                    // If the book was on a template, the first colour cover is applied. The colour
                    // list is scrolled to 0 after layout via post, and the template pager is
                    // refreshed so it no longer shows that template as selected.
                    if (CoverControlBuilder.getCoverType(EditCoverActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()) != CoverLayoutEngine.COVER_TYPE.COLOR) { // previous cover type is not color
                        //switch to the first color cover
                        String coverName = (String) CoverLayoutEngine.getCoverList().keySet().toArray()[0];
                        ixriTraCoverView.setCoverTemplate(CoverLayoutEngine.COVER_TYPE.COLOR, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate(), coverName, 0);

                        getRvBackground().post(new Runnable() {
                            @Override
                            public void run() {
                                getRvBackground().scrollToPosition(0);
                            }
                        });

                        if (null != getViewPagerCover().getAdapter()) {
                            getViewPagerCover().getAdapter().notifyDataSetChanged();
                        }
                    }

                    toggleCoverEditButtons();

                } else if (getButtonBackground().isSelected()) {
                    getButtonBackground().setSelected(false);
                    getFrmBackground().setVisibility(View.GONE);
                    getFrmTop2ndButtons().setVisibility(View.GONE);
                }
            }
        });

        getButtonFont().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getButtonFont().isSelected()) {

                    try {
                        if (ixriTraCoverView != null) {
                            ixriTraCoverView.updateTitle();
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    //to hide keyboard
                    try {
                        if (null != ixriTraCoverView.getCoverControlBuilder()) {
                            ixriTraCoverView.getCoverControlBuilder().clearFocusForAllCaptions(EditCoverActivity.this);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    getFrmTop2ndButtons().setVisibility(View.VISIBLE);
                    getButtonEdit().setSelected(false);
                    getButtonCoverEdit().setSelected(false);
                    getButtonFilter().setSelected(false);
                    getButtonBackground().setSelected(false);
                    getButtonFont().setSelected(true);
                    getFrmEdit().setVisibility(View.GONE);
                    getFrmTemplates().setVisibility(View.GONE);
                    getFrmFilter().setVisibility(View.GONE);
                    getFrmBackground().setVisibility(View.GONE);
                    getFrmFont().setVisibility(View.VISIBLE);

                } else if (getButtonFont().isSelected()) {
                    getButtonFont().setSelected(false);
                    getFrmFont().setVisibility(View.GONE);
                    getFrmTop2ndButtons().setVisibility(View.GONE);
                }
            }
        });


        //edit buttons
        getButtonFlip().setOnClickListener(new View.OnClickListener() {
            // Flips the selected cover photo horizontally. The stored flip value is either
            // "true"/"false" or "horizontal|vertical". Only the horizontal part is read and
            // written back negated; the vertical flag is parsed but not written. For example,
            // "true|false" gives isFlipped true, so false is stored.
            @Override
            public void onClick(View v) {
                try {
                    if (ixriTraCoverView != null) {
                        ixriTraCoverView.updateTitle();
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                CollectionMediaDescriptorDatabase.Page page = IxriTraUiEngine.getInstance().getCoverPage(EditCoverActivity.this, IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
                //current rotation
                float rotate = 0f;
                if (null != page.getRotate()) {
                    try {
                        // An unparsable rotation is logged and 0 is used, so the flip still goes
                        // through.
                        rotate = Float.valueOf(page.getRotate());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                //toggle flip value
                boolean isFlipped = false;
                if (null != page.getFlip()) {
                    String preferFlip = page.getFlip();
                    String[] flips = preferFlip.split("\\|");
                    if (flips.length >= 2) {
                        //horizontal|vertical format
                        isFlipped = flips[0].equals("true");
                        boolean isVFlipped = flips[1].equals("true");
                    } else {
                        isFlipped = preferFlip.equals("true");
                    }
                }
                // The engine write passes through the current rotation, filter and crop rect, so
                // only the flip changes.
                IxriTraUiEngine.getInstance().updateCoverPageElement(EditCoverActivity.this, !isFlipped, rotate, page.getFilter(), page.getPreferRect(), IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
                // onCreate rebuilds the cover, so the focused side is read first and restored
                // afterwards; otherwise the selection could jump to another side.
                int currentIndex = ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex();
                ixriTraCoverView.onCreate();
                ixriTraCoverView.getCoverControlBuilder().setCurrentFocusedIndex(currentIndex);

                try {
                    // The focused index, not the selected photo index, decides which event is
                    // logged: 0 is the front cover.
                    if (currentIndex == 0) { //front-cover
                        UserDataAnalyticsUtilsV2.logEvent("action_flip_front_cover");
                        AppsFlyerUtilsV2.trackEvent(EditCoverActivity.this, "action_flip_front_cover");
                    } else {
                        UserDataAnalyticsUtilsV2.logEvent("action_flip_back_cover");
                        AppsFlyerUtilsV2.trackEvent(EditCoverActivity.this, "action_flip_back_cover");
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });


        // Rotates the selected cover photo by 90°, clockwise or counter-clockwise depending on
        // whether the stored flip is exactly "true", wrapping into 0..359. With no stored
        // rotation, the start is 270, or 90 when flipped. The flip value is written back
        // unchanged, and a null page does nothing.
        getButtonRotate().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (ixriTraCoverView != null) {
                        ixriTraCoverView.updateTitle();
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                CollectionMediaDescriptorDatabase.Page page = IxriTraUiEngine.getInstance().getCoverPage(EditCoverActivity.this, IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
                if (page != null) {
                    //toggle rotate value
                    float rotate = 270f;
                    boolean isFlipped = false;
                    try {
                        isFlipped = page.getFlip() != null && page.getFlip().equals("true");
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    // Worked values: not flipped with rotation "90" gives 90−90 = 0, and with "0"
                    // gives −90 + 360 = 270. Flipped with "270" gives 270+90 = 360, which wraps to
                    // 0. A non-numeric rotation throws NumberFormatException out of the handler.
                    if (page.getRotate() != null) {
                        rotate = Float.valueOf(page.getRotate());
                        if (null != page.getFlip() && page.getFlip().equals("true")) {
                            rotate += 90;
                            if (rotate >= 360) {
                                rotate = (rotate - 360);
                            }
                        } else {
                            rotate -= 90;
                            if (rotate < 0) {
                                rotate = (360 + rotate);
                            }
                        }
                    } else {
                        // The "h|v" form never equals "true", so for those pages this branch
                        // treats the photo as not flipped when choosing the start angle.
                        if (null != page.getFlip()) {
                            if (page.getFlip().equals("true")) {
                                rotate = 90;
                            }
                        } else {
                            isFlipped = false;
                        }
                    }
                    IxriTraUiEngine.getInstance().updateCoverPageElement(EditCoverActivity.this, isFlipped, rotate, page.getFilter(), page.getPreferRect(), IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
                    int currentIndex = ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex();
                    ixriTraCoverView.onCreate();
                    ixriTraCoverView.getCoverControlBuilder().setCurrentFocusedIndex(currentIndex);

                    try {
                        if (currentIndex == 0) { //front-cover
                            UserDataAnalyticsUtilsV2.logEvent("action_rotate_front_cover");
                            AppsFlyerUtilsV2.trackEvent(EditCoverActivity.this, "action_rotate_front_cover");
                        } else {
                            UserDataAnalyticsUtilsV2.logEvent("action_rotate_back_cover");
                            AppsFlyerUtilsV2.trackEvent(EditCoverActivity.this, "action_rotate_back_cover");
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });


        // Opens the photo editor for the selected cover page. The page is handed over through the
        // application object, not the intent. The focused side picks the front_cover or back_cover
        // type, and the result returns under REQUEST_CODE_EDIT_FRONT_PHOTO.
        getButtonCrop().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (ixriTraCoverView != null) {
                        ixriTraCoverView.updateTitle();
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                CollectionMediaDescriptorDatabase.Page page = IxriTraUiEngine.getInstance().getCoverPage(EditCoverActivity.this, IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
                getStoryApplication().setCurrentEditPage(page);
                Intent intentEditPhoto = new Intent(EditCoverActivity.this, EditPhotoActivity.class);

                int currentIndex = 0;
                try {
                    // If the builder is missing, the index stays 0 and the editor opens in
                    // front-cover mode.
                    currentIndex = ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                if (currentIndex == 0) { //front-cover
                    intentEditPhoto.putExtra("edit_photo_type", "front_cover");
                } else {
                    intentEditPhoto.putExtra("edit_photo_type", "back_cover");
                }
                try {
                    intentEditPhoto.putExtra("hide_book_category", getIntent().getBooleanExtra("hide_book_category", false));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                startActivityForResult(intentEditPhoto, REQUEST_CODE_EDIT_FRONT_PHOTO);
            }
        });

        // The four filter cards behave alike. Each writes its filter name to the selected cover
        // page, rebuilds the cover, marks only itself selected and logs the filter under a short
        // label such as default, auto, b&w or sepia.
        getFrmFilterDefault().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCoverPageFilter(MvEffects.Type.NONE.getName());

                getFrmFilterDefault().setSelected(true);
                getFrmFilterAuto().setSelected(false);
                getFrmFilterBW().setSelected(false);
                getFrmFilterSepia().setSelected(false);

                //trigger GA event on usage of ixritra color filters - default
                try {
                    UserDataAnalyticsUtilsV2.logEvent("action_cover_edit_color_filters", "color_filter", "default");
                    AppsFlyerUtilsV2.trackEvent(EditCoverActivity.this, "action_cover_edit_color_filters", "color_filter", "default");
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });

        getFrmFilterAuto().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCoverPageFilter(MvEffects.Type.AUTOFIX.getName());

                getFrmFilterDefault().setSelected(false);
                getFrmFilterAuto().setSelected(true);
                getFrmFilterBW().setSelected(false);
                getFrmFilterSepia().setSelected(false);

                //trigger GA event on usage of ixritra color filters - auto
                try {
                    UserDataAnalyticsUtilsV2.logEvent("action_cover_edit_color_filters", "color_filter", "auto");
                    AppsFlyerUtilsV2.trackEvent(EditCoverActivity.this, "action_cover_edit_color_filters", "color_filter", "auto");
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });

        getFrmFilterBW().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCoverPageFilter(MvEffects.Type.GRAYSCALE.getName());

                getFrmFilterDefault().setSelected(false);
                getFrmFilterAuto().setSelected(false);
                getFrmFilterBW().setSelected(true);
                getFrmFilterSepia().setSelected(false);

                //trigger GA event on usage of ixritra color filters - b&w
                try {
                    UserDataAnalyticsUtilsV2.logEvent("action_cover_edit_color_filters", "color_filter", "b&w");
                    AppsFlyerUtilsV2.trackEvent(EditCoverActivity.this, "action_cover_edit_color_filters", "color_filter", "b&w");
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });

        getFrmFilterSepia().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCoverPageFilter(MvEffects.Type.SEPIA.getName());

                getFrmFilterDefault().setSelected(false);
                getFrmFilterAuto().setSelected(false);
                getFrmFilterBW().setSelected(false);
                getFrmFilterSepia().setSelected(true);

                //trigger GA event on usage of ixritra color filters - sepia
                try {
                    UserDataAnalyticsUtilsV2.logEvent("action_cover_edit_color_filters", "color_filter", "sepia");
                    AppsFlyerUtilsV2.trackEvent(EditCoverActivity.this, "action_cover_edit_color_filters", "color_filter", "sepia");
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Sets the starting scroll and focus after the scroll view has laid out. The first post
        // waits for layout and the nested post waits one more loop, so scrollTo sees the final
        // content width. The focus is then set 300 ms later, once the jump has settled.
        getScrHorizontalIxriTra().post(new Runnable() {
            // Recorded after each initial scroll but read only by the ACTION_MOVE log line.
            int offset = 0;

            @Override
            public void run() {

                try {
                    //scroll cover
                    getScrHorizontalIxriTra().post(new Runnable() {
                        @Override
                        public void run() {
                            if (getIntent() != null
                                    && getIntent().getIntExtra("current_focus_index", 0) == 0) {
                                // HorizontalScrollView clamps scrollTo, so getIxriTraWidth(),
                                // which is larger than the content, lands on the far edge. On LTR
                                // books that is the front cover.
                                getScrHorizontalIxriTra().scrollTo(getIxriTraWidth(), 0);

                                getScrHorizontalIxriTra().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        offset = getScrHorizontalIxriTra().getScrollX();

                                        //activate
                                        if (null != ixriTraCoverView.getCoverControlBuilder()) {
                                            // Focus index 0 is the front. An LTR book scrolled to
                                            // the far edge focuses 0, and an RTL book focuses 1.
                                            ixriTraCoverView.getCoverControlBuilder().setCurrentFocusedIndex(ProductUtils.isRTLBookForSelectedProduct(EditCoverActivity.this) ? 1 : 0);
                                        }
                                        //auto-click
                                        if (null != getIntent() && getIntent().getBooleanExtra("edit_title", false)) {
                                            getButtonEditTitle().performClick();
                                        }
                                    }
                                }, 300);
                            } else {
                                getScrHorizontalIxriTra().scrollTo(0, 0);
                                getScrHorizontalIxriTra().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        offset = getScrHorizontalIxriTra().getScrollX();

                                        //activate
                                        if (null != ixriTraCoverView.getCoverControlBuilder()) {
                                            ixriTraCoverView.getCoverControlBuilder().setCurrentFocusedIndex(ProductUtils.isRTLBookForSelectedProduct(EditCoverActivity.this) ? 0 : 1);
                                        }
                                    }
                                }, 300);
                            }
                        }
                    });
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                try {
                    // On finger lift, the strip snaps to a side by the scroll position. For
                    // example, on a 1080 px screen the width is 1944. Portrait covers (aspect
                    // below 1) use 1944/6 = 324 and others 1944/4 = 486, and a scrollX under that
                    // selects the back cover on LTR books. Returning false leaves scrolling and
                    // flinging to the scroll view.
                    getScrHorizontalIxriTra().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                float divideValue = 4;
                                try {
                                    divideValue = ProductUtils.getCoverAspectRatioForSelectedProduct(EditCoverActivity.this) < 1 ? 6 : 4;
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                if (getScrHorizontalIxriTra().getScrollX() < getIxriTraWidth() / divideValue) {
                                    if (ProductUtils.isRTLBookForSelectedProduct(EditCoverActivity.this)) {
                                        selectFrontCover();
                                    } else {
                                        selectBackCover();
                                    }
                                } else {
                                    if (ProductUtils.isRTLBookForSelectedProduct(EditCoverActivity.this)) {
                                        selectBackCover();
                                    } else {
                                        selectFrontCover();
                                    }
                                }
                            }
                            // Any drag clears caption focus on the next loop, which dismisses the
                            // keyboard while the covers move.
                            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                try {
                                    Log.i(TAG, "onTouch: getScrollX(): " + getScrHorizontalIxriTra().getScrollX() + ", offset: " + offset);
                                    getScrHorizontalIxriTra().post(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (null != ixriTraCoverView.getCoverControlBuilder()) {
                                                ixriTraCoverView.getCoverControlBuilder().clearFocusForAllCaptions(EditCoverActivity.this);
                                            }

                                        }
                                    });
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }

                            return false;
                        }
                    });
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

            }
        });

        // Tapping empty space calls updateTitle and closes whichever tab panel is open.
        getRootLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: RootLayout");

                try {
                    if (ixriTraCoverView != null) {
                        ixriTraCoverView.updateTitle();
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                try {
                    hideAllDropDownView();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });

        try {
            // Detects the soft keyboard on every layout pass, as root height minus status bar,
            // navigation bar and visible frame. For example, a 2340 px root with 63 px and 126 px
            // bars and a 1300 px visible frame gives 851. getIdentifier returns 0 for a missing
            // dimen, and that bar then counts as 0.
            getRootLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    try {
                        final int resourceId = EditCoverActivity.this.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                        int navigationBarHeight = 0;
                        if (resourceId > 0) {
                            navigationBarHeight = EditCoverActivity.this.getResources().getDimensionPixelSize(resourceId);
                        }

                        //measure diff between RootLayout height and the visible frame plus system bars

                        final int statusBarId = EditCoverActivity.this.getResources().getIdentifier("status_bar_height", "dimen", "android");
                        int statusBarHeight = 0;
                        if (statusBarId > 0) {
                            statusBarHeight = EditCoverActivity.this.getResources().getDimensionPixelSize(statusBarId);
                        }

                        Rect rect = new Rect();
                        EditCoverActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

                        final int keyboardHeight = EditCoverActivity.this.getRootLayout().getRootView().getHeight() - (statusBarHeight + navigationBarHeight + rect.height());
                        Log.i(TAG, "onGlobalLayout: keyboardHeight: " + keyboardHeight);

                        // Above 100 px the keyboard is treated as open. The strip is enlarged to
                        // 1.2× and shifted left, panels close if the gallery button was showing,
                        // and the gallery button is hidden.
                        if (keyboardHeight > 100) {
                            // keyboard is opened

                            try {
                                if (getButtonGallery().getVisibility() == View.VISIBLE) {
                                    hideAllDropDownView();
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }

                            getScrHorizontalIxriTra().setScaleX(1.2f);
                            getScrHorizontalIxriTra().setScaleY(1.2f);

                            // The left shift depends on the cover's aspect ratio. For example, on
                            // a 1080 px wide screen a tall cover (below 0.85) moves 81 px, and
                            // every other ratio moves 21.6 px.
                            if (ProductUtils.getCoverAspectRatioForSelectedProduct(EditCoverActivity.this) < 0.85f) {
                                getScrHorizontalIxriTra().setTranslationX(-EditCoverActivity.this.getResources().getDisplayMetrics().widthPixels * 0.075f);
                            } else if (ProductUtils.getCoverAspectRatioForSelectedProduct(EditCoverActivity.this) > 1.2f) {
                                getScrHorizontalIxriTra().setTranslationX(-EditCoverActivity.this.getResources().getDisplayMetrics().widthPixels * 0.02f);

                            } else {
                                getScrHorizontalIxriTra().setTranslationX(-EditCoverActivity.this.getResources().getDisplayMetrics().widthPixels * 0.02f);
                            }

                            getButtonGallery().setVisibility(View.GONE);
                        } else if (!isZoomInState) {

                            // Scale and offsets are reset only when not zoomed, so a closed
                            // keyboard does not undo a pinch-zoom. The gallery button is shown
                            // again on the next loop.
                            getScrHorizontalIxriTra().setScaleX(1.0f);
                            getScrHorizontalIxriTra().setScaleY(1.0f);
                            getScrHorizontalIxriTra().setTranslationY(0);
                            getScrHorizontalIxriTra().setTranslationX(0);

                            getRootLayout().post(new Runnable() {
                                @Override
                                public void run() {
                                    getButtonGallery().setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        //Zoomin/Zoomout feature
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Pinch zoom is prepared only on API 21 and above. Zoom start hides and disables the
            // tabs, zoom end restores them, and a single tap closes any open panel.
            zoomState = ZoomUtilsV26.prepareZoom(this, getVPreviewPages(), getScrHorizontalIxriTra(), new ZoomUtilsV26.Callback() {
                @Override
                public void onZoomStart() {
                    //zoomin start
                    onActionZoomStart();

                }

                @Override
                public void onZoomEnd() {
                    //zoomin end/zoomout end
                    onActionZoomEnd();
                }

                @Override
                public void onSingleTapConfirmed() {
                    Log.i(TAG, "onSingleTapConfirmed: ");
                    try {
                        hideAllDropDownView();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onZoomChanged(float zoomFactor) {
                    try {
                        Log.i(TAG, "onZoomChanged: zoom: " + zoomFactor);

                        // The spread row keeps its 4 dp shadow at 1.0× or below and drops it while
                        // enlarged.
                        if (zoomFactor <= 1.0) {
                            getLayoutCoverView().setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
                        } else {
                            getLayoutCoverView().setElevation(0);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onScrollChanged(float distanceX, float distanceY) {
                }
            }, R.id.layout_preview_page_spread_row, false, false, new int[]{R.id.ivIxriTra}, false);


        }

        // The templates tab opens first on every start. The deferred private onCreate then clicks
        // the picker that matches the stored cover type.
        getButtonCoverEdit().performClick();
        updateEditCaptionButton();

    }

    /**
     * Two covers at 90% of screen width each. For example, 1080 px gives 1944 px. That is wider
     * than the spread sized in updateIxriTraViewSize (0.83 × 2 plus spine), so scrolling to it
     * reaches the end of the strip.
     */
    private int getIxriTraWidth() {
        return (int) (getResources().getDisplayMetrics().widthPixels * 0.9f * 2);
    }

    /**
     * The cover view is released after the framework's own teardown. Errors are logged so they
     * cannot interrupt the destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            Log.i(TAG, "onDestroy: ");
            if (null != ixriTraCoverView)
                ixriTraCoverView.onDestroy();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void updateCoverSpineShadowMargin() {
    }

    /**
     * Resolves the book's stored font JSON to a FontType index by equals, falling back to 0 when
     * there is no font or no match, and applies it to the cover view's title. It then rebuilds the
     * font pager with a single default-fonts page. With one page, both arrows are shown but
     * disabled.
     */
    private void updateFontsView() {
        Log.i(TAG, "updateFontsView: +");

        try {
            selectedFontIndex = 0;
            final String font = IxriTraUiEngine.getInstance().getIxriTra() != null ? IxriTraUiEngine.getInstance().getIxriTra().getFont() : null;
            if (null != font) {
                Font fontObj = Font.fromJson(font);

                for (int i = 0; i < Constants.FontType.values().length; i++) {
                    if (Constants.FontType.values()[i].getFont().equals(fontObj)) {
                        selectedFontIndex = i;
                        break;
                    }
                }

            }
            Log.d(TAG, "updateFontsView: selectedFontIndex = " + selectedFontIndex + " " + font);

            if (selectedFontIndex >= 0) {
                ixriTraCoverView.updateTitleFont(EditCoverActivity.this, Constants.FontType.values()[selectedFontIndex].getFont());

            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment is moved to
        // the resumed state; the neighbouring pages stay started.
        fontPagerAdapter = new FontPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        getViewPagerFont().setAdapter(fontPagerAdapter);
        getButtonFontPagerArrowLeft().setVisibility(View.GONE);
        getButtonFontPagerArrowRight().setVisibility(View.GONE);

        fontsList.clear();
        fontsList.add(getResources().getString(R.string.txt_default_fonts));

        if (null != fontsList) {
            Log.i(TAG, "updateFontsView: fontsList.size(): " + fontsList.size());
            getButtonFontPagerArrowLeft().setVisibility(View.VISIBLE);
            getButtonFontPagerArrowRight().setVisibility(View.VISIBLE);

            getViewPagerFont().getAdapter().notifyDataSetChanged();

            // The count is captured when the listener is created, so the arrow checks in
            // onPageSelected use the page count from this call. A listener is added on each call
            // to this method.
            final int totalNumofPage = getViewPagerFont().getAdapter().getCount();

            getViewPagerFont().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        Log.i(TAG, "updateFontsView: onPageSelected: position: " + position + ", totalNumofPage: " + totalNumofPage);
                        if (position > 0) {
                            getButtonFontPagerArrowLeft().setEnabled(true);
                        } else {
                            getButtonFontPagerArrowLeft().setEnabled(false);
                        }
                        if (position < totalNumofPage - 1) {
                            getButtonFontPagerArrowRight().setEnabled(true);
                        } else {
                            getButtonFontPagerArrowRight().setEnabled(false);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // The arrows step the pager by one page. ViewPager ignores indices outside 0..count−1,
            // so a tap at either end does nothing.
            getButtonFontPagerArrowLeft().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewPagerFont().setCurrentItem(getViewPagerFont().getCurrentItem() - 1);
                }
            });
            getButtonFontPagerArrowRight().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewPagerFont().setCurrentItem(getViewPagerFont().getCurrentItem() + 1);
                }
            });

            Log.i(TAG, "updateFontsView: totalNumofPage: " + totalNumofPage);
            // The pager starts on page 0, so left starts disabled. Right is enabled only when
            // there is more than one page.
            getButtonFontPagerArrowLeft().setEnabled(false);

            if (totalNumofPage > 1) {
                getButtonFontPagerArrowRight().setEnabled(true);
            } else {
                getButtonFontPagerArrowRight().setEnabled(false);
            }
        } else {
            Log.i(TAG, "updateFontsView: fontsList is null!");
        }
    }

    /**
     * Stores the filter name on the selected cover page, saves it through insertOrUpdate, and
     * rebuilds the cover with the focused side kept. Any throw, including a missing page or
     * builder, is logged and leaves the previous filter in place.
     */
    private void updateCoverPageFilter(String name) {
        try {
            Log.i(TAG, "updateCoverPageFilter: filterName: " + name);
            CollectionMediaDescriptorDatabase.Page coverPage = IxriTraUiEngine.getInstance().getCoverPage(this, IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
            coverPage.setFilter(name);
            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, coverPage);
            int currentIndex = ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex();
            ixriTraCoverView.onCreate();
            Log.i(TAG, "updateCoverPageFilter: 9 > currentIndex: " + currentIndex);
            ixriTraCoverView.getCoverControlBuilder().setCurrentFocusedIndex(currentIndex);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private StoryApplication getStoryApplication() {
        return (StoryApplication) getApplication();
    }

    /**
     * Shows the warning, which a touch dismisses, and restarts the auto-hide. Removing the pending
     * runnable first means repeated taps push the deadline out. For example, shows at 0 s and 3 s
     * hide it at 8 s.
     */
    private void showLowResolutionWarningMessage() {
        try {
            Log.i(TAG, "showLowResolutionWarningMessage: ");
            getTvLowResolutionWarning().setVisibility(View.VISIBLE);
            getTvLowResolutionWarning().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideLowResolutionWarningMessage();
                    return true;
                }
            });

            lowResolutionWarningHandler.removeCallbacks(lowResolutionWarningRunnable);
            lowResolutionWarningHandler.postDelayed(lowResolutionWarningRunnable, 5000);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the label if it is visible and cancels any pending auto-hide, so a hidden label is not
     * touched again by the timer.
     */
    private void hideLowResolutionWarningMessage() {
        try {
            Log.i(TAG, "hideLowResolutionWarningMessage: ");
            if (getTvLowResolutionWarning().getVisibility() == View.VISIBLE) {
                getTvLowResolutionWarning().setVisibility(View.GONE);
            }
            lowResolutionWarningHandler.removeCallbacks(lowResolutionWarningRunnable);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Enables every photo-edit button and filter card and marks the card that matches the page's
     * stored filter. The match ignores case. A null page, a null filter or an unknown name selects
     * the default card.
     */
    private void enabledCoverEditButtons() {
        Log.i(TAG, "enabledCoverEditButtons: +");

        //title buttons
        getButtonEditTitle().setEnabled(true);
        getButtonEditTitle().setAlpha(1.0f);

        //ixritra buttons
        getButtonRotate().setEnabled(true);
        getButtonRotate().setAlpha(1.0f);
        getButtonFlip().setEnabled(true);
        getButtonFlip().setAlpha(1.0f);
        getButtonCrop().setEnabled(true);
        getButtonCrop().setAlpha(1.0f);

        try {
            CollectionMediaDescriptorDatabase.Page coverPage = IxriTraUiEngine.getInstance().getCoverPage(this, IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
            if (null != coverPage && null != coverPage.getFilter()) {
                if (coverPage.getFilter().equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
                    // auto
                    Log.i(TAG, "enabledCoverEditButtons: FILTER auto applied");
                    getFrmFilterDefault().setSelected(false);
                    getFrmFilterAuto().setSelected(true);
                    getFrmFilterBW().setSelected(false);
                    getFrmFilterSepia().setSelected(false);
                } else if (coverPage.getFilter().equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
                    // gray
                    Log.i(TAG, "enabledCoverEditButtons: FILTER grayscale applied");
                    getFrmFilterDefault().setSelected(false);
                    getFrmFilterAuto().setSelected(false);
                    getFrmFilterBW().setSelected(true);
                    getFrmFilterSepia().setSelected(false);
                } else if (coverPage.getFilter().equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
                    // sepia
                    Log.i(TAG, "enabledCoverEditButtons: FILTER sepia applied");
                    getFrmFilterDefault().setSelected(false);
                    getFrmFilterAuto().setSelected(false);
                    getFrmFilterBW().setSelected(false);
                    getFrmFilterSepia().setSelected(true);
                } else {
                    // default
                    Log.i(TAG, "enabledCoverEditButtons: FILTER default applied");
                    getFrmFilterDefault().setSelected(true);
                    getFrmFilterAuto().setSelected(false);
                    getFrmFilterBW().setSelected(false);
                    getFrmFilterSepia().setSelected(false);
                }
            } else {
                Log.i(TAG, "enabledCoverEditButtons: FILTER null filter case");
                getFrmFilterDefault().setSelected(true);
                getFrmFilterAuto().setSelected(false);
                getFrmFilterBW().setSelected(false);
                getFrmFilterSepia().setSelected(false);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        getFrmFilterDefault().setEnabled(true);
        getFrmFilterAuto().setEnabled(true);
        getFrmFilterBW().setEnabled(true);
        getFrmFilterSepia().setEnabled(true);

    }

    /**
     * Greys out rotate, flip, crop and all filter cards and clears every filter selection. The
     * caption button stays usable only when isEnabledCaption is true, so selectBackCover and a
     * back-cover focus disable it too.
     */
    private void disabledCoverEditButtons(boolean isEnabledCaption) {
        Log.i(TAG, "disabledCoverEditButtons: +");

        //title buttons
        if (isEnabledCaption) {
            getButtonEditTitle().setEnabled(true);
            getButtonEditTitle().setAlpha(1.0f);
        } else {
            getButtonEditTitle().setEnabled(false);
            getButtonEditTitle().setAlpha(0.30f);
        }
        //ixritra buttons
        getButtonRotate().setEnabled(false);
        getButtonRotate().setAlpha(0.30f);
        getButtonFlip().setEnabled(false);
        getButtonFlip().setAlpha(0.30f);
        getButtonCrop().setEnabled(false);
        getButtonCrop().setAlpha(0.30f);

        //filter buttons
        getFrmFilterDefault().setEnabled(false);
        getFrmFilterAuto().setEnabled(false);
        getFrmFilterBW().setEnabled(false);
        getFrmFilterSepia().setEnabled(false);

        getFrmFilterDefault().setSelected(false);
        getFrmFilterAuto().setSelected(false);
        getFrmFilterBW().setSelected(false);
        getFrmFilterSepia().setSelected(false);

    }

    /**
     * Fetches one page of the product's template listing and chains itself through the response
     * cursor. Templates and labels collect across pages. Only the final page registers the
     * templates, merges and sorts the labels and fills the cover pager. An unsuccessful response,
     * a null body or a failure stops the chain with nothing registered.
     */
    private void getTemplateLabels(Context context, String after) {
        Log.i(TAG, "getTemplateLabels: + ");
        try {
            // The context must be an AppCompatActivity whose application is a StoryApplication
            // with a selected product. Otherwise the throw is caught below and no request is sent.
            int selectedProductId = ((StoryApplication) ((AppCompatActivity) context).getApplication()).getSelectedProduct().getId();

            ListTemplatesRequest request = new ListTemplatesRequest();
            request.setKey("YOUR_API_KEY");
            request.setId(selectedProductId);
            request.setCursor(after);
            request.setLanguage(LocaleUtils.getLanguage());
            request.setEnv("prod");

            // On Android, Retrofit delivers enqueue callbacks on the main thread by default, so
            // the runOnUiThread at the end runs the update straight away.
            OpenCartManagerV2.getInstance().getOpenCartInterface().listTemplates(request).enqueue(new Callback<ListTemplatesResponse>() {
                @Override
                public void onResponse(Call<ListTemplatesResponse> call, Response<ListTemplatesResponse> response) {
                    try
                    {
                        Log.i(TAG, "getTemplateLabels: onResponse: " + response + ", response.isSuccessful(): " + response.isSuccessful());

                        if (!response.isSuccessful()) {
                            Log.i(TAG, "getTemplateLabels: onResponse: response isSuccessful false!");
                            return;
                        }

                        ListTemplatesResponse listTemplatesResponse = response.body();
                        if (listTemplatesResponse != null) {
                            Log.i(TAG, "getTemplateLabels: onResponse: listTemplatesResponse.getData(): " + listTemplatesResponse.getData() + ", listTemplatesResponse.getLabels(): " + listTemplatesResponse.getLabels());

                            if (null != listTemplatesResponse.getData() && listTemplatesResponse.getData().size() > 0) {
                                for (TemplateData templateData : listTemplatesResponse.getData()) {
                                    // De-duplication uses each item's equals. The name-based merge
                                    // below is what folds together labels that share a name but
                                    // differ as objects.
                                    if (!templates.contains(templateData)) {
                                        templates.add(templateData);
                                    }
                                }
                            }
                            if (null != listTemplatesResponse.getLabels() && listTemplatesResponse.getLabels().size() > 0) {
                                for (Label label : listTemplatesResponse.getLabels()) {
                                    if (!labels.contains(label)) {
                                        labels.add(label);
                                    }
                                }
                            }

                            // While hasAfter is true, the next page is requested with the returned
                            // cursor and this call returns early. For example, with three pages,
                            // only the third response runs the code below, over everything
                            // collected from all three.
                            if (listTemplatesResponse.getCursor() != null) {
                                if (listTemplatesResponse.getCursor().isHasAfter()) {
                                    Log.i(TAG, "getTemplateLabels: onResponse: [Not completed] labelList.size = " + labelList.size());
                                    getTemplateLabels(context, listTemplatesResponse.getCursor().getAfter());
                                    return;
                                }
                            }

                            if (templates == null) {
                                Log.i(TAG, "getTemplateLabels: onResponse: templates is null!");
                                return;
                            }

                            Log.i(TAG, "getTemplateLabels: onResponse: templates.size(): " + templates.size());

                            for (TemplateData templateData : templates) {
                                if (templateData != null) {
                                    Log.i(TAG, "getTemplateLabels: onResponse: getTemplateDataMap().put: " + templateData.getId());
                                    // Templates are keyed by id, so a later entry with the same id
                                    // replaces an earlier one. Each one is also added to the cover
                                    // layout engine so that its id resolves when tapped.
                                    TemplateManager.getTemplateDataMap().put(templateData.getId(), templateData);

                                    TemplateUtil.addTemplateToCoverLayoutEngine(context, templateData);
                                }
                            }

                            if (labels == null || labels.size() <= 0) {
                                Log.i(TAG, "getTemplateLabels: onResponse: labels is null!");
                            } else {
                                //merge labels into labelList, adding new templates to labels that already exist
                                for (Label label : labels) {
                                    // Labels are merged by name, adding template ids that are
                                    // missing. For example, labelList with "Travel" [a,b] and an
                                    // incoming "Travel" [b,c] becomes "Travel" [a,b,c]. A new name
                                    // such as "Kids" is appended whole.
                                    try {
                                        boolean labelFound = false;
                                        for (Label _label : labelList) {
                                            try {
                                                if (_label.getName().equals(label.getName())) {
                                                    labelFound = true;
                                                    for (String templateId : label.getTemplates()) {
                                                        try {
                                                            if (!_label.getTemplates().contains(templateId)) {
                                                                Log.i(TAG, "getTemplateLabels: onResponse: >> add template to exist label, template: " + templateId);
                                                                _label.getTemplates().add(templateId);
                                                            }
                                                        } catch (Throwable ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                }
                                            } catch (Throwable ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        if (!labelFound) {
                                            labelList.add(label);
                                            Log.i(TAG, "getTemplateLabels: onResponse: >> add label: " + label.getName());
                                        } else {
                                            Log.i(TAG, "getTemplateLabels: onResponse: >> label: " + label.getName() + " is already there!");
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            // Each label's template ids are reordered by
                            // TemplateUtil.sortCoverByOrder before the labels themselves are
                            // sorted.
                            for (Label label : labelList) {
                                label.setTemplates(TemplateUtil.sortCoverByOrder(context, label.getTemplates()));
                            }

                            //sort labels by order attr
                            Utils.sortLabel(context, labelList);

                            // The pager is filled only after every page has been merged, so users
                            // never see a partial label list.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateTemplateListView();
                                }
                            });

                        } else {
                            Log.i(TAG, "getTemplateLabels: onResponse: listTemplatesResponse is null!");
                            return;
                        }

                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ListTemplatesResponse> call, Throwable t) {
                    Log.i(TAG, "getTemplateLabels: onFailure: " + t.getMessage());
                }
            });
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Installs a new cover pager adapter with one page per merged label and wires the arrows. It
     * returns early without a book. For example, with 4 labels the left arrow starts disabled and
     * the right enabled, and on page index 3 the right arrow disables.
     */
    private void updateTemplateListView() {
        try {
            Log.i(TAG, "updateTemplateListView: + ");

            // productId is read here so that the fragments created by the adapter below all get
            // the current product.
            if (null != IxriTraUiEngine.getInstance().getIxriTra()) {
                productId = getStoryApplication().getSelectedProduct().getId();
            } else {
                Log.i(TAG, "updateTemplateListView: ixritra is null!");
                return;
            }

            // A new adapter replaces any earlier one, and each call adds another page-change
            // listener on the same pager.
            coverLabelsAdapter = new CoverLabelsAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            getViewPagerCover().setAdapter(coverLabelsAdapter);
            getButtonCoverPagerArrowLeft().setVisibility(View.GONE);
            getButtonCoverPagerArrowRight().setVisibility(View.GONE);
            if (null != labelList) {
                Log.i(TAG, "updateTemplateListView: labelList.size(): " + labelList.size());
                getButtonCoverPagerArrowLeft().setVisibility(View.VISIBLE);
                getButtonCoverPagerArrowRight().setVisibility(View.VISIBLE);

                getViewPagerCover().getAdapter().notifyDataSetChanged();

                final int totalNumofPage = getViewPagerCover().getAdapter().getCount();

                getViewPagerCover().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        try {
                            Log.i(TAG, "updateTemplateListView: onPageSelected: position: " + position + ", totalNumofPage: " + totalNumofPage);
                            if (position > 0) {
                                getButtonCoverPagerArrowLeft().setEnabled(true);
                            } else {
                                getButtonCoverPagerArrowLeft().setEnabled(false);
                            }
                            if (position < totalNumofPage - 1) {
                                getButtonCoverPagerArrowRight().setEnabled(true);
                            } else {
                                getButtonCoverPagerArrowRight().setEnabled(false);
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                getButtonCoverPagerArrowLeft().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getViewPagerCover().setCurrentItem(getViewPagerCover().getCurrentItem() - 1);
                    }
                });
                getButtonCoverPagerArrowRight().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getViewPagerCover().setCurrentItem(getViewPagerCover().getCurrentItem() + 1);
                    }
                });

                Log.i(TAG, "updateTemplateListView: totalNumofPage: " + totalNumofPage);
                getButtonCoverPagerArrowLeft().setEnabled(false);

                if (totalNumofPage > 1) {
                    getButtonCoverPagerArrowRight().setEnabled(true);
                } else {
                    getButtonCoverPagerArrowRight().setEnabled(false);
                }
            } else {
                Log.i(TAG, "updateTemplateListView: labelList is null!");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Zoom-in hides whichever panel is open using INVISIBLE instead of GONE. onActionZoomEnd reads
     * INVISIBLE as "reopen this panel", so a panel closed by hideAllDropDownView, which is GONE,
     * is not brought back. All five tabs are faded to 30% and disabled until zoom ends.
     */
    private void onActionZoomStart() {
        Log.i(TAG, "onActionZoomStart: ");
        try {
            if (null != ixriTraCoverView) ixriTraCoverView.updateTitle();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // updateTitle runs and caption focus is cleared before zooming, so the keyboard is not
        // left open over the enlarged cover.
        try {
            //to hide keyboard
            if (null != ixriTraCoverView.getCoverControlBuilder()) {
                ixriTraCoverView.getCoverControlBuilder().clearFocusForAllCaptions(EditCoverActivity.this);
            }

            try {
                getLayoutCoverView().setElevation(0);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            //set background color
            try {
                // The cover container is painted with the template's background colour while
                // zoomed.
                getIvIxriTra().setBackgroundColor(TemplateUtil.getCoverBackgroundColor(EditCoverActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                if (getButtonEdit().isSelected()) {
                    getButtonEdit().setSelected(false);
                    getFrmEdit().setVisibility(View.INVISIBLE);
                    getFrmTop2ndButtons().setVisibility(View.INVISIBLE);
                }
                if (getButtonCoverEdit().isSelected()) {
                    getButtonCoverEdit().setSelected(false);
                    getFrmTemplates().setVisibility(View.INVISIBLE);
                    getFrmTop2ndButtons().setVisibility(View.INVISIBLE);
                }
                if (getButtonFilter().isSelected()) {
                    getButtonFilter().setSelected(false);
                    getFrmFilter().setVisibility(View.INVISIBLE);
                    getFrmTop2ndButtons().setVisibility(View.INVISIBLE);
                }
                if (getButtonBackground().isSelected()) {
                    getButtonBackground().setSelected(false);
                    getFrmBackground().setVisibility(View.INVISIBLE);
                    getFrmTop2ndButtons().setVisibility(View.INVISIBLE);
                }
                if (getButtonFont().isSelected()) {
                    getButtonFont().setSelected(false);
                    getFrmFont().setVisibility(View.INVISIBLE);
                    getFrmTop2ndButtons().setVisibility(View.INVISIBLE);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            getButtonGallery().setVisibility(View.GONE);

            getButtonEdit().setAlpha(.3f);
            getButtonEdit().setEnabled(false);
            getButtonCoverEdit().setAlpha(.3f);
            getButtonCoverEdit().setEnabled(false);
            getButtonFilter().setAlpha(.3f);
            getButtonFilter().setEnabled(false);
            getButtonBackground().setAlpha(.3f);
            getButtonBackground().setEnabled(false);
            getButtonFont().setAlpha(.3f);
            getButtonFont().setEnabled(false);

            // Set last, after every panel has been hidden. If anything above throws, the flag
            // stays false and back will finish the screen instead of zooming out.
            isZoomInState = Boolean.TRUE;

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores the 4 dp shadow, reopens any panel left INVISIBLE by zoom-in with its tab
     * reselected, shows the gallery button again and re-enables the five tabs. It then clears
     * isZoomInState, which lets the keyboard listener reset scale again.
     */
    private void onActionZoomEnd() {

        Log.i(TAG, "onActionZoomEnd: ");

        try {
            getLayoutCoverView().setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        try {
            try {
                if (getFrmEdit().getVisibility() == View.INVISIBLE) {
                    getButtonEdit().setSelected(true);
                    getFrmEdit().setVisibility(View.VISIBLE);
                    getFrmTop2ndButtons().setVisibility(View.VISIBLE);
                }
                if (getFrmTemplates().getVisibility() == View.INVISIBLE) {
                    getButtonCoverEdit().setSelected(true);
                    getFrmTemplates().setVisibility(View.VISIBLE);
                    getFrmTop2ndButtons().setVisibility(View.VISIBLE);
                }
                if (getFrmFilter().getVisibility() == View.INVISIBLE) {
                    getButtonFilter().setSelected(true);
                    getFrmFilter().setVisibility(View.VISIBLE);
                    getFrmTop2ndButtons().setVisibility(View.VISIBLE);
                }
                if (getFrmBackground().getVisibility() == View.INVISIBLE) {
                    getButtonBackground().setSelected(true);
                    getFrmBackground().setVisibility(View.VISIBLE);
                    getFrmTop2ndButtons().setVisibility(View.VISIBLE);
                }
                if (getFrmFont().getVisibility() == View.INVISIBLE) {
                    getButtonFont().setSelected(true);
                    getFrmFont().setVisibility(View.VISIBLE);
                    getFrmTop2ndButtons().setVisibility(View.VISIBLE);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            getButtonGallery().setVisibility(View.VISIBLE);

            getButtonEdit().setAlpha(1f);
            getButtonEdit().setEnabled(true);
            getButtonCoverEdit().setAlpha(1f);
            getButtonCoverEdit().setEnabled(true);
            getButtonFilter().setAlpha(1f);
            getButtonFilter().setEnabled(true);
            getButtonBackground().setAlpha(1f);
            getButtonBackground().setEnabled(true);
            getButtonFont().setAlpha(1f);
            getButtonFont().setEnabled(true);

            isZoomInState = Boolean.FALSE;
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Sizes the cover container from the screen and the product's dimensions. For example, a 1080
     * px screen gives 1792.8 for two covers. Aspect 0.75 gives height 896.4/0.75 = 1195.2. A 60 px
     * spine on a 3000 px product adds 60/3000 × 1792.8 ≈ 35.9, so the width is 1828 and the height
     * 1195.
     */
    private void updateIxriTraViewSize() {
        try {
            Log.i(TAG, "updateIxriTraViewSize: ");

            float productWidth = ProductUtils.getWidthPxForSelectedProduct(this);
            float spineSize = ProductUtils.getSpinePxForSelectedProduct(this, IxriTraUiEngine.getInstance().getIxriTra());
            float selectedCoverAspectRatio = ProductUtils.getCoverAspectRatioForSelectedProduct(this);

            Log.i(TAG, "updateIxriTraViewSize: productWidth: " + productWidth + ", spineSize: " + spineSize);

            // Each cover is 83% of the screen width, and the width is doubled because front and
            // back sit side by side. The height follows from one cover's width divided by the
            // cover aspect ratio.
            float productViewWidth = (getResources().getDisplayMetrics().widthPixels * 0.83f) * 2;
            float productViewHeight = (productViewWidth / 2) / selectedCoverAspectRatio;


            // The spine is scaled by the same factor as the product width, so its on-screen share
            // matches the printed book.
            float spineViewWidth = spineSize / productWidth * productViewWidth;


            Log.i(TAG, "updateIxriTraViewSize: productViewWidth: " + productViewWidth + ", productViewHeight: " + productViewHeight + ", spineViewWidth: " + spineViewWidth);

            getIvIxriTra().getLayoutParams().width = (int) (productViewWidth + spineViewWidth);
            getIvIxriTra().getLayoutParams().height = (int) productViewHeight;

            // Portrait covers shrink by 10%. The compound *= on an int narrows by truncation, so
            // the example becomes 1828 × 0.9 → 1645 and 1195 × 0.9 → 1075.
            if (selectedCoverAspectRatio < 1) {
                //make coverlayout smaller to avoid being covered by top/bottom menu buttons
                getIvIxriTra().getLayoutParams().width *= 0.9f;
                getIvIxriTra().getLayoutParams().height *= 0.9f;
            }

            Log.i(TAG, "updateIxriTraViewSize: getIvIxriTra().getLayoutParams().width: " + getIvIxriTra().getLayoutParams().width + ", getIvIxriTra().getLayoutParams().height: " + getIvIxriTra().getLayoutParams().height);

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Greys out the caption button when the current template cannot print text, and enables it
     * otherwise. It runs after template changes and at startup. A missing book is caught and
     * leaves the button as it was.
     */
    private void updateEditCaptionButton() {

        try {
            Log.i(TAG, "updateEditCaptionButton: ");
            if (TemplateUtil.isNotTextPrintableCover(this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())) {
                Log.i(TAG, "updateEditCaptionButton: disabled");
                getButtonEditTitle().setEnabled(false);
                getButtonEditTitle().setAlpha(0.3f);
            } else {
                Log.i(TAG, "updateEditCaptionButton: enabled");
                getButtonEditTitle().setEnabled(true);
                getButtonEditTitle().setAlpha(1.0f);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Two checks run in turn, and the second can override the first. Photo index 0 enables
     * everything, and any other index disables all but the caption. A focused index other than 0
     * then disables the caption too. For example, photo index 0 with focus 1 ends fully disabled,
     * and index −1 with focus 0 leaves only the caption usable.
     */
    private void toggleCoverEditButtons() {
        try {
            Log.i(TAG, "toggleCoverEditButtons: IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex(): " + IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex() + ", pageIndex: 0");
            if (IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex() == 0) { //front-cover
                enabledCoverEditButtons();
            } else {
                disabledCoverEditButtons(true);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        try {
            if (null != ixriTraCoverView && null != ixriTraCoverView.getCoverControlBuilder() && ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex() != 0) { //back-cover
                Log.i(TAG, "toggleCoverEditButtons: ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex(): " + ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex());

                disabledCoverEditButtons(false);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Scrolls to the front cover (left on RTL books, right otherwise), focuses index 0, selects
     * the front photo and enables the edit buttons. The work is posted so it runs after layout. If
     * the builder does not exist yet, only the scroll happens and the buttons stay as they are.
     */
    private void selectFrontCover() {
        Log.i(TAG, "selectFrontCover: +");
        getScrHorizontalIxriTra().post(new Runnable() {
            @Override
            public void run() {

                try {
                    if (ProductUtils.isRTLBookForSelectedProduct(EditCoverActivity.this)) {
                        getScrHorizontalIxriTra().smoothScrollTo(0, 0);
                    } else {
                        getScrHorizontalIxriTra().smoothScrollTo(getIxriTraWidth(), 0);
                    }

                    if (null != ixriTraCoverView.getCoverControlBuilder()) {
                        Log.i(TAG, "selectFrontCover: getCurrentFocusedIndex: " + ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex());
                        ixriTraCoverView.getCoverControlBuilder().setCurrentFocusedIndex(0);
                        ixriTraCoverView.getCoverControlBuilder().selectFrontCover();
                        enabledCoverEditButtons();
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

            }
        });
    }

    /**
     * Mirror of selectFrontCover: it scrolls to the back side, focuses index 1 and clears every
     * cover-photo selection. Photo editing and the caption are then disabled, since there is no
     * photo to edit on the back.
     */
    private void selectBackCover() {
        Log.i(TAG, "selectBackCover: +");
        getScrHorizontalIxriTra().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ProductUtils.isRTLBookForSelectedProduct(EditCoverActivity.this)) {
                        getScrHorizontalIxriTra().smoothScrollTo(getIxriTraWidth(), 0);
                    } else {
                        getScrHorizontalIxriTra().smoothScrollTo(0, 0);
                    }

                    if (null != ixriTraCoverView.getCoverControlBuilder()) {
                        Log.i(TAG, "selectBackCover: getCurrentFocusedIndex: " + ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex());
                        ixriTraCoverView.getCoverControlBuilder().setCurrentFocusedIndex(1);
                        ixriTraCoverView.getCoverControlBuilder().unSelectAllCoverPhotos();
                        disabledCoverEditButtons(false);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

            }
        });
    }

    /**
     * Queues the help spotlight 250 ms after the spotlight view is posted, so the gallery button
     * and top tab row have been laid out before it is highlighted. Each step carries a string key,
     * which HelpUtils receives with it.
     */
    private void startHelp() {
        final SpotLightView spotLightView = findViewById(R.id.spotlight);
        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();
                helpJourneyItems.add(new HelpJourneyItem(getButtonGallery(), getString(R.string.txt_go_here_to_pick_a_different_cover_photo), "edit_cover_gallery_button"));
                helpJourneyItems.add(new HelpJourneyItem(findViewById(R.id.frm_top_1st_buttons), getString(R.string.txt_personalize_your_cover_with_templates_filters_and_beautiful_titles), "edit_cover_top_buttons"));
                HelpUtils.startHelpJourney(EditCoverActivity.this, helpJourneyItems, spotLightView);
            }
        }, 250);
    }

    /**
     * Closes whichever tab panel is open using GONE, together with the second button row. A later
     * zoom-end therefore does not reopen it.
     */
    private void hideAllDropDownView() {
        try {
            if (getButtonEdit().isSelected()) {
                getButtonEdit().setSelected(false);
                getFrmEdit().setVisibility(View.GONE);
                getFrmTop2ndButtons().setVisibility(View.GONE);
            }
            if (getButtonCoverEdit().isSelected()) {
                getButtonCoverEdit().setSelected(false);
                getFrmTemplates().setVisibility(View.GONE);
                getFrmTop2ndButtons().setVisibility(View.GONE);
            }
            if (getButtonFilter().isSelected()) {
                getButtonFilter().setSelected(false);
                getFrmFilter().setVisibility(View.GONE);
                getFrmTop2ndButtons().setVisibility(View.GONE);
            }
            if (getButtonBackground().isSelected()) {
                getButtonBackground().setSelected(false);
                getFrmBackground().setVisibility(View.GONE);
                getFrmTop2ndButtons().setVisibility(View.GONE);
            }
            if (getButtonFont().isSelected()) {
                getButtonFont().setSelected(false);
                getFrmFont().setVisibility(View.GONE);
                getFrmTop2ndButtons().setVisibility(View.GONE);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One page per merged label. getItemPosition returns POSITION_NONE, so every
     * notifyDataSetChanged makes the pager drop and re-add each page, and the template selection
     * shown on them is redrawn.
     */
    public class CoverLabelsAdapter extends FragmentPagerAdapter {

        CoverLabelsAdapter(FragmentManager supportFragmentManager, int behaviorResumeOnlyCurrentFragment) {
            super(supportFragmentManager, behaviorResumeOnlyCurrentFragment);
        }

        @Override
        public Fragment getItem(int position) {
            // Taps on a template take one of two paths. A preinstalled template, where the id is a
            // layout name, is applied at once. A downloadable one, where the id is a template id,
            // is set on the book first and downloaded, and the cover is redrawn only if it is
            // still the book's template when the download finishes.
            CoverTemplateAdapter.callback callback = new CoverTemplateAdapter.callback() {

                @Override
                public void onTemplateClicked(boolean needToDownload, String templateId) {
                    if (!needToDownload) { //templateId is name
                        Log.i(TAG, "getItem: onTemplateClicked: this is preinstalled, new: " + templateId + ", old: " + IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());

                        // The comparison ignores case, and tapping the current template does
                        // nothing.
                        if (!templateId.equalsIgnoreCase(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())) {

                            // updateTitle runs before the book changes template, as in every other
                            // handler that changes the cover.
                            ixriTraCoverView.updateTitle();
                            IxriTraUiEngine.getInstance().updateCoverTemplate(EditCoverActivity.this, templateId);

                            ixriTraCoverView.setCoverBackgroundColor(TemplateUtil.getCoverBackgroundColor(EditCoverActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()));

                            ixriTraCoverView.onCreate();
                            getViewPagerCover().getAdapter().notifyDataSetChanged();
                            // Interior graphic pages are restyled with the default page text
                            // colour under the "theme" tag, and the book is marked as saved so
                            // that leaving the screen writes the snapshot.
                            IxriTraUiEngine.getInstance().updateAllGraphicPageBackground(EditCoverActivity.this, false, TemplateUtil.getDefaultPageTextColor(EditCoverActivity.this), "theme");
                            IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(EditCoverActivity.this, "changeCoverTemplate");

                            updateEditCaptionButton();
                        }

                    } else { //templateId is id
                        Log.i(TAG, "getItem: onTemplateClicked: this is downlaoded, templateId: " + templateId);

                        if (!templateId.equalsIgnoreCase(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())) {

                            // The previous layout is kept so that a NO_INTERNET failure can put
                            // the book back on it.
                            CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(EditCoverActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                            final CoverLayoutEngine.CoverLayout finalOldCoverLayout = coverLayout;

                            ixriTraCoverView.updateTitle();
                            // The book points at the new id before the download completes. The
                            // layout is then looked up again to get the name that is passed to the
                            // downloader.
                            IxriTraUiEngine.getInstance().updateCoverTemplate(EditCoverActivity.this, templateId);

                            coverLayout = CoverLayoutEngine.getCoverLayout(EditCoverActivity.this, templateId);
                            Log.i(TAG, "onTemplateClicked: coverLayout: " + coverLayout);
                            if (null != coverLayout) {
                                // The listener set here replaces the one from any earlier tap.
                                // Every callback switches to the UI thread before touching the
                                // pager or cover.
                                IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter() {
                                    @Override
                                    public void onStartedDownload(final String templateId) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(TAG, "setDownloadTemplateAdapter: onStartedDownload: templateId: " + templateId);
                                            }
                                        });

                                    }

                                    @Override
                                    public void onFinishedDownload(final String templateId) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: templateId: " + templateId);

                                                    // The book's template is read again when the
                                                    // download finishes. For example, if the user tapped
                                                    // A and then B before A finished, A's finish sees B
                                                    // as current, so it only refreshes the pager and
                                                    // does not redraw the cover.
                                                    CoverLayoutEngine.CoverLayout selectedCoverLayout = CoverLayoutEngine.getCoverLayout(EditCoverActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());

                                                    // The DOWNLOAD entry is marked complete at 100% so
                                                    // the template list stops showing it as pending.
                                                    CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateId);
                                                    coverLayout.setDownloadProgress(100);
                                                    coverLayout.setNeedToDownload(false);

                                                    try {
                                                        //reset font to default
                                                        IxriTraUiEngine.getInstance().updateFont(EditCoverActivity.this, new Font.AssetFont(""));
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }

                                                    //update fonts and selected position
                                                    try {
                                                        updateFontsView();
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    //load new font lists
                                                    try {
                                                        if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                                                            TemplateUtil.setBookFontsMap(EditCoverActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                                                        }
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    //update selected position
                                                    try {
                                                        // Resets the open fonts page to the first entry, to
                                                        // match the font that was just reset.
                                                        if (null != fragmentFonts)
                                                            fragmentFonts.setSelectedFontIndex(0);
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }

                                                    Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: selectedCoverLayout.getName(): " + selectedCoverLayout.getName() + ", templateId: " + templateId);

                                                    if (selectedCoverLayout.getName().equals(templateId)) {
                                                        Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: >>> layout templateId: " + templateId);
                                                        ixriTraCoverView.setCoverBackgroundColor(TemplateUtil.getCoverBackgroundColor(EditCoverActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()));
                                                        ixriTraCoverView.onCreate();
                                                        getViewPagerCover().getAdapter().notifyDataSetChanged();
                                                        IxriTraUiEngine.getInstance().updateAllGraphicPageBackground(EditCoverActivity.this, false, TemplateUtil.getDefaultPageTextColor(EditCoverActivity.this), "theme");
                                                        IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(EditCoverActivity.this, "changeCoverTemplate");

                                                        updateEditCaptionButton();
                                                    } else {
                                                        getViewPagerCover().getAdapter().notifyDataSetChanged();
                                                    }

                                                } catch (Throwable ex) {
                                                    ex.printStackTrace();
                                                }

                                            }
                                        });

                                    }

                                    @Override
                                    public void onProgressDownload(final String templateId, final int progress) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Log.i(TAG, "setDownloadTemplateAdapter: onProgressDownload: templateId: " + templateId + ", progress: " + progress);

                                                    // Progress is written into the DOWNLOAD entry and
                                                    // the pages are redrawn on each update.
                                                    CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateId);
                                                    coverLayout.setDownloadProgress(progress);

                                                    getViewPagerCover().getAdapter().notifyDataSetChanged();

                                                } catch (Throwable ex) {
                                                    ex.printStackTrace();
                                                }

                                            }
                                        });

                                    }

                                    @Override
                                    public void onErrorDownload(final String templateId, final int errorCode) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Log.i(TAG, "setDownloadTemplateAdapter: onErrorDownload: templateId: " + templateId);

                                                    // Only a NO_INTERNET error reverts the book to the
                                                    // old template name. Other errors leave the book on
                                                    // the new id. In both cases the entry is reset to
                                                    // need download at 0%.
                                                    if (errorCode == IxriTraUiEngine.DownloadTemplateErrorCode.NO_INTERNET.ordinal()) {
                                                        updateCoverSpineShadowMargin();
                                                        IxriTraUiEngine.getInstance().updateCoverTemplate(EditCoverActivity.this, finalOldCoverLayout.getName());
                                                    }

                                                    CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateId);
                                                    coverLayout.setNeedToDownload(true);
                                                    coverLayout.setDownloadProgress(0);

                                                    Map<String, CoverLayoutEngine.CoverLayout> COVER_LIST = CoverLayoutEngine.getCoverList();
                                                    // The pages are redrawn once for each cover entry
                                                    // whose gps id contains the failed entry's, so a
                                                    // single failure can trigger several refreshes.
                                                    for (int i = 0; i < COVER_LIST.size(); i++) {
                                                        CoverLayoutEngine.CoverLayout updatedCoverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[i];
                                                        if (updatedCoverLayout.getGpsId().contains(coverLayout.getGpsId())) {
                                                            getViewPagerCover().getAdapter().notifyDataSetChanged();
                                                        }
                                                    }

                                                } catch (Throwable ex) {
                                                    ex.printStackTrace();
                                                }

                                            }
                                        });

                                    }
                                });

                                Utils.startDownloadTemplate(EditCoverActivity.this, coverLayout.getName());
                            } else {
                                Log.i(TAG, "onTemplateClicked: coverLayout is null!");
                            }
                        } else {
                            Log.i(TAG, "onTemplateClicked: cover is the same!");
                        }
                    }
                }
            };

            // Each page gets the current product id and the label at its position. getItem runs
            // only for pages the fragment manager does not already hold.
            FragmentCoverLabels fragmentCoverLabels = FragmentCoverLabels.newInstance(productId, callback);
            Log.i(TAG, "getItem: labelList.get(position).getName(): " + labelList.get(position).getName());
            fragmentCoverLabels.setLabel(labelList.get(position));
            return fragmentCoverLabels;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return labelList.size();
        }
    }

    /**
     * One page per fontsList entry, with POSITION_NONE so that pages are re-added on refresh. Each
     * getItem replaces fragmentFonts, so that field refers to the newest fonts fragment.
     */
    public class FontPagerAdapter extends FragmentPagerAdapter {

        FontPagerAdapter(FragmentManager supportFragmentManager, int behaviorResumeOnlyCurrentFragment) {
            super(supportFragmentManager, behaviorResumeOnlyCurrentFragment);
        }

        @Override
        public Fragment getItem(int position) {

            FontsAdapterV2.callback callback = new FontsAdapterV2.callback() {
                @Override
                public void onFontClicked(View view, int index) {
                    Log.i(TAG, "onFontClicked: ");

                    try {
                        // A font tap stores the index, writes the font to the book, updates the
                        // cover view's title and marks the book saved. Index 0 resets to the
                        // default font through updateTitleFont.
                        selectedFontIndex = index;
                        Log.i(TAG, "onFontClicked: selectedFontIndex: " + selectedFontIndex);
                        updateTitleFont();
                        ixriTraCoverView.updateTitleFont(EditCoverActivity.this, Constants.FontType.values()[selectedFontIndex].getFont());
                        IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(EditCoverActivity.this, "update font");
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                }
            };

            // The fragment starts with the current selectedFontIndex, so the highlighted font
            // matches the book when the page is created.
            fragmentFonts = new FragmentFonts(selectedFontIndex, callback);
            Log.i(TAG, "getItem: fontsList.get(" + position + ").getName(): " + fontsList.get(position));
            fragmentFonts.setLabel(fontsList.get(position));
            return fragmentFonts;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return fontsList.size();
        }
    }

    /**
     * Three fixed tip pages. FragmentStatePagerAdapter keeps only saved state for pages that leave
     * the screen and destroys their fragments.
     */
    private class TipsPagerAdapter extends FragmentStatePagerAdapter {
        public TipsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            Log.i(TAG, "getItem: position: " + pos);
            TipsSlideFragmentEditCover tipsSlideFragmentEditCover = new TipsSlideFragmentEditCover();
            tipsSlideFragmentEditCover.setPageNumber(pos);
            return tipsSlideFragmentEditCover;
        }

        @Override
        public int getCount() {
            //number of pages in slider
            return 3;
        }
    }

}
