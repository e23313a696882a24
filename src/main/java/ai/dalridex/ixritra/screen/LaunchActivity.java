/*
 * Starts the app once every permission in Constants.PERMISSIONS is granted: it selects the photo
 * book product, starts the media analysis service and runs the collection engine. The engine's
 * onComplete stores the collections it found and fills the stories list on the UI thread.
 * showStories queries each collection with its books from CollectionMediaDescriptorDatabase. It
 * runs again whenever the hidden toggle, a hide action, group mode or a resume changes the rows. A
 * long press enters group mode, where the Group button groups the collection ids checked in
 * IxriTraUiEngine; tapping a book cover makes its collection current in the engine and opens
 * EditCoverActivity.
 */
package ai.dalridex.ixritra.screen;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.CollectionAnalysis;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.as.ai.api.collection.MvCollectionEngine;
import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.internal.as.ai.api.collection.CollectionEngine;
import com.dranoto.ma.service.MediaAnalysisService;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;

import java.util.ArrayList;
import java.util.List;

import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.ixritra.aibooks.screen.LaunchPhotocardActivity;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.screen.PhotoBookStoriesAdapter;

/** The start: asks for {@link Constants#PERMISSIONS}, then shows the stories list. */
public class LaunchActivity extends AppCompatActivity {
    /**
     * Matched in onRequestPermissionsResult to tell this request's result from others.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    private RecyclerView storiesList;
    /**
     * Empty until the engine completes; until then onResume shows nothing and showStories builds
     * no rows.
     */
    private List<MvCollection> collections = new ArrayList<>();
    private PhotoBookStoriesAdapter storiesAdapter;
    private View groupButton;
    /** Whether the list shows the hidden stories instead of the others. */
    private boolean showHidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        storiesList = findViewById(R.id.stories_list);
        storiesList.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.btn_products).setOnClickListener(v -> startActivity(new Intent(this, LaunchPhotocardActivity.class)));
        storiesAdapter = new PhotoBookStoriesAdapter(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.frmBookCover) {
                    // The cover view's tag holds the book shown on that row.
                    openBook((CollectionMediaDescriptorDatabase.IxriTra) view.findViewById(R.id.coverView).getTag());
                } else if (view.getId() == R.id.ivHiddenCollection) {
                    // Switches the list between hidden and visible stories and rebuilds the rows.
                    showHidden = !showHidden;
                    showStories();
                }
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so no click follows it.
                setGroupMode(true);
                return true;
            }
        });
        storiesList.setAdapter(storiesAdapter);
        groupButton = findViewById(R.id.btn_group);
        groupButton.setOnClickListener(v -> {
            // After grouping, leaving group mode rebuilds the rows, and showStories drops the
            // collections that are now sub-collections.
            CollectionMediaDescriptorDatabase.Collections.group(this, IxriTraUiEngine.getInstance().getCheckedCollectionIdList());
            setGroupMode(false);
        });
        IxriTraUiEngine.getInstance().setListClickAdapter(new IxriTraUiEngine.ListClickAdapter() {
            /** Hide hides the row's story, or among the hidden stories shows it again. */
            @Override
            public void onClickDelete(View itemView, int position) {
                // While visible stories are shown, !showHidden is true and the row is hidden;
                // while hidden ones are shown it is false and the row is unhidden; either way the
                // row leaves the current list.
                storiesAdapter.getCollection(position).editor().updateHidden(LaunchActivity.this, !showHidden);
                showStories();
            }

            @Override
            public void onCheckedChanged(int position, String collectionId) {
                // Grouping needs two or more checked collections; with one checked, the button
                // stays disabled.
                groupButton.setEnabled(IxriTraUiEngine.getInstance().getCheckedCollectionIdList().size() > 1);
            }
        });
        if (hasPermissions()) {
            start();
        } else {
            // The answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, Constants.PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    private boolean hasPermissions() {
        // Returns false at the first permission not granted; an empty PERMISSIONS array yields
        // true.
        for (String permission : Constants.PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // Checks every permission again instead of reading grantResults, so a partial grant
            // still counts as a refusal.
            if (hasPermissions()) {
                start();
            } else {
                // start is not called on refusal, so the list stays empty and the message explains
                // why.
                findViewById(R.id.txt_permission).setVisibility(View.VISIBLE);
            }
        }
    }

    private void start() {
        // Hides the permission message whichever path led here.
        findViewById(R.id.txt_permission).setVisibility(View.GONE);
        selectPhotoBookProduct();
        startService(new Intent(this, MediaAnalysisService.class).setAction("action.populate"));
        MvCollectionEngine collectionEngine = new CollectionEngine().setEngineVersion(200);
        collectionEngine.setContext(getApplicationContext());
        collectionEngine.setCallback(new MvCollectionEngine.Callback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgressUpdate(int progress) {
            }

            @Override
            public void onComplete(final List<MvCollection> collectionList) {
                // The collection list and the adapter are touched on the UI thread, whichever
                // thread the engine calls back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The engine's list is kept as it is, not copied; getCollections returns
                        // this same list.
                        collections = collectionList;
                        showStories();
                    }
                });
            }
        });
        collectionEngine.start();
    }

    /** The photo collections the collection engine found, for the stories list. */
    public List<MvCollection> getCollections() {
        return collections;
    }

    /** The stories list shows photo books: the photo book product is selected and its covers listed. */
    private void selectPhotoBookProduct() {
        // On a start with no products in memory, they are read from the cache before the search.
        if (ProductUtils.getProductMap().isEmpty()) {
            ProductUtils.loadProductsFromCache(this);
        }
        // The first matching product wins; if none matches, the selection is unchanged and no
        // cover templates are loaded.
        for (Product product : ProductUtils.getProductMap().values()) {
            if (ProductUtils.isIxriTra(product)) {
                ((StoryApplication) getApplication()).setSelectedProduct(product);
                TemplateUtil.loadCoverTemplates(this, product);
                return;
            }
        }
    }

    /**
     * Back from a book, its row shows the book as saved; the analysis the book left is stopped and the rows read
     * again once it has stored its state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Before the engine has completed there are no collections to read.
        if (!collections.isEmpty()) {
            showStories();
            // The rows are shown at once from what is stored, then read again after the analysis
            // has stopped.
            CollectionAnalysis.stop(() -> runOnUiThread(this::showStories));
        }
    }

    /**
     * One row per collection the engine found, read with its books: the hidden ones or the others, leaving out those
     * grouped into another.
     */
    private void showStories() {
        List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> found = new ArrayList<>();
        List<String> grouped = new ArrayList<>();
        for (MvCollection each : collections) {
            // Expects each MvCollection from the engine to be the internal Collection type, which
            // carries the id.
            String collectionId = ((com.dranoto.internal.as.ai.api.common.Collection) each).getCollection().getCollectionId();
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(this, collectionId, true);
            // Collections with no database entry are skipped.
            if (collection != null) {
                found.add(collection);
                // Sub-collection ids are gathered from every found collection first, so the second
                // pass drops grouped ones whatever their order.
                grouped.addAll(collection.getSubCollectionIdList());
            }
        }
        List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> rows = new ArrayList<>();
        for (CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection : found) {
            // For example, if A groups B and both are found, B's id is in grouped and only A makes
            // a row, provided A's hidden flag matches showHidden.
            if (collection.isHidden() == showHidden && !grouped.contains(collection.getCollectionId())) {
                rows.add(collection);
            }
        }
        storiesAdapter.setCollections(rows);
    }

    /** In group mode the rows show check boxes and the Group button shows; it is enabled once two are checked. */
    private void setGroupMode(boolean groupMode) {
        // The mode is kept in IxriTraUiEngine, which onBackPressed reads.
        IxriTraUiEngine.getInstance().setGroupCollectionsMode(groupMode);
        groupButton.setVisibility(groupMode ? View.VISIBLE : View.GONE);
        // On entering, the button reflects any checks already held in the engine.
        groupButton.setEnabled(IxriTraUiEngine.getInstance().getCheckedCollectionIdList().size() > 1);
        showStories();
    }

    /** Back leaves group mode without grouping. */
    @Override
    public void onBackPressed() {
        if (IxriTraUiEngine.getInstance().isGroupCollectionsMode()) {
            setGroupMode(false);
        } else {
            super.onBackPressed();
        }
    }

    /** Makes or loads the collection's photo book and opens the cover editor on it. */
    private void openBook(CollectionMediaDescriptorDatabase.IxriTra shown) {
        selectPhotoBookProduct();
        // The collection is queried again by the book's source collection id, so the engine gets
        // it with its books as stored now.
        CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(this, shown.getSourceCollectionId(), true);
        IxriTraUiEngine engine = IxriTraUiEngine.getInstance();
        engine.setCurrentCollection(this, collection, true);
        CoverLayoutEngine.setLocalTargetFromJSON(Boolean.TRUE);
        engine.setUpdateCurrentIxriTraOnly(true);
        // The engine's current collection and flags are all set before the editor starts.
        startActivity(new Intent(this, EditCoverActivity.class));
    }
}
