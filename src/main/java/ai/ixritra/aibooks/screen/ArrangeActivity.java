/*
 * Finds or creates the print project that ties the current book to the selected product, and fills
 * a new project with the photos of the book's source collection. It then lists the project's print
 * items as read back from the database. The selected product comes from the application object and
 * the book from the UI engine, so both must be set before this screen opens. Add to cart hands the
 * project id to the checkout screen and closes this one.
 */
package ai.ixritra.aibooks.screen;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.CollectionAnalysis;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.item.Product;
import uk.co.maxphoto.R;

/** The pages of the current book for the selected product, one row each, and "Add to cart". */
public class ArrangeActivity extends AppCompatActivity {
    /**
     * Set in onCreate before the add-to-cart listener exists; addToCart reads its id.
     */
    private PrintProject project;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arrange);
        // LaunchPhotocardActivity sets the selected product on the application object when the
        // user picks one.
        Product product = ((StoryApplication) getApplication()).getSelectedProduct();
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        // The lookup takes both the book id and the product id; a new project is built and saved
        // below only when it returns null.
        project = PrintProjectDatabaseHelper.getProjectByIxritraId(this, ixriTra.getIxriTraId(), product.getId());
        if (project == null) {
            project = new PrintProject();
            project.setProductId(product.getId());
            project.setIxritraId(ixriTra.getIxriTraId());
            // The book's title is used when it has one; otherwise the product name is used.
            project.setTitle(ixriTra.getTitle() != null ? ixriTra.getTitle() : product.getName());
            project.setCreatedTime(System.currentTimeMillis());
            // The project is saved first; the items on the next line are stored under
            // project.getId().
            PrintProjectDatabaseHelper.saveProject(project, this);
            PrintProjectDatabaseHelper.savePrintItems(this, project.getId(), bookPhotos(ixriTra));
        }
        // The items are read back from the database for both new and existing projects, so the
        // list shows what is stored rather than what bookPhotos returned.
        List<PrintItem> printItems = PrintProjectDatabaseHelper.getPrintItems(this, project.getId());
        RecyclerView list = findViewById(R.id.rv_arrange);
        list.setLayoutManager(new LinearLayoutManager(this));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        list.setAdapter(new ArrangeAdapter(this, product, project, printItems, metrics.widthPixels, metrics.heightPixels));
        findViewById(R.id.btn_add_to_cart).setOnClickListener(v -> addToCart());
    }

    /** Opens the cart with the project added; the editing screens before this one close (RESULT_OK). */
    private void addToCart() {
        // Checkout gets the add-item action and the project id; this screen then finishes, so
        // going back from the cart does not return here.
        startActivity(new Intent(this, CheckoutActivity.class)
                .putExtra(CheckoutActivity.EXTRA_ACTION, CheckoutActivity.ACTION_ADD_ITEM)
                .putExtra(CheckoutActivity.EXTRA_PROJECT_ID, project.getId()));
        setResult(RESULT_OK);
        finish();
    }

    /** The selected photos of the collection the book was made from, none for a book made from no collection. */
    private List<PrintItem> bookPhotos(CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        List<PrintItem> items = new ArrayList<>();
        // A null source collection id, or a collection the query does not find, gives an empty
        // list, so the new project then starts with no print items.
        if (ixriTra.getSourceCollectionId() != null) {
            CollectionMediaDescriptorDatabase.Collection collection = CollectionMediaDescriptorDatabase.Collections.query(this, ixriTra.getSourceCollectionId(), false);
            if (collection != null) {
                for (CollectionMediaDescriptorDatabase.Media media : CollectionAnalysis.getSelectedPhotos(this, collection)) {
                    // Each selected photo becomes one print item keyed by its file path, in the
                    // order getSelectedPhotos returns them.
                    items.add(new PrintItem(media.getFilePath()));
                }
            }
        }
        return items;
    }
}
