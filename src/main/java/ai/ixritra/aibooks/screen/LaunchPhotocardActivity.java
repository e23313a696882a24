package ai.ixritra.aibooks.screen;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

import ai.dalridex.ixritra.screen.LaunchActivity;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;

/**
 * The product list. Picking a product makes it the selected product and opens its screen: a photo book the
 * stories list, prints the quick prints, a template product (once its template is downloaded) the photo picker and
 * then the arrange screen.
 */
public class LaunchPhotocardActivity extends AppCompatActivity {
    static final int REQUEST_PICK_PHOTOS = 1;

    private final List<Product> products = new ArrayList<>();
    private CollectionMediaDescriptorDatabase.IxriTra templateBook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProductUtils.loadProductsFromCache(this);
        products.addAll(ProductUtils.getProductMap().values());
        List<String> names = new ArrayList<>();
        for (Product product : products) {
            names.add(product.getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> openProduct(products.get(position)));
        setContentView(list);
    }

    private void openProduct(Product product) {
        ((StoryApplication) getApplication()).setSelectedProduct(product);
        if (ProductUtils.isIxriTra(product)) {
            startActivity(new Intent(this, LaunchActivity.class));
        } else if (ProductUtils.isTemplates(product)) {
            IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter() {
                public void onStartedDownload(String templateId) {
                }

                public void onProgressDownload(String templateId, int progress) {
                }

                public void onFinishedDownload(String templateId) {
                    runOnUiThread(() -> openTemplateProduct(product, templateId));
                }

                public void onErrorDownload(String templateId, int errorCode) {
                    IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(null);
                }
            });
            Utils.checkAndDownloadDefaultTemplate(this, null, null);
        } else {
            startActivity(new Intent(this, QuikPrintsActivity.class));
        }
    }

    /**
     * The user picks the photos of a book of the product on the downloaded template: one at the least, as many as the
     * template's surfaces have photo slots at the most.
     */
    private void openTemplateProduct(Product product, String templateId) {
        IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(null);
        templateBook = new CollectionMediaDescriptorDatabase.IxriTra();
        templateBook.setProductId("" + product.getId());
        templateBook.setCoverTemplate(templateId);
        templateBook.setTitle(product.getName());
        Utils.makeNumOfPhotosInSurfaceMap(this, templateBook);
        int slots = 0;
        for (int photos : Utils.getPhotosInSurfaceMap().values()) {
            slots += photos;
        }
        MediaPicker.startPickerBySingle(this, REQUEST_PICK_PHOTOS, 1, slots, null);
    }

    /** The picked photos make the project of the book, which becomes the current book, and the arrange screen opens. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Product product = ((StoryApplication) getApplication()).getSelectedProduct();
        PrintProject project = requestCode == REQUEST_PICK_PHOTOS ? QuikPrintsActivity.savePickedPhotos(this, product, resultCode, data) : null;
        if (project == null) {
            return;
        }
        CollectionMediaDescriptorDatabase.PhotoBooks.insertOrUpdate(this, templateBook);
        project.setIxritraId(templateBook.getIxriTraId());
        PrintProjectDatabaseHelper.updateProject(project, this);
        IxriTraUiEngine.getInstance().setIxriTra(templateBook);
        startActivity(new Intent(this, ArrangeActivity.class));
    }
}
