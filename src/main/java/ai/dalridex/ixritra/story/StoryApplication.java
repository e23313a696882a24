package ai.dalridex.ixritra.story;

import android.app.Application;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

import ai.ixritra.aibooks.products.item.Product;

public class StoryApplication extends Application {
    private static StoryApplication instance;

    private Product selectedProduct;
    private final List<AppCompatEditText> captionList = new ArrayList<>();

    /** The running application, for parts that are reached without a Context. */
    public static StoryApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** The product the user is making (book, prints or calendar), or null before one is picked. */
    public Product getSelectedProduct() {
        return selectedProduct;
    }

    public void setSelectedProduct(Product selectedProduct) {
        this.selectedProduct = selectedProduct;
    }

    /** The caption fields of the page the arrange screen bound last. */
    public List<AppCompatEditText> getCaptionList() {
        return captionList;
    }
}
