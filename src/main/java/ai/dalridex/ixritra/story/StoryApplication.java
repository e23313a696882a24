package ai.dalridex.ixritra.story;

import android.app.Application;

import ai.ixritra.aibooks.products.item.Product;

public class StoryApplication extends Application {
    private static StoryApplication instance;

    private Product selectedProduct;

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
}
