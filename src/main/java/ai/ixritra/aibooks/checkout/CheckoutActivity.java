package ai.ixritra.aibooks.checkout;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.gps.model.Element;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.model.Source;
import com.dranoto.v3.gps.model.Surface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ai.dalridex.ixritra.gps.UploadInfo;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.checkout.fragment.DeliveryFragment;
import ai.ixritra.aibooks.checkout.fragment.OrderConfirmationFragmentV2;
import ai.ixritra.aibooks.checkout.fragment.PayByCardFragment;
import ai.ixritra.aibooks.checkout.fragment.ShoppingCartFragment;
import ai.ixritra.aibooks.checkout.fragment.UploadProgressFragment;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.Address;
import ai.ixritra.aibooks.checkout.item.ShippingMethod;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.item.CartTotalItem;
import ai.ixritra.aibooks.checkout.opencart.item.Store;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Area;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.product.lib.internal.InternalGpsClient;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import uk.co.maxphoto.R;

/**
 * The checkout: the cart (step 1), delivery or pick-up (2), card payment (3), the upload of the paid order's photos and the
 * order confirmation (step 4). It holds what the checkout steps share: the action it was started for, the delivery
 * or pick-up choice, totals, the paid order, and the uploads of the cart rows' photos to their books.
 * Extras: {@link #EXTRA_ACTION} (one of the ACTION_* values), {@link #EXTRA_PROJECT_ID} (the PrintProject to add)
 * and {@link #EXTRA_ORDER_ITEMS} (a JSON array of past order rows to reorder).
 */
public class CheckoutActivity extends AppCompatActivity {
    private static final String TAG = "CheckoutActivity";

    public static final String ACTION_ADD_ITEM = "ACTION_ADD_ITEM";
    public static final String ACTION_REORDER_ITEM = "ACTION_REORDER_ITEM";
    public static final String ACTION_SHOW_CART = "ACTION_SHOW_CART";
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_PROJECT_ID = "projectId";
    public static final String EXTRA_ORDER_ITEMS = "orderItems";

    private static final String PREF = "checkout";

    private TextView btnNext;
    private TextView txtTitle;
    private TextView txtPrice;
    private View btnBack;
    private View btnClose;
    private View progressBarPanel;
    private View bottomPanel;
    private View uploadProgressPanel;
    private ProgressBar pbUpload;
    private TextView txtUploadProgress;
    private TextView[] steps;
    private AlertDialog progressDialog;

    private String action;
    private boolean cartItemsVerified;
    private int cartMode;
    private boolean pickUpInStore;
    private boolean cashOnPickup;
    private final List<ShippingMethod> shippingMethods = new ArrayList<>();
    private ShippingMethod selectedShippingMethod;
    private Address selectedAddress;
    private Store selectedPickUpLocation;
    private String addressMeta;
    private String voucher = "";
    private String validRefCode;
    private int paidOrderId;
    private boolean paymentCompleted;
    private String orderTime;
    private Runnable uploadListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        btnNext = findViewById(R.id.btn_next);
        txtTitle = findViewById(R.id.txt_title);
        txtPrice = findViewById(R.id.txt_price);
        btnBack = findViewById(R.id.btn_back);
        btnClose = findViewById(R.id.btn_close);
        progressBarPanel = findViewById(R.id.frm_progress_bar);
        bottomPanel = findViewById(R.id.frm_bottom);
        uploadProgressPanel = findViewById(R.id.frm_upload_progress);
        pbUpload = findViewById(R.id.pb_upload);
        txtUploadProgress = findViewById(R.id.txt_upload_progress);
        steps = new TextView[]{findViewById(R.id.txt_step_1), findViewById(R.id.txt_step_2), findViewById(R.id.txt_step_3), findViewById(R.id.txt_step_4)};

        action = getIntent().getStringExtra(EXTRA_ACTION);
        SharedPreferences preferences = getSharedPreferences(PREF, MODE_PRIVATE);
        paidOrderId = preferences.getInt("paidOrderId", 0);
        paymentCompleted = preferences.getBoolean("paymentCompleted", false);
        orderTime = preferences.getString("orderTime", null);

        btnBack.setOnClickListener(v -> onBackPressed());
        btnClose.setOnClickListener(v -> finish());
        btnNext.setOnClickListener(v -> {
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.frm_container);
            if (shown instanceof ShoppingCartFragment && !getShoppingCartItems().isEmpty()) {
                addStep(new DeliveryFragment());
            } else if (shown instanceof DeliveryFragment) {
                ((DeliveryFragment) shown).onNext();
            }
        });

        if (savedInstanceState == null) {
            // A paid order whose photos are still uploading goes on uploading.
            replaceFragment(paymentCompleted ? new UploadProgressFragment() : new ShoppingCartFragment());
        }
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Leaving the order confirmation ends the paid order: its rows leave the cart.
        if (paymentCompleted && getSupportFragmentManager().findFragmentById(R.id.frm_container) instanceof OrderConfirmationFragmentV2) {
            getShoppingCartItems().clear();
            paymentCompleted = false;
            saveCartState();
        }
        super.finish();
    }

    /** Back from the card sheet is the delivery step; back from the delivery step is the cart. */
    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.frm_container);
        super.onBackPressed();
        if (shown instanceof PayByCardFragment) {
            updateProgress(2);
        } else if (shown instanceof DeliveryFragment) {
            updateProgress(1);
        }
    }

    /** Step 3: the card payment sheet over the delivery step. */
    public void showPayByCard() {
        updateProgress(3);
        addStep(new PayByCardFragment());
    }

    /** A step over the one shown, which Back returns to. */
    private void addStep(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frm_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void replaceFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.frm_container, fragment).commit();
    }

    public void replaceFragmentAllowStateLoss(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.frm_container, fragment).commitAllowingStateLoss();
    }

    public StoryApplication getStoryApplication() {
        return (StoryApplication) getApplication();
    }

    public List<ShoppingCartItem> getShoppingCartItems() {
        return getStoryApplication().getShoppingCartItems();
    }

    /** The cart item of the project named by the extras, or null. */
    public ShoppingCartItem getCartItemFromIntent() {
        PrintProject project = PrintProjectDatabaseHelper.getProject(this, getIntent().getLongExtra(EXTRA_PROJECT_ID, -1));
        if (project == null || project.getProduct() == null) {
            return null;
        }
        Product product = project.getProduct();
        ShoppingCartItem item = new ShoppingCartItem();
        item.setPrintProject(project);
        item.setQuantity(1);
        // A book or calendar is one unit; prints cost per print.
        if (!ProductUtils.isIxriTra(product) && !ProductUtils.isCalendar(product)) {
            int prints = 0;
            for (PrintItem printItem : PrintProjectDatabaseHelper.getPrintItems(this, project.getId())) {
                prints += printItem.getQuantity();
            }
            item.setAmount(Math.max(prints, 1));
        }
        item.setPickupInStoreAvailable(product.getShippingMethods().getPis());
        item.setDeliverToHomeAvailable(product.getShippingMethods().getDth());
        return item;
    }

    /** The upsell product chosen with the new item; no screen here offers one. */
    public Product getSelectedUpsell() {
        return null;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean isCartItemsVerified() {
        return cartItemsVerified;
    }

    public void setCartItemsVerified(boolean cartItemsVerified) {
        this.cartItemsVerified = cartItemsVerified;
    }

    /** 1 when every row can be picked up in store (pick-up or delivery), else 0 (delivery only). */
    public void updateCartMode() {
        boolean pickup = !getShoppingCartItems().isEmpty();
        for (ShoppingCartItem item : getShoppingCartItems()) {
            pickup &= item.isPickupInStoreAvailable();
        }
        cartMode = pickup ? 1 : 0;
        if (cartMode == 0) {
            pickUpInStore = false;
        }
    }

    public int getCartMode() {
        return cartMode;
    }

    public boolean isPickUpInStore() {
        return pickUpInStore;
    }

    /** Pick-up in store instead of delivery. */
    public void setPickUpInStore(boolean pickUpInStore) {
        this.pickUpInStore = pickUpInStore;
    }

    public boolean isCashOnPickup() {
        return cashOnPickup;
    }

    public void setCashOnPickup(boolean cashOnPickup) {
        this.cashOnPickup = cashOnPickup;
    }

    /** The step of the checkout shown (1 to 4) is the one marked in the progress bar. */
    public void updateProgress(int step) {
        for (int i = 0; i < steps.length; i++) {
            steps[i].setSelected(i < step);
            steps[i].setEnabled(i == step - 1);
        }
    }

    public void showProgressDialog() {
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new AlertDialog.Builder(this).setView(new ProgressBar(this)).setCancelable(false).create();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public TextView getBtnNext() {
        return btnNext;
    }

    public TextView getTxtTitle() {
        return txtTitle;
    }

    public TextView getTxtPrice() {
        return txtPrice;
    }

    public View getBtnBack() {
        return btnBack;
    }

    public View getBtnClose() {
        return btnClose;
    }

    public View getProgressBarPanel() {
        return progressBarPanel;
    }

    public View getBottomPanel() {
        return bottomPanel;
    }

    public View getUploadProgressPanel() {
        return uploadProgressPanel;
    }

    /** A new cart starts without a referral code; none is stored on this device. */
    public void checkReferral(int orderId) {
        Log.i(TAG, "checkReferral: orderId = " + orderId);
        validRefCode = null;
    }

    public String getValidRefCode() {
        return validRefCode;
    }

    public List<ShippingMethod> getShippingMethods() {
        return shippingMethods;
    }

    public ShippingMethod getSelectedShippingMethod() {
        return selectedShippingMethod;
    }

    public void setSelectedShippingMethod(ShippingMethod selectedShippingMethod) {
        this.selectedShippingMethod = selectedShippingMethod;
    }

    public Address getSelectedAddress() {
        return selectedAddress;
    }

    /** The delivery address, saved to the shop (its id is the shop's). */
    public void setSelectedAddress(Address selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    public Store getSelectedPickUpLocation() {
        return selectedPickUpLocation;
    }

    /** The pick-up store. */
    public void setSelectedPickUpLocation(Store selectedPickUpLocation) {
        this.selectedPickUpLocation = selectedPickUpLocation;
    }

    public String getAddressMeta() {
        return addressMeta;
    }

    public String getVoucher() {
        return voucher;
    }

    /** Each row's shop id with its copies. */
    public List<CartTotalItem> getCartTotalRequestItems() {
        List<CartTotalItem> items = new ArrayList<>();
        for (ShoppingCartItem item : getShoppingCartItems()) {
            items.add(new CartTotalItem(item.getOcCartItem().getId(), item.getQuantity()));
        }
        return items;
    }

    /** The rows' units times their unit prices. */
    public double getCartSubTotal() {
        double total = 0;
        for (ShoppingCartItem item : getShoppingCartItems()) {
            total += item.getDisplayQuantity() * item.getOcCartItem().getPrice();
        }
        return total;
    }

    /** The chosen delivery's price; nothing for a pick-up. */
    public double getShippingCost() {
        return pickUpInStore || selectedShippingMethod == null ? 0 : selectedShippingMethod.getPrice();
    }

    /** No voucher is applied here, so there is no discount. */
    public double getDiscount() {
        return 0;
    }

    /** Prices include tax, or the shop adds it when the order is finalized; none is added here. */
    public double getTax() {
        return 0;
    }

    public double getGrandTotal() {
        return getCartSubTotal() + getShippingCost() - getDiscount() + getTax();
    }

    /** Marks the cart's projects ordered. */
    public void updateOrderStatus() {
        for (ShoppingCartItem item : getShoppingCartItems()) {
            PrintProject project = item.getPrintProject();
            project.setState(PrintProject.State.COMPLETED);
            PrintProjectDatabaseHelper.updateProject(project, this);
            GPSManager.getInstance().appendLogLine("updateOrderStatus", "bookId", item.getBookId());
        }
    }

    public int getPaidOrderId() {
        return paidOrderId;
    }

    public void setPaidOrderId(int paidOrderId) {
        this.paidOrderId = paidOrderId;
    }

    public void setPaymentCompleted(boolean paymentCompleted) {
        this.paymentCompleted = paymentCompleted;
        if (paymentCompleted) {
            orderTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        }
    }

    public String getOrderTime() {
        return orderTime;
    }

    /** Keeps the paid order, so a checkout opened again goes on with its uploads. */
    public void saveCartState() {
        getSharedPreferences(PREF, MODE_PRIVATE).edit()
                .putInt("paidOrderId", paidOrderId)
                .putBoolean("paymentCompleted", paymentCompleted)
                .putString("orderTime", orderTime)
                .apply();
    }

    /** Lists the photos of each row whose layout is not uploaded yet, one upload each, and a photo book's cover. */
    public void preparePhotos() {
        for (ShoppingCartItem item : getShoppingCartItems()) {
            if (item.isLayOutUploaded() || !item.getUploadInfoMap().isEmpty()) {
                continue;
            }
            for (PrintItem printItem : PrintProjectDatabaseHelper.getPrintItems(this, item.getPrintProject().getId())) {
                addUpload(item, printItem.getPath());
            }
            if (ProductUtils.isIxriTra(item.getPrintProject().getProduct())) {
                prepareCover(item);
            }
            if (item.getUploadInfoMap().isEmpty()) {
                item.setLayOutUploaded(true);
            }
        }
        checkUploadProgress();
    }

    /** The row's upload of the file, listed once under a name of its own: its place in the row, then the file's name. */
    private UploadInfo addUpload(ShoppingCartItem item, String path) {
        Map<String, UploadInfo> uploads = item.getUploadInfoMap();
        if (!uploads.containsKey(path)) {
            uploads.put(path, new UploadInfo(path, uploads.size() + "_" + new File(path).getName(), null));
        }
        return uploads.get(path);
    }

    /**
     * The book's cover surface, made by the print client for the product's cover (mm: back cover, spine of the
     * book's pages and front cover, with the bleed; the photo above the theme's art). The files of its elements are
     * listed as the row's uploads and named in it as on the print server; the surface is listed under "cover".
     */
    private void prepareCover(ShoppingCartItem item) {
        Product product = item.getPrintProject().getProduct();
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, item.getPrintProject().getIxritraId());
        if (ixriTra == null) {
            return;
        }
        Area target = product.getSpecifications().getTarget();
        float spine = product.getSpecifications().getSpinePerPage() * ixriTra.getNumberOfPages();
        float bleed = target.getBleed();
        InternalGpsClient.INSTANCE.updateGpsCoverSize(target.getWidth() * 2 + spine + bleed * 2, target.getHeight() + bleed * 2,
                target.getWidth(), target.getHeight(), spine, 0, 0, 1, 0, 0, new Rect(bleed, bleed, bleed, bleed));
        Surface cover = InternalGpsClient.INSTANCE.createCoverSurface(this, ixriTra, new com.dranoto.v3.gps.model.Product(), false);
        for (Element element : cover.elements) {
            if (element.source instanceof Source.FileSource) {
                Source.FileSource file = (Source.FileSource) element.source;
                file.path = addUpload(item, file.path).getName();
            }
        }
        item.getUploadInfoMap().put("cover", new UploadInfo(null, "cover", cover));
    }

    /** Starts the uploads that are neither done, running nor cancelled. */
    public void resumeUploads() {
        preparePhotos();
        GPSManager gpsManager = GPSManager.getInstance();
        for (ShoppingCartItem item : new ArrayList<>(getShoppingCartItems())) {
            for (UploadInfo info : item.getUploadInfoMap().values()) {
                if (info.isUploaded() || info.isUploading() || info.isCancelled()) {
                    continue;
                }
                info.setUploading(true);
                send(gpsManager, item.getBookId(), info)
                        .enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                Log.i(TAG, "uploadFile:onResponse: " + info.getName() + " " + response);
                                info.setUploading(false);
                                info.setUploaded(response.isSuccessful());
                                onUploadEnded(item);
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Log.i(TAG, "uploadFile:onFailure: " + info.getName() + " " + t.getMessage());
                                info.setUploading(false);
                                onUploadEnded(item);
                            }
                        });
            }
        }
    }

    /** The call that sends an upload: the cover surface, or the file under its name. */
    private static Call<ResponseBody> send(GPSManager gpsManager, String bookId, UploadInfo info) {
        if (info.getCover() != null) {
            return gpsManager.getGpsInterface().uploadCover(gpsManager.getGpsAuth(), gpsManager.getGpsEnv(), bookId, info.getCover());
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), new File(info.getPath()));
        return gpsManager.getGpsInterface().uploadFile(gpsManager.getGpsAuth(), gpsManager.getGpsEnv(), bookId, info.getName(), body);
    }

    private void onUploadEnded(ShoppingCartItem item) {
        boolean done = true;
        for (UploadInfo info : item.getUploadInfoMap().values()) {
            done &= info.isUploaded() || info.isCancelled();
        }
        item.setLayOutUploaded(done);
        checkUploadProgress();
    }

    /** Shows the share of the cart's photos uploaded, and tells the upload screen. */
    public void checkUploadProgress() {
        int total = 0;
        int uploaded = 0;
        for (ShoppingCartItem item : getShoppingCartItems()) {
            for (UploadInfo info : item.getUploadInfoMap().values()) {
                total++;
                uploaded += info.isUploaded() ? 1 : 0;
            }
        }
        pbUpload.setMax(Math.max(total, 1));
        pbUpload.setProgress(total == 0 ? 1 : uploaded);
        txtUploadProgress.setText(getString(R.string.txt_uploading__d___d_photos, uploaded, total));
        if (uploadListener != null) {
            uploadListener.run();
        }
    }

    /** Whether every row's photos are uploaded. */
    public boolean isUploadCompleted() {
        for (ShoppingCartItem item : getShoppingCartItems()) {
            if (!item.isLayOutUploaded()) {
                return false;
            }
        }
        return true;
    }

    /** Runs on each upload progress change (null: none). */
    public void setUploadListener(Runnable uploadListener) {
        this.uploadListener = uploadListener;
    }
}
