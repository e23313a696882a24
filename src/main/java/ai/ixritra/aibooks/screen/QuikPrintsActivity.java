/*
 * Lets the user pick photos for the selected prints product, stores them as a new print project
 * with one item per photo, and lists the items with quantity controls. The picker opens from
 * onCreate. Its result either builds the project or, if nothing was picked, closes the screen.
 * Every delete or quantity change writes the adapter's whole item list back under the project, and
 * Add to cart passes the project id to checkout. LaunchPhotocardActivity also calls
 * savePickedPhotos for template products.
 */
package ai.ixritra.aibooks.screen;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import uk.co.maxphoto.R;

/** Prints of the selected product: photos picked from the library, each with its quantity, and "Add to cart". */
public class QuikPrintsActivity extends AppCompatActivity implements QuikPrintsAdapter.OnItemClickListener {
    /**
     * This is the picker's request code; onActivityResult builds a project only for this code.
     */
    static final int REQUEST_PICK_PHOTOS = 1;

    private Product product;
    /**
     * Null until the picker returns photos; onActivityResult sets it.
     */
    private PrintProject project;
    private QuikPrintsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quik_prints);
        product = ((StoryApplication) getApplication()).getSelectedProduct();
        // The adapter starts empty; items arrive in onActivityResult once the project is saved.
        adapter = new QuikPrintsAdapter(this, product, new ArrayList<>());
        adapter.setOnItemClickListener(this);
        RecyclerView list = findViewById(R.id.rv_quik_prints);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        findViewById(R.id.btn_add_to_cart).setOnClickListener(v -> startActivity(new Intent(this, CheckoutActivity.class)
                .putExtra(CheckoutActivity.EXTRA_ACTION, CheckoutActivity.ACTION_ADD_ITEM)
                .putExtra(CheckoutActivity.EXTRA_PROJECT_ID, project.getId())));
        // The picker asks for at least 1 photo and at most the selected product's maximum from
        // ProductUtils.
        MediaPicker.startPickerBySingle(this, REQUEST_PICK_PHOTOS, 1, ProductUtils.getMaxPhotosForSelectedProduct(this), null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, a cancelled pick or an empty pick gives null, and the screen
        // closes instead of showing a list with no project.
        project = requestCode == REQUEST_PICK_PHOTOS ? savePickedPhotos(this, product, resultCode, data) : null;
        if (project == null) {
            finish();
            return;
        }
        // The list shows the items as read back from the database, not the in-memory list that
        // savePickedPhotos built.
        adapter.updatePrintItems(PrintProjectDatabaseHelper.getPrintItems(this, project.getId()));
    }

    /** A new project of the product whose print items are the photos picked, in their order; null when none was picked. */
    static PrintProject savePickedPhotos(Context context, Product product, int resultCode, Intent data) {
        String[] paths = MediaPicker.getPathList(data);
        // Null comes back in three cases: the picker did not return RESULT_OK, it returned no path
        // list, or it returned an empty one.
        if (resultCode != RESULT_OK || paths == null || paths.length == 0) {
            return null;
        }
        PrintProject project = new PrintProject();
        project.setProductId(product.getId());
        project.setTitle(product.getName());
        project.setCreatedTime(System.currentTimeMillis());
        // The project is saved before its items, which are stored under project.getId().
        PrintProjectDatabaseHelper.saveProject(project, context);
        List<PrintItem> items = new ArrayList<>();
        for (String path : paths) {
            PrintItem item = new PrintItem(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile reads only the image size into outWidth and
            // outHeight and loads no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // A photo counts as portrait when its height is at least its width, so a square photo
            // is portrait: 1000x1000 gives true and 1200x800 gives false.
            item.setPortrait(options.outHeight >= options.outWidth);
            items.add(item);
        }
        PrintProjectDatabaseHelper.savePrintItems(context, project.getId(), items);
        return project;
    }

    /**
     * Writes the adapter's current item list back under the project. Each of the three list
     * callbacks below calls this, so the database follows every delete and quantity change.
     */
    private void savePrintItems() {
        PrintProjectDatabaseHelper.savePrintItems(this, project.getId(), adapter.getPrintItems());
    }

    @Override
    public void onClickDeleteItem() {
        savePrintItems();
    }

    @Override
    public void onClickPlusQuantity() {
        savePrintItems();
    }

    @Override
    public void onClickMinusQuantity() {
        savePrintItems();
    }

    /** No screen here edits a single print. */
    @Override
    public void onClickPrintItem(int position, PrintItem printItem) {
    }
}
