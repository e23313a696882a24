package ai.dalridex.ixritra.story;

import android.app.Application;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.products.item.Product;

public class StoryApplication extends Application {
    private static StoryApplication instance;

    private Product selectedProduct;
    private final List<AppCompatEditText> captionList = new ArrayList<>();
    private final List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();
    private CollectionMediaDescriptorDatabase.Page currentEditPage;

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

    /** The rows of the cart. */
    public List<ShoppingCartItem> getShoppingCartItems() {
        return shoppingCartItems;
    }

    /** The shop order that holds the cart (0: no cart yet); kept across starts. */
    public int getOrderId() {
        return getSharedPreferences("cart", MODE_PRIVATE).getInt("orderId", 0);
    }

    public void setOrderId(int orderId) {
        getSharedPreferences("cart", MODE_PRIVATE).edit().putInt("orderId", orderId).apply();
    }

    /** This installation's id, made once. */
    public String getFirebaseDeviceId() {
        String id = getSharedPreferences("cart", MODE_PRIVATE).getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            getSharedPreferences("cart", MODE_PRIVATE).edit().putString("deviceId", id).apply();
        }
        return id;
    }

    /** The book page element handed to the photo editor. */
    public CollectionMediaDescriptorDatabase.Page getCurrentEditPage() {
        return currentEditPage;
    }

    public void setCurrentEditPage(CollectionMediaDescriptorDatabase.Page currentEditPage) {
        this.currentEditPage = currentEditPage;
    }
}
