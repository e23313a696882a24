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
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;

/**
 * The product list. Picking a product makes it the selected product and opens its screen: a photo book the
 * stories list, prints the quick prints, a template product the arrange screen once its template is downloaded.
 */
public class LaunchPhotocardActivity extends AppCompatActivity {
    private final List<Product> products = new ArrayList<>();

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

    /** A book of the product on the downloaded template becomes the current book, and the arrange screen opens. */
    private void openTemplateProduct(Product product, String templateId) {
        IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(null);
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = new CollectionMediaDescriptorDatabase.IxriTra();
        ixriTra.setProductId("" + product.getId());
        ixriTra.setCoverTemplate(templateId);
        ixriTra.setTitle(product.getName());
        CollectionMediaDescriptorDatabase.PhotoBooks.insertOrUpdate(this, ixriTra);
        IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
        startActivity(new Intent(this, ArrangeActivity.class));
    }
}
