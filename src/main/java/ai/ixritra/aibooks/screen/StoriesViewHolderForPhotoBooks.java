/*
 * Binds one row of a photo-book list, in one of two modes chosen by adapter position. Position 0
 * shows a title row whose hidden-collections icon forwards clicks. Every other position shows a
 * collection's title, subtitle and photo count, plus a small rendered book cover. It also shows
 * hide, group and checkbox controls and a status label. The cover comes from the book saved for
 * the currently selected product, or from a default book built with the first cover layout. That
 * cover is sized from a 105 dp base and the product's aspect ratio. Group mode, the
 * checked-collection ids and the list click adapter all live in the shared IxriTraUiEngine
 * singleton, so rows read and write that state rather than their own.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranoto.asset.ixritra.ui.adapter.v4.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v2.ixritra.IxriTraEngine;

import uk.co.maxphoto.R;

public class StoriesViewHolderForPhotoBooks extends BaseViewHolder<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> {
    private static final String TAG = StoriesViewHolderForPhotoBooks.class.getSimpleName();
    /**
     * Field initializers run right after the superclass constructor returns, so these lookups rely
     * on itemView already holding the inflated row layout.
     */
    DisplayMetrics displayMetrics = itemView.getContext().getResources().getDisplayMetrics();
    CardView frmStory = itemView.findViewById(R.id.frmStory);
    TextView textViewEventTitle = itemView.findViewById(R.id.tvIxriTraTitle);
    TextView textViewDate = itemView.findViewById(R.id.tvDate);
    TextView textViewPhotoNum = itemView.findViewById(R.id.tvPhotoNum);
    TextView tvStatus = itemView.findViewById(R.id.tvStatus);
    TextView tvSelectedPhotoNum = itemView.findViewById(R.id.tvSelectedPhotoNum);
    TextView tvPagesNum = itemView.findViewById(R.id.tvPagesNum);
    FrameLayout frmCheckbox = itemView.findViewById(R.id.frmCheckbox);
    CheckBox checkBox = itemView.findViewById(R.id.checkbox);
    ImageView ivHide = itemView.findViewById(R.id.ivHide);
    ImageView imageGrouped = itemView.findViewById(R.id.imgGrouped);
    ImageView ivGroupIndicator = itemView.findViewById(R.id.ivGroupIndicator);
    LinearLayout frmTitle;
    ImageView ivHiddenCollection;
    SharedPreferences preferences;
    /**
     * These three stay null until the first non-title row is bound, because they are looked up
     * inside the cover try block rather than in the constructor.
     */
    private ConstraintLayout frmBookCover;
    private CardView cardCover;
    private ConstraintLayout coverView;

    public static final String COLLECTION_PREVIOUS_POSITION = "collection.previous.position";
    private PageViewBuilder pageViewBuilderCover;

    /**
     * Inflates the photo-books row layout and hides the title row by default, so a row only
     * becomes a title row when bindHolder sees position 0.
     */
    public StoriesViewHolderForPhotoBooks(ViewGroup parent) {
        super(parent, R.layout.stories_list_row_photo_books);

        frmTitle = itemView.findViewById(R.id.frmTitle);
        frmTitle.setVisibility(View.GONE);
        ivHiddenCollection = itemView.findViewById(R.id.ivHiddenCollection);
        preferences = PreferenceManager.getDefaultSharedPreferences(itemView.getContext());
    }

    /**
     * Rebinds a possibly recycled holder, so every branch sets visibility of the parts it uses and
     * hides the parts of the other mode instead of assuming a fresh layout.
     */
    @Override
    public void bindHolder(final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection, final View.OnClickListener onClickListener, final View.OnLongClickListener onLongClickListener) {
        // the first row is the title row, not a collection
        if (getAdapterPosition() == 0) {
            // Position 0 hides the whole story card and shows the title row, so the collection
            // passed for this position is not displayed.
            frmStory.setVisibility(View.GONE);
            frmTitle.setVisibility(View.VISIBLE);
            try {
                // The hidden-collections icon reuses the same click listener as the book cover, so
                // that listener receives different views and must tell them apart itself.
                ivHiddenCollection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickListener.onClick(view);
                    }
                });
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else {
            frmStory.setVisibility(View.VISIBLE);
            frmTitle.setVisibility(View.GONE);
            try {
                // A recycled holder may still show a cover from an earlier collection; hiding it
                // first means a failed cover build below leaves nothing stale on screen. The null
                // check covers holders that have never built a cover.
                if (frmBookCover != null) {
                    frmBookCover.setVisibility(View.GONE);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            Log.i(TAG, "bindHolder: collection.getTitle(): " + collection.getTitle());
            // A collection with a null title is shown under the localized default book name, and
            // the same fallback title is reused for a default cover.
            String title = itemView.getContext().getResources().getString(R.string.txt_my_book);
            if (collection.getTitle() != null) {
                title = collection.getTitle();
            }
            textViewEventTitle.setText(title);
            textViewDate.setText(collection.getSubtitle());
            textViewPhotoNum.setText(String.format(itemView.getContext().getResources().getString(R.string.txt__d_photos), collection.getNumberOfPhotos()));

            // Converts 105 dp to pixels for the cover's base edge; for example, on a screen with
            // density 2.0 this gives 210 px.
            final float coverWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105, itemView.getContext().getResources().getDisplayMetrics());
            try {

                float coverAspectRatio = ProductUtils.getCoverAspectRatioForSelectedProduct(itemView.getContext());

                CollectionMediaDescriptorDatabase.IxriTra savedIxriTra = null;
                // Looks up the book saved for the selected product's id, so the same collection
                // can show different covers when another product is selected.
                if (collection.getIxriTraList() != null && collection.getIxriTraList().size() > 0) {
                    if (collection.getSavedIxriTra(ProductUtils.getProductIdForSelectedProduct(itemView.getContext())) != null) {
                        savedIxriTra = collection.getSavedIxriTra(ProductUtils.getProductIdForSelectedProduct(itemView.getContext()));
                    }
                }

                // Without a saved book, an unsaved in-memory book is assembled: product aspect
                // ratio, first cover layout, this collection's id, title and subtitle. It exists
                // only to render a preview cover. If the cover list is empty, indexing element 0
                // throws and the catch below leaves the cover hidden.
                if (savedIxriTra == null) {
                    // no saved book for this product: show a default cover using the first cover layout
                    CoverLayoutEngine.CoverLayout coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[0];

                    savedIxriTra = new CollectionMediaDescriptorDatabase.IxriTra();
                    CollectionMediaDescriptorDatabase.IxriTraParameters ixriTraParameters = new CollectionMediaDescriptorDatabase.IxriTraParameters();
                    ixriTraParameters.setCoverAspectRatio(coverAspectRatio);
                    savedIxriTra.setSourceCollectionId(collection.getCollectionId());
                    savedIxriTra.setIxriTraParameters(ixriTraParameters);
                    savedIxriTra.setCoverTemplate(coverLayout.getName());

                    savedIxriTra.setTitle(title);
                    savedIxriTra.setSubtitle(collection.getSubtitle());
                }

                Log.i(TAG, "bindHolder: collection.getIxriTraList().size(): " + (collection.getIxriTraList() != null ? collection.getIxriTraList().size() : 0));

                Log.i(TAG, "bindHolder: IxriTraEngine.getLayoutEngineVersion(): " + IxriTraEngine.getLayoutEngineVersion());

                // Assigning these fields here is what lets the null check at the top of later
                // binds hide the cover.
                frmBookCover = itemView.findViewById(R.id.frmBookCover);
                cardCover = itemView.findViewById(R.id.card_cover);
                coverView = itemView.findViewById(R.id.coverView);
                // The card starts square at the base edge, and then one side is scaled by the
                // aspect ratio. With 210 px and ratio 0.75, a tall product gets width 210 × 0.75 =
                // 157 px at height 210. Any other product gets height 210 / 0.75 = 280 px at width
                // 210. The int casts truncate.
                cardCover.getLayoutParams().width = (int) coverWidthPx;
                cardCover.getLayoutParams().height = cardCover.getLayoutParams().width;

                if (ProductUtils.isTallForSelectedProduct(itemView.getContext())) {
                    cardCover.getLayoutParams().width = (int) (cardCover.getLayoutParams().height * coverAspectRatio);
                } else {
                    cardCover.getLayoutParams().height = (int) (cardCover.getLayoutParams().width / coverAspectRatio);
                }
                // The outer frame and the cover view take the card's final size so the rendered
                // cover fills it exactly.
                frmBookCover.getLayoutParams().width = cardCover.getLayoutParams().width;
                frmBookCover.getLayoutParams().height = cardCover.getLayoutParams().height;
                coverView.getLayoutParams().width = cardCover.getLayoutParams().width;
                coverView.getLayoutParams().height = cardCover.getLayoutParams().height;

                pageViewBuilderCover = new PageViewBuilder(coverView);
                // The book shown is attached as the cover view's tag, so code holding this view
                // can read back which book it renders.
                coverView.setTag(savedIxriTra);
                pageViewBuilderCover.setPageSide(2);
                // The background color is taken from the book's cover template and set on the page
                // builder, which is why fill of the background color is turned off on the control
                // builder below.
                pageViewBuilderCover.setBackgroundColor(TemplateUtil.getCoverBackgroundColor(itemView.getContext(), savedIxriTra.getCoverTemplate()));

                Log.i(TAG, "bindHolder: coverAspectRatio: " + coverAspectRatio);

                TemplateUtil.setBookFontsMap(itemView.getContext(), savedIxriTra.getCoverTemplate());
                // Builds a read-only cover at the computed aspect ratio. layout is called with the
                // template name first, and setValues then writes the book's data into the cover.
                CoverControlBuilder coverControlBuilder = new CoverControlBuilder(coverAspectRatio, pageViewBuilderCover);
                coverControlBuilder.setFillBgColor(false);
                coverControlBuilder.setEnableEdit(false);
                coverControlBuilder.layout(itemView.getContext(), false, false, savedIxriTra.getCoverTemplate(), savedIxriTra);
                coverControlBuilder.setValues(itemView.getContext(), savedIxriTra);

                frmBookCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickListener.onClick(view);
                    }
                });
                // The cover is made visible only as the last step of the try block, so any
                // exception before this point keeps it hidden.
                frmBookCover.setVisibility(View.VISIBLE);
            } catch (Throwable throwable) {
                // Any cover failure is only printed; binding of the text, controls and status
                // below still continues.
                throwable.printStackTrace();
            }

            // Tapping the group indicator is routed to the long-click listener, the same action as
            // the grouped icon below. Nothing happens when no long-click listener was supplied.
            ivGroupIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "bindHolder: imageGrouped onClick");
                    if (onLongClickListener != null) {
                        onLongClickListener.onLongClick(view);
                    }
                }
            });

            ivHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                        // getAdapterPosition is read at tap time, not bind time, so the delete
                        // request carries the row's current position even after items have moved.
                        IxriTraUiEngine.getInstance().getListClickAdapter().onClickDelete(itemView, getAdapterPosition());

                    }
                }
            });
            imageGrouped.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "bindHolder: imageGrouped onClick");
                    if (onLongClickListener != null) {
                        onLongClickListener.onLongClick(view);
                    }
                }
            });

            // In group-collections mode each row shows a checkbox for picking collections, and the
            // hide and grouped icons give way to it.
            if (IxriTraUiEngine.getInstance().isGroupCollectionsMode()) {
                Log.v("GroupCollectMode", "visible");
                ivHide.setVisibility(View.GONE);
                imageGrouped.setVisibility(View.GONE);
                checkBox.setVisibility(View.VISIBLE);
                // The old listener is removed before resetting the checked state. Otherwise,
                // clearing a recycled checkbox would fire the previous collection's listener and
                // change that collection's checked id.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(false);
                if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList() != null) {

                    Log.i(TAG, "bindHolder: collection.getCollectionId(): " + collection.getCollectionId());

                    // The checkbox is restored from the engine's shared list of checked ids, so
                    // selections survive scrolling and rebinding.
                    if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList().contains(collection.getCollectionId())) {
                        checkBox.setChecked(true);
                    }
                }
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        Log.i(TAG, "onCheckedChanged: checked: " + isChecked);

                        // Checking an untitled collection first saves the default book name as its
                        // title, then records its id. Unchecking only removes the id. Both paths
                        // then notify the list adapter, if one is set, with the current position
                        // and id.
                        if (isChecked) {
                            if (collection.getTitle() == null) {
                                //set default name
                                Log.i(TAG, "onCheckedChanged: setTitle to My Book");
                                collection.editor().updateTitle(itemView.getContext(), itemView.getContext().getResources().getString(R.string.txt_my_book));
                            }

                            IxriTraUiEngine.getInstance().addCheckedCollectionIdList(collection.getCollectionId());
                        } else {
                            IxriTraUiEngine.getInstance().removeCheckedCollectionIdList(collection.getCollectionId());
                        }

                        if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                            IxriTraUiEngine.getInstance().getListClickAdapter().onCheckedChanged(getAdapterPosition(), collection.getCollectionId());
                        }
                    }
                });

                // Taps on the larger frame are passed to the checkbox, which toggles it and runs
                // the listener above just like a direct tap.
                frmCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkBox.performClick();
                    }
                });
            } else {
                // Outside group mode the checkbox is hidden and the hide and grouped icons return.
                Log.v("GroupCollectMode", "false");
                ivHide.setVisibility(View.VISIBLE);
                imageGrouped.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);

            }

            // A collection with sub-collections shows the group indicator and hides the grouped
            // icon. This runs after the mode branch so it overrides the visibility set there.
            if (collection.getSubCollectionIdList() == null || collection.getSubCollectionIdList().isEmpty()) {
                ivGroupIndicator.setVisibility(View.GONE);
            } else {
                ivGroupIndicator.setVisibility(View.VISIBLE);
                imageGrouped.setVisibility(View.GONE);
            }

            Log.i(TAG, "bindHolder: collection.getCurrentStatus(): " + collection.getCurrentStatus());

            // Every status case sets all three labels, with the page-count label hidden in each,
            // so text left by a recycled row never leaks through.
            switch (collection.getCurrentStatus()) {

                case NEW:
                    tvStatus.setText(itemView.getContext().getResources().getString(R.string.txt_new));
                    tvStatus.setVisibility(View.VISIBLE);
                    tvSelectedPhotoNum.setVisibility(View.GONE);
                    tvPagesNum.setVisibility(View.GONE);

                    break;

                case COMPLETED:
                    tvStatus.setVisibility(View.GONE);
                    tvSelectedPhotoNum.setVisibility(View.VISIBLE);
                    tvPagesNum.setVisibility(View.GONE);
                    try {
                        // A completed collection shows the selected-photo count of its saved book
                        // for the current product. If there is no saved book, or it has no count,
                        // the row is labeled as new instead.
                        if (collection.getSavedIxriTra(ProductUtils.getProductIdForSelectedProduct(itemView.getContext())) != null && collection.getSavedIxriTra(ProductUtils.getProductIdForSelectedProduct(itemView.getContext())).getSelectedPhotoCount() != null) {
                            tvSelectedPhotoNum.setText(String.format(itemView.getContext().getResources().getString(R.string.txt_selected_photos___d), collection.getSavedIxriTra(ProductUtils.getProductIdForSelectedProduct(itemView.getContext())).getSelectedPhotoCount()));
                        } else {
                            tvStatus.setText(itemView.getContext().getResources().getString(R.string.txt_new));
                            tvStatus.setVisibility(View.VISIBLE);
                            tvSelectedPhotoNum.setVisibility(View.GONE);
                            tvPagesNum.setVisibility(View.GONE);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    break;

                case REJECTED:
                    tvStatus.setText(itemView.getContext().getResources().getString(R.string.txt_rejected));
                    tvStatus.setVisibility(View.VISIBLE);
                    tvSelectedPhotoNum.setVisibility(View.GONE);
                    tvPagesNum.setVisibility(View.GONE);

                    break;

                case ON_PROGRESS:
                    // The progress value is truncated to a whole number for the label; for
                    // example, 42.7 is shown as 42.
                    tvStatus.setText(String.format(itemView.getContext().getResources().getString(R.string.txt_analyzing___d___), Double.valueOf(collection.getCurrentProgress()).intValue()));
                    tvStatus.setVisibility(View.VISIBLE);
                    tvSelectedPhotoNum.setVisibility(View.GONE);
                    tvPagesNum.setVisibility(View.GONE);

                    break;

                case STOPPED:
                    tvStatus.setText(String.format(itemView.getContext().getResources().getString(R.string.txt_paused__d___), Double.valueOf(collection.getCurrentProgress()).intValue()));
                    tvStatus.setVisibility(View.VISIBLE);
                    tvSelectedPhotoNum.setVisibility(View.GONE);
                    tvPagesNum.setVisibility(View.GONE);
                    break;

                // Any other status hides all three labels.
                default:
                    tvStatus.setVisibility(View.GONE);
                    tvSelectedPhotoNum.setVisibility(View.GONE);
                    tvPagesNum.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
