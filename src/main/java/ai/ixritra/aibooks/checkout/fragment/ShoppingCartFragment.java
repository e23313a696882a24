/*
 * Shows the first checkout step, the cart list, and keeps the local cart in step with a remote
 * OpenCart order and with GPS books. On creation it shows the host activity's cart items, then
 * uses them as they are or first checks them against the server, before initCart acts on the
 * activity's action. Adding a new item creates a GPS book, and reordering clones past books; both
 * go through createCart first when no order id exists. Each added row goes through addCartProduct,
 * which attaches the server's cart entry, loads shipping methods, refreshes the total and may add
 * an upsell row. Deletion removes linked upsell rows the same way, and the order id is kept both
 * in a field and in the application object.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.adapter.ShoppingCartListAdapter;
import ai.ixritra.aibooks.checkout.gps.CreateBookRequest;
import ai.ixritra.aibooks.checkout.gps.CreateBookResponse;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.gps.ReorderBookRequest;
import ai.ixritra.aibooks.checkout.gps.ReorderBookResponse;
import ai.ixritra.aibooks.checkout.item.ShippingMethod;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.GetCartProductResult;
import ai.ixritra.aibooks.checkout.opencart.item.OCCartItem;
import ai.ixritra.aibooks.checkout.opencart.item.OrderHistoryOrder;
import ai.ixritra.aibooks.checkout.opencart.item.OrderHistoryProduct;
import ai.ixritra.aibooks.checkout.opencart.request.AddCartProductRequest;
import ai.ixritra.aibooks.checkout.opencart.request.CreateCartRequest;
import ai.ixritra.aibooks.checkout.opencart.request.DeleteCartProductRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetCartProductsRequest;
import ai.ixritra.aibooks.checkout.opencart.response.AddCartProductResponse;
import ai.ixritra.aibooks.checkout.opencart.response.CreateCartResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetCartProductsResponse;
import ai.ixritra.aibooks.checkout.view.CustomLinearLayoutManager;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.dialog.NoInternetDialog;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Dth;
import ai.ixritra.aibooks.products.item.Pis;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.ServiceOptions;
import ai.ixritra.aibooks.screen.LaunchPhotocardActivity;
import ai.ixritra.aibooks.util.NetworkUtils;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.ixritra.aibooks.util.analytics.AppsFlyerUtilsV2;
import ai.ixritra.aibooks.util.analytics.FacebookEventsUtils;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.gps.UploadInfo;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.story.StoryApplication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.gps.GpsClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.maxphoto.R;

/**
 * Can only be hosted by CheckoutActivity, since onCreateView casts getActivity() to it. The
 * network callbacks show and hide that activity's progress dialog, so each flow that shows the
 * dialog has to end on a path that hides it, or hand on to a method that does.
 */
public class ShoppingCartFragment extends Fragment {
    private static final String TAG = "ShoppingCartFragment";

    /**
     * Host activity, set in onCreateView. It owns the cart item list, the shipping methods and the
     * checkout views (title, price, next button, progress panel) that this fragment updates. The
     * other methods rely on onCreateView having set it.
     */
    private CheckoutActivity checkoutActivity;
    private RecyclerView recyclerView;
    private ShoppingCartListAdapter adapter;
    private OpenCartManagerV2 openCartManager;
    private GPSManager gpsManager;
    /**
     * User whose email is sent as the owner in the cart, book, reorder and cart-check requests.
     * When it is null, onCreateView starts no cart flow at all.
     */
    private User currentUser;
    /**
     * OpenCart order the cart lives in. A value of 0 means no cart exists yet, so initCart calls
     * createCart before adding anything. It is read from and written to the application object, so
     * it outlives this fragment.
     */
    private int orderId;
    private TextView btnContinueShopping;
    /**
     * Preferences file named by the adapter. deleteCartProduct resets the adapter's
     * previous-position key here after closing swiped rows.
     */
    private SharedPreferences preferences;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public ShoppingCartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shopping_cart, container, false);

        // The cast throws ClassCastException under any other host activity. If no activity is
        // attached, the inflated view is returned with nothing set up.
        checkoutActivity = (CheckoutActivity) getActivity();

        if (checkoutActivity != null) {

            preferences = checkoutActivity.getSharedPreferences(ShoppingCartListAdapter.PREF, Context.MODE_PRIVATE);

            checkoutActivity.updateCartMode();

            checkoutActivity.getBtnNext().setVisibility(View.VISIBLE);
            checkoutActivity.getBtnNext().setText(R.string.txt_next);

            checkoutActivity.getTxtTitle().setVisibility(View.GONE);
            checkoutActivity.getProgressBarPanel().setVisibility(View.VISIBLE);
            // The progress panel is set to 1 for this cart step.
            checkoutActivity.updateProgress(1);

            checkoutActivity.getBottomPanel().setVisibility(View.VISIBLE);
            // The price text is cleared here and filled again by updateCartTotal just below, from
            // the items already in the activity's list.
            checkoutActivity.getTxtPrice().setText("");

            // Cash on pickup is reset to off each time the cart screen is built.
            checkoutActivity.setCashOnPickup(false);

            updateCartTotal();

            // The listener ties row gestures back to this fragment. A touch on one row closes the
            // others, delete goes through the connectivity check, and a quantity change only
            // recomputes the total, because tier prices depend on the summed quantity of a
            // product.
            adapter = new ShoppingCartListAdapter(checkoutActivity, 0, new ShoppingCartListAdapter.OnItemClickListener() {
                @Override
                public void onItemDown(View view, int position) {
                    Log.i(TAG, "onItemDown: position = " + position);
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // Only rows that are laid out have a view; off-screen positions return null
                    // from findViewByPosition and are skipped. Scrolling every other row's
                    // horizontal scroller back to 0 leaves only the touched row scrolled.
                    for (int index = 0; index < adapter.getItemCount(); index++) {
                        if (index != position) {
                            if (layoutManager.findViewByPosition(index) != null) {
                                HorizontalScrollView scrView = layoutManager.findViewByPosition(index).findViewById(R.id.scrHorizontal);
                                scrView.scrollTo(0, 0);
                            }
                        }
                    }
                }

                @Override
                public void onDeleteClick(View view, int position) {
                    Log.i(TAG, "onDeleteClick: position = " + position);
                    checkAndDeleteCartItem(position);
                }

                @Override
                public void onQuantityChanged(View view, int position) {
                    Log.i(TAG, "onQuantityChanged: position = " + position);
                    updateCartTotal();
                }
            });

            adapter.setShoppingCartItems(checkoutActivity.getShoppingCartItems());

            recyclerView = view.findViewById(R.id.rv_shopping_cart);
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);

            CustomLinearLayoutManager customLinearLayoutManager = new CustomLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(customLinearLayoutManager);

            // Sets a minimum height from the current row count. It is called again after each add
            // or delete, so the list height follows the item count.
            resizeRecyclerView();

            btnContinueShopping = view.findViewById(R.id.btn_continue_shopping);
            btnContinueShopping.setVisibility(View.VISIBLE);

            btnContinueShopping.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "onClick: Continue Shopping");
                    Intent intent = new Intent(checkoutActivity, LaunchPhotocardActivity.class);
                    // With CLEAR_TOP and SINGLE_TOP, if a LaunchPhotocardActivity is already in
                    // the task, the activities above it are finished and it receives this intent
                    // instead of a new copy being created.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    checkoutActivity.startActivity(intent);
                }
            });

            gpsManager = GPSManager.getInstance();
            openCartManager = OpenCartManagerV2.getInstance();

            currentUser = OpenCartManagerV2.getCurrentUser(checkoutActivity);

            // Without a signed-in user, no cart check, creation or add is started, and the list
            // only shows what the activity already holds.
            if (currentUser != null) {

                // Once the cart has been verified in this activity, initCart runs at once.
                // Otherwise the server cart is compared with the local items first, and that
                // response then calls initCart.
                if (checkoutActivity.isCartItemsVerified()) {
                    initCart();
                } else {
                    // Posted with a 500 ms delay on the list view, so the check runs on the main
                    // thread after this view has been returned and attached.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkCartProducts();
                        }
                    }, 500);
                }
            }
        }
        return view;
    }

    /**
     * Each row counts as 140 dp, converted to pixels with the screen density and truncated to an
     * int. For example, 3 items at density 1.5 give 210 px per row and a minimum height of 630 px;
     * an empty cart gives 0.
     */
    private void resizeRecyclerView() {
        int itemCount = checkoutActivity.getShoppingCartItems().size();
        final float scale = checkoutActivity.getResources().getDisplayMetrics().density;
        final int rowHeightInPixel = (int) (140 * scale);
        int height = itemCount * rowHeightInPixel;
        recyclerView.setMinimumHeight(height);
    }

    private void initCart() {
        // Marked verified before the branch below, so a later onCreateView in this activity skips
        // the server check and calls initCart directly.
        checkoutActivity.setCartItemsVerified(true);

        String action = checkoutActivity.getAction();
        Log.i(TAG, "initCart: action = " + action);

        // The order id comes from the application, where checkCartProducts may just have reset it
        // to 0 after a mismatch.
        orderId = getStoryApplication().getOrderId();
        Log.i(TAG, "initCart: orderId = " + orderId);

        if (action != null) {
            // For both add and reorder, an order id of 0 means there is no cart yet. createCart is
            // called with a flag that picks the same follow-up once the new order id is known.
            if (action.equals(CheckoutActivity.ACTION_ADD_ITEM)) {
                if (orderId == 0) {
                    createCart(true);
                } else {
                    createBook();
                }
            } else if (action.equals(CheckoutActivity.ACTION_REORDER_ITEM)) {
                if (orderId == 0) {
                    createCart(false);
                } else {
                    reorderItems();
                }
            } else {
                // Any other action, such as ACTION_SHOW_CART set after a successful add, shows the
                // existing cart. Uploads resume, the help journey starts, and view-cart and
                // begin-checkout events are logged with the current items.
                checkoutActivity.hideProgressDialog();
                checkoutActivity.resumeUploads();
                startHelpJourney();

                UserDataAnalyticsUtilsV2.logViewCartEvent(String.valueOf(orderId), checkoutActivity.getShoppingCartItems());
                UserDataAnalyticsUtilsV2.logBeginCheckoutEvent(String.valueOf(orderId), checkoutActivity.getShoppingCartItems());
                FacebookEventsUtils.logInitiateCheckoutEvent(checkoutActivity, checkoutActivity.getShoppingCartItems());
                AppsFlyerUtilsV2.trackInitiateCheckoutEvent(checkoutActivity, checkoutActivity.getShoppingCartItems());
            }
        } else {
            // With no action, the dialog is closed and nothing else runs.
            checkoutActivity.hideProgressDialog();
        }

    }

    /**
     * newItem selects the step after the order exists: true continues with createBook, false with
     * reorderItems. The dialog stays up across that hand-off, and the later step is what closes
     * it.
     */
    private void createCart(final boolean newItem) {
        Log.i(TAG, "createCart+");

        checkoutActivity.showProgressDialog();
        CreateCartRequest openCartRequest = new CreateCartRequest();
        openCartRequest.setDeviceId(getStoryApplication().getFirebaseDeviceId());
        openCartRequest.setEmail(currentUser.getEmail());
        openCartRequest.setEnv("prod");
        openCartRequest.setKey("YOUR_API_KEY");

        openCartManager.getOpenCartInterface().createCart(openCartRequest).enqueue(new Callback<CreateCartResponse>() {
            @Override
            public void onResponse(Call<CreateCartResponse> call, Response<CreateCartResponse> response) {
                Log.i(TAG, "createCart:onResponse: " + response);
                if (response.isSuccessful()) {
                    CreateCartResponse createCartResponse = response.body();
                    if (createCartResponse != null) {
                        // The new order id is set on the field first because createBook,
                        // reorderItems and addCartProduct all read the field, not the application.
                        orderId = createCartResponse.getOrderId();

                        checkoutActivity.checkReferral(orderId);

                        Log.i(TAG, "createCart:onResponse: orderId = " + orderId);
                        // Also stored in the application, so checkCartProducts and a rebuilt
                        // fragment use the same order.
                        getStoryApplication().setOrderId(orderId);

                        if (newItem) {
                            createBook();
                        } else {
                            reorderItems();
                        }


                    }
                } else {
                    // A non-success status ends the flow: the dialog closes and no book or reorder
                    // is attempted.
                    checkoutActivity.hideProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<CreateCartResponse> call, Throwable t) {
                Log.i(TAG, "createCart:onFailure: " + t.getMessage());
                checkoutActivity.hideProgressDialog();
            }
        });
    }

    private void reorderItems() {
        // Without the launching intent or its order JSON there is nothing to reorder, and the
        // method returns without changing the dialog.
        if (checkoutActivity.getIntent() == null) {
            return;
        }

        String orderItemsJson = checkoutActivity.getIntent().getStringExtra(CheckoutActivity.EXTRA_ORDER_ITEMS);
        if (orderItemsJson == null) {
            return;
        }

        Gson gson = new Gson();
        // The extra holds a JSON array of past order lines. Each element carries a book id, a
        // cover preview and a product with a SKU.
        OrderHistoryOrder[] historyOrderArray = gson.fromJson(orderItemsJson, OrderHistoryOrder[].class);

        for (OrderHistoryOrder historyOrder : historyOrderArray) {
            Log.i(TAG, "reorderBook: bookId = " + historyOrder.getBookId());
            ReorderBookRequest reorderBookRequest = new ReorderBookRequest();
            reorderBookRequest.setBookId(historyOrder.getBookId());
            reorderBookRequest.setEndUserId(currentUser.getEmail());

            OrderHistoryProduct historyProduct = historyOrder.getProduct();
            // A SKU that is not in the product map is skipped, so that line is neither reordered
            // nor used as an upsell.
            Product product = ProductUtils.getProductSkuMap().get(historyProduct.getSku());

            if (product != null) {
                boolean printable = product.getSpecifications().isPrintable();
                Log.i(TAG, "reorderBook: sku = " + product.getSku() + " printable = " + printable);

                // Only printable products are reordered through GPS. Non-printable lines are
                // picked up below as the upsell of the printable line that shares their book id.
                if (printable) {
                    checkoutActivity.showProgressDialog();
                    // Each printable line shows the dialog and sends its own request, so several
                    // reorders can be in flight at once. Each response adds its row independently.
                    gpsManager.getGpsInterface().reorderBook(gpsManager.getGpsAuth(), gpsManager.getGpsEnv(), reorderBookRequest).enqueue(new Callback<ReorderBookResponse>() {
                        @Override
                        public void onResponse(Call<ReorderBookResponse> call, Response<ReorderBookResponse> response) {
                            Log.i(TAG, "reorderBook:onResponse: " + response);
                            if (response.isSuccessful()) {
                                ReorderBookResponse reorderBookResponse = response.body();
                                if (reorderBookResponse != null) {
                                    // The response gives the new book id, the old id it was copied
                                    // from, the rendering product id and an amount that becomes
                                    // the row's reorder amount.
                                    String newBookId = reorderBookResponse.getId();
                                    String oldBookId = reorderBookResponse.getReorderedFrom();
                                    String renderProductId = reorderBookResponse.getRenderOptions().getProductId();
                                    int amount = reorderBookResponse.getAmount();
                                    Log.i(TAG, "reorderBook:onResponse: oldBookId = " + oldBookId + " newBookId = " + newBookId + " amount = " + amount);

                                    // A local project found under the old book id keeps its
                                    // product and is pointed at the new book id; that change is
                                    // not written to the database here.
                                    PrintProject printProject = PrintProjectDatabaseHelper.getProjectByGPSBookId(checkoutActivity, oldBookId);
                                    Product product2 = null;

                                    if (printProject != null) {
                                        Log.i(TAG, "reorderBook:onResponse: Local project FOUND");

                                        product2 = printProject.getProduct();
                                        printProject.setGpsBookId(newBookId);
                                    } else {
                                        Log.i(TAG, "reorderBook:onResponse: Local project NOT FOUND");

                                        // With no local project, the render product id is looked
                                        // up in the SKU map, and a new project is saved in the
                                        // COMPLETED state under the book's name and new id.
                                        product2 = ProductUtils.getProductSkuMap().get(renderProductId);
                                        if (product2 != null) {
                                            printProject = new PrintProject();
                                            printProject.setState(PrintProject.State.COMPLETED);
                                            printProject.setProductId(product2.getId());
                                            printProject.setCreatedTime(System.currentTimeMillis());
                                            printProject.setTitle(reorderBookResponse.getBookName());

                                            printProject.setGpsBookId(newBookId);
                                            PrintProjectDatabaseHelper.saveProject(printProject, checkoutActivity);
                                        } else {
                                            // If neither a local project nor a matching product
                                            // exists, no row is added and the dialog closes.
                                            Log.i(TAG, "reorderBook:onResponse: product not found!");
                                            checkoutActivity.hideProgressDialog();
                                        }
                                    }

                                    if (product2 != null) {
                                        // A reordered row starts at quantity 1, with its layout
                                        // marked as uploaded, the cover preview from the history
                                        // line, and the allowed shipping kinds taken from the
                                        // product.
                                        ShoppingCartItem cartItem = new ShoppingCartItem();
                                        cartItem.setState(ShoppingCartItem.State.REORDER_ITEM);
                                        cartItem.setLayOutUploaded(true);
                                        cartItem.setBookId(newBookId);
                                        cartItem.setCoverPreviewURL(historyOrder.getCoverPreview());
                                        cartItem.setQuantity(1);
                                        cartItem.setReorderAmount(amount);

                                        cartItem.setPrintProject(printProject);
                                        cartItem.setPickupInStoreAvailable(product2.getShippingMethods().getPis());
                                        cartItem.setDeliverToHomeAvailable(product2.getShippingMethods().getDth());

                                        // Scans every history line for a non-printable product
                                        // whose book id equals the old book id. If several match,
                                        // the last one becomes the row's upsell id.
                                        for (OrderHistoryOrder historyOrder2 : historyOrderArray) {
                                            OrderHistoryProduct orderHistoryProduct = historyOrder2.getProduct();
                                            Product product3 = ProductUtils.getProductSkuMap().get(orderHistoryProduct.getSku());
                                            if (product3 != null) {
                                                boolean printable2 = product3.getSpecifications().isPrintable();

                                                if (!printable2) {
                                                    if (oldBookId.equals(historyOrder2.getBookId())) {
                                                        cartItem.setUpsellId(product3.getId());
                                                    }
                                                }
                                            }
                                        }

                                        // addCartProduct puts the row into the OpenCart order, and
                                        // only then into the local list.
                                        addCartProduct(cartItem);
                                    }
                                } else {
                                    checkoutActivity.hideProgressDialog();
                                }

                            } else {
                                checkoutActivity.hideProgressDialog();
                            }

                        }

                        @Override
                        public void onFailure(Call<ReorderBookResponse> call, Throwable t) {
                            Log.i(TAG, "reorderBook:onFailure: " + t.getMessage());
                            checkoutActivity.hideProgressDialog();
                        }
                    });
                }
            }
        }
    }

    private void createBook() {
        Log.i(TAG, "createBook+");

        // The item comes from the launching intent. If there is none, the method returns before
        // the dialog is shown.
        final ShoppingCartItem cartItem = checkoutActivity.getCartItemFromIntent();

        if (cartItem == null) {
            return;
        }

        final PrintProject printProject = cartItem.getPrintProject();
        // Shown before the branch, so both the new-book path and the already-in-cart path are
        // responsible for closing it.
        checkoutActivity.showProgressDialog();

        // The list's contains, and so the item's equals, decides whether the book is already in
        // the cart. If it is, no new book is created: the row's shipping methods are loaded and
        // the total is refreshed.
        if (!checkoutActivity.getShoppingCartItems().contains(cartItem)) {
            // The request names the book after the project's title, sets the user's email as the
            // owner and copies the product's render options.
            CreateBookRequest createBookRequest = new CreateBookRequest();
            createBookRequest.setBookName(printProject.getTitle());
            createBookRequest.setEndUserId(currentUser.getEmail());
            createBookRequest.setRenderOptions(printProject.getProduct().getRenderOptions());

            // Any error while building the meta info is printed and swallowed, and the book is
            // still requested without it.
            try {
                createBookRequest.setMetaInfo(GpsClient.getMetaInfo(getContext()));
            } catch (Throwable error) {
                error.printStackTrace();
            }

            // An upsell chosen in the activity is recorded on the item, so addUpsell can add it
            // once the main row is in the cart.
            if (checkoutActivity.getSelectedUpsell() != null) {
                cartItem.setUpsellId(checkoutActivity.getSelectedUpsell().getId());
            }

            if (ProductUtils.isIxriTra(printProject.getProduct())) {
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(checkoutActivity, printProject.getIxritraId());
                if (ixriTra != null) {
                    // The request takes the ixritra's page count minus one. For example, a
                    // 21-page book is sent as 20 pages.
                    int pages = (int) (ixriTra.getNumberOfPages() - 1L);
                    createBookRequest.setPages(pages);
                }
            }

            // On success, the returned id becomes the book id of both the cart item and its
            // project before the item is added to the OpenCart order.
            gpsManager.getGpsInterface().createBook(gpsManager.getGpsAuth(), gpsManager.getGpsEnv(), createBookRequest).enqueue(new Callback<CreateBookResponse>() {
                @Override
                public void onResponse(Call<CreateBookResponse> call, Response<CreateBookResponse> response) {
                    Log.i(TAG, "createBook:onResponse: " + response);
                    if (response.isSuccessful()) {
                        CreateBookResponse createBookResponse = response.body();
                        if (createBookResponse != null) {
                            String bookId = createBookResponse.getId();
                            Log.i(TAG, "createBook:onResponse: bookId = " + bookId);

                            cartItem.setBookId(bookId);
                            cartItem.getPrintProject().setGpsBookId(bookId);

                            addCartProduct(cartItem);
                        }
                    } else {
                        // Any non-success status is reported as an unsupported product and ends
                        // the flow.
                        ToastUtils.showToast(checkoutActivity, "This product is not supported by GPS");
                        checkoutActivity.hideProgressDialog();
                    }
                }

                @Override
                public void onFailure(Call<CreateBookResponse> call, Throwable t) {
                    Log.i(TAG, "createBook:onFailure: " + t.getMessage());
                    checkoutActivity.hideProgressDialog();
                }
            });
        } else {
            Log.i(TAG, "createBook: Item is already in the cart!!");
            // This checkout has no shipping methods yet; the row in the cart holds them.
            loadShippingMethods(checkoutActivity.getShoppingCartItems().get(checkoutActivity.getShoppingCartItems().indexOf(cartItem)));
            updateCartTotal();
            checkoutActivity.hideProgressDialog();
        }

        Log.i(TAG, "createBook: shoppingCartItems.size = " + checkoutActivity.getShoppingCartItems().size());
    }

    private void addUpsell(ShoppingCartItem cartItem) {

        // Runs after every addCartProduct response, whatever its status. It ends the flow by
        // closing the dialog and starting the help journey, unless it adds a non-printable upsell
        // row.
        int upsellId = cartItem.getUpsellId();
        Log.i(TAG, "addUpsell: upsellId = " + upsellId);

        // Only a positive id names an upsell. deleteUpsells sets -1 on the parent to clear it.
        if (upsellId > 0) {
            // Looked up by product id in ProductUtils.getProductMap(), not by SKU.
            Product product = ProductUtils.getProductMap().get(upsellId);
            if (product != null) {
                // A fresh project titled with the product name is saved, so the upsell row has a
                // project and a database id of its own.
                PrintProject project = new PrintProject();
                project.setCreatedTime(System.currentTimeMillis());
                project.setTitle(product.getName());
                project.setProductId(product.getId());

                PrintProjectDatabaseHelper.saveProject(project, checkoutActivity);
                Log.i(TAG, "addUpsell: newProject id = " + project.getId());

                // The upsell row reuses the parent's book id. deleteUpsells relies on that shared
                // id to find it when the parent is deleted.
                ShoppingCartItem item = new ShoppingCartItem();
                item.setQuantity(1);
                item.setBookId(cartItem.getBookId());
                item.setUpsell(true);
                item.setPrintProject(project);
                Log.i(TAG, "addUpsell: isPrintable = " + item.isPrintable() + " quantity = " + item.getQuantity());

                // A printable upsell is not added here: the flow ends as if there were none. A
                // non-printable one goes through addCartProduct, whose response calls addUpsell
                // again for the new row.
                if (item.isPrintable()) {
                    checkoutActivity.hideProgressDialog();
                    startHelpJourney();
                } else {
                    addCartProduct(item);
                }
            } else {
                checkoutActivity.hideProgressDialog();
                startHelpJourney();
            }
        } else {
            checkoutActivity.hideProgressDialog();
            startHelpJourney();
        }
    }

    /**
     * Sums the displayed quantity of every cart row whose product equals the given one. For
     * example, two rows of the same product with quantities 4 and 7 give 11, and a product in no
     * row gives 0.
     */
    private int getConsolidatedQuantity(Product product) {
        int count = 0;

        for (ShoppingCartItem cartItem : checkoutActivity.getShoppingCartItems()) {
            int quantity = cartItem.getDisplayQuantity();
            Product itemProduct = cartItem.getPrintProject().getProduct();

            if (product.equals(itemProduct)) {
                count = count + quantity;
            }
        }
        return count;
    }

    private void updateCartTotal() {
        Log.i(TAG, "updateCartTotal+");

        double total = 0;

        // Every row needs a print project with a product, and an OpenCart item, because all
        // branches below read or write its price.
        for (ShoppingCartItem cartItem : checkoutActivity.getShoppingCartItems()) {
            int quantity = cartItem.getDisplayQuantity();
            Product product = cartItem.getPrintProject().getProduct();
            Log.i(TAG, "updateCartTotal: product = " + product.getName() + " quantity = " + quantity);

            double unitPrice = 0;

            // Products of the IxriTra and calendar kinds, and products without service options,
            // use the price already held on the OpenCart item.
            if (ProductUtils.isIxriTra(product)) {
                unitPrice = cartItem.getOcCartItem().getPrice();
            } else if (ProductUtils.isCalendar(product)) {
                unitPrice = cartItem.getOcCartItem().getPrice();
            } else if (product.getServiceOptions() != null) {
                // The tier is chosen from the product's summed quantity across rows, not this
                // row's quantity alone. With tiers 1 to 9 at 2.00 and 10 upward at 1.50, rows of 4
                // and 7 both get 1.50, for a total of 16.50.
                int consolidatedQuantity = getConsolidatedQuantity(product);
                Log.i(TAG, "updateCartTotal: consolidateQuantity = " + consolidatedQuantity);
                unitPrice = getUnitPriceFromServiceOptions(product.getServiceOptions(), consolidatedQuantity);
                Log.i(TAG, "updateCartTotal: unitPrice = " + unitPrice);
                // The tier price is written back onto the OpenCart item, so the row shows the same
                // unit price that the total uses.
                cartItem.getOcCartItem().setPrice(unitPrice);
            } else {
                unitPrice = cartItem.getOcCartItem().getPrice();
            }
            total = total + (unitPrice * quantity);
            Log.i(TAG, "updateCartTotal: unit price = " + cartItem.getOcCartItem().getPrice());
        }

        // The sum is narrowed to float before formatting, and the text reads the total label
        // followed by the formatted price.
        String priceText = ProductUtils.formatPriceWithCurrency((float) total);

        checkoutActivity.getTxtPrice().setText(String.format("%s %s", checkoutActivity.getString(R.string.txt_total), priceText));
    }

    private double getUnitPriceFromServiceOptions(ServiceOptions serviceOptions, int cartQuantity) {
        String defaultOption = serviceOptions.getDefaultOption();
        Log.i(TAG, "updateCartTotal: defaultOption = " + defaultOption);

        // Only a default option equal to "pis" selects the Pis list. Any other value, or null,
        // selects the Dth list.
        if (defaultOption != null && defaultOption.equals("pis")) {
            List<Pis> pisList = serviceOptions.getPis();
            for (Pis pis : pisList) {
                Log.i(TAG, "updateCartTotal: pis name = " + pis.getName() + " price = " + pis.getPrice() + " lowerLimit = " + pis.getLowerLimit() + " upperLimit = " + pis.getUpperLimit());
                // Returns the price of the first tier, in list order, whose lower limit is at or
                // below the quantity and whose upper limit is either absent or at or above it.
                // With tiers 1 to 5 and 6 upward, a quantity of 6 fails the first tier's upper
                // limit and takes the second tier's price.
                if (cartQuantity >= pis.getLowerLimit()) {
                    if (pis.getUpperLimit() != null) {
                        if (cartQuantity <= pis.getUpperLimit()) {
                            return pis.getPrice();
                        }
                    } else {
                        return pis.getPrice();
                    }
                }
            }
        } else {
            List<Dth> dthList = serviceOptions.getDth();
            for (Dth dth : dthList) {
                Log.i(TAG, "updateCartTotal: dth name = " + dth.getName() + " price = " + dth.getPrice() + " lowerLimit = " + dth.getLowerLimit() + " upperLimit = " + dth.getUpperLimit());
                if (cartQuantity >= dth.getLowerLimit()) {
                    if (dth.getUpperLimit() != null) {
                        if (cartQuantity <= dth.getUpperLimit()) {
                            return dth.getPrice();
                        }
                    } else {
                        return dth.getPrice();
                    }
                }
            }
        }

        // When no tier covers the quantity (for example a quantity of 0 with every lower limit at
        // 1), the unit price is 0.
        return 0;
    }

    private void addCartProduct(final ShoppingCartItem cartItem) {
        Log.i(TAG, "addCartProduct+");

        AddCartProductRequest request = new AddCartProductRequest();
        request.setKey("YOUR_API_KEY");
        request.setSku(cartItem.getPrintProject().getProduct().getSku());
        request.setBookId(cartItem.getBookId());
        request.setOrderId(orderId);
        // Quantity and amount come from the row. For reordered rows, the amount reflects the
        // reorder amount given by GPS.
        request.setQuantity(cartItem.getQuantity());
        request.setAmount(cartItem.getAmount());

        PrintProject printProject = cartItem.getPrintProject();
        Product product = printProject.getProduct();

        Log.i(TAG, "addCartProduct: printType = " + product.getPrintType());

        // For IxriTra products, extra pages are the page count minus one, minus the product's
        // minimum. For example, a 25-page IxriTra gives 24 pages; with a minimum of 20, that is 4
        // extra pages. Other products send 0.
        if (ProductUtils.isIxriTra(product)) {
            CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(checkoutActivity, printProject.getIxritraId());
            if (ixriTra != null) {
                int pages = (int) (ixriTra.getNumberOfPages() - 1L);
                int minPages = product.getSpecifications().getMin().getPages();
                Log.i(TAG, "addCartProduct: pages = " + pages + " minPages = " + minPages);
                request.setExtraPage(pages - minPages);
            }
        } else {
            request.setExtraPage(0);
        }

        // The include-tax flag is the inverse of the product setting: 0 when shown prices already
        // include tax, 1 when they do not.
        if (ProductUtils.isPricesIncludeTax()) {
            request.setIncludeTax(0);
        } else {
            request.setIncludeTax(1);
        }

        openCartManager.getOpenCartInterface().addCartProduct(request).enqueue(new Callback<AddCartProductResponse>() {
            @Override
            public void onResponse(Call<AddCartProductResponse> call, Response<AddCartProductResponse> response) {
                Log.i(TAG, "addCartProduct:onResponse: " + response);

                if (response.isSuccessful()) {
                    AddCartProductResponse addCartProductResponse = response.body();
                    if (addCartProductResponse != null) {

                        // The response lists the order's cart entries. The row is matched against
                        // each of them to find the entry for this book and product.
                        List<OCCartItem> ocCartItems = addCartProductResponse.getResults();
                        Log.i(TAG, "addCartProduct:onResponse: open cart item count = " + ocCartItems.size());

                        for (OCCartItem ocCartItem : ocCartItems) {
                            Log.i(TAG, "addCartProduct:onResponse: cartItem id = " + ocCartItem.getId() + " bookId = " + ocCartItem.getBookId());
                            // Only the part before the first semicolon is compared as the book id.
                            // For example, "B1;x" compares as "B1", and a value without a
                            // semicolon is used whole.
                            String bookId = ocCartItem.getBookId().split(";")[0];

                            int cartProductId = ocCartItem.getProductId();
                            int productId = cartItem.getPrintProject().getProduct().getId();

                            Log.i(TAG, "addCartProduct:onResponse: productId = " + cartProductId + " cartProductId = " + productId);

                            // A match needs both the same book id and the same product id, so a
                            // book and its upsell, which share a book id, match different entries.
                            if (cartItem.getBookId().equals(bookId) && productId == cartProductId) {
                                PrintProject printProject = cartItem.getPrintProject();
                                // A saved project moves to ADDED_TO_CART when its row is
                                // confirmed. deleteCartProduct moves it back to SAVED.
                                if (printProject.getState() == PrintProject.State.SAVED) {
                                    printProject.setState(PrintProject.State.ADDED_TO_CART);
                                    PrintProjectDatabaseHelper.updateProject(printProject, checkoutActivity);
                                }
                                cartItem.setOcCartItem(ocCartItem);
                                // Each match replaces the activity's shipping methods with this
                                // entry's. If several entries match, the last one's entry and
                                // methods remain.
                                loadShippingMethods(cartItem);
                            }
                        }

                        // The row joins the local list only after a server entry has been
                        // attached. Setting ACTION_SHOW_CART makes a later initCart show the cart
                        // instead of adding the same item again.
                        if (cartItem.getOcCartItem() != null) {
                            checkoutActivity.setAction(CheckoutActivity.ACTION_SHOW_CART);
                            checkoutActivity.getShoppingCartItems().add(cartItem);
                            checkoutActivity.updateCartMode();

                            checkoutActivity.preparePhotos();
                            adapter.notifyDataSetChanged();
                            resizeRecyclerView();

                            updateCartTotal();

                            GPSManager gpsLogger = GPSManager.getInstance();

                            gpsLogger.appendLogLine("addCartProduct", "bookId", cartItem.getBookId());
                            gpsLogger.appendLogLine("addCartProduct", "sku", cartItem.getPrintProject().getProduct().getSku());
                            gpsLogger.appendLogLine("addCartProduct", "item count", checkoutActivity.getShoppingCartItems().size());
                            // The appended lines are pushed under a key built from the order id.
                            // For example, order 42 gives "order-42".
                            gpsLogger.pushLog(String.format("order-%d", orderId), gpsLogger.getLog());

                            UserDataAnalyticsUtilsV2.logAddToCartEvent(String.valueOf(orderId), cartItem);
                            UserDataAnalyticsUtilsV2.logBeginCheckoutEvent(String.valueOf(orderId), checkoutActivity.getShoppingCartItems());

                            if (ProductUtils.isIxriTra(product)) {
                                CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(checkoutActivity, printProject.getIxritraId());

                                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = null == ixriTra ? null : CollectionMediaDescriptorDatabase.Collections.query(checkoutActivity, ixriTra.getSourceCollectionId(), true);

                                // An IxriTra whose source collection has the event type
                                // "MANUAL_SELECT_ALL" or "FAST_MANUAL" is logged as a manual add.
                                // Every other case, including a missing IxriTra or collection, is
                                // logged as an automatic add.
                                if (collectionWithIxriTra != null && collectionWithIxriTra.getEventType() != null && (collectionWithIxriTra.getEventType().equals("MANUAL_SELECT_ALL") || collectionWithIxriTra.getEventType().equals("FAST_MANUAL"))) {
                                    UserDataAnalyticsUtilsV2.logEvent(UserDataAnalyticsUtilsV2.EVENT_ADD_MANUAL_IXRITRA_TO_CART);
                                } else {
                                    UserDataAnalyticsUtilsV2.logEvent(UserDataAnalyticsUtilsV2.EVENT_ADD_AUTO_IXRITRA_TO_CART);
                                }

                            }

                            AppsFlyerUtilsV2.trackAddToCartEvent(checkoutActivity, cartItem);
                            AppsFlyerUtilsV2.trackInitiateCheckoutEvent(checkoutActivity, checkoutActivity.getShoppingCartItems());
                            FacebookEventsUtils.logAddToCartEvent(checkoutActivity, cartItem);
                            FacebookEventsUtils.logInitiateCheckoutEvent(checkoutActivity, checkoutActivity.getShoppingCartItems());

                        } else {
                            // No matching server entry means the row is not added, and the dialog
                            // closes before addUpsell runs.
                            checkoutActivity.hideProgressDialog();
                        }
                    }
                }
                // Reached for every response, successful or not. The onFailure path closes the
                // dialog without trying an upsell.
                addUpsell(cartItem);
            }

            @Override
            public void onFailure(Call<AddCartProductResponse> call, Throwable t) {
                Log.i(TAG, "addCartProduct:onFailure: " + t.getMessage());
                checkoutActivity.hideProgressDialog();
            }
        });
    }

    /**
     * Replaces the activity's shared shipping list with one method per Dth entry of the row's
     * OpenCart item. Each method is named by its type and priced at its value as a float; for
     * example, type "standard" becomes "standard shipping".
     */
    private void loadShippingMethods(ShoppingCartItem cartItem) {
        Log.i(TAG, "loadShippingMethods+");
        List<ai.ixritra.aibooks.checkout.opencart.item.Dth> dthList = cartItem.getOcCartItem().getShippingMethods().getDth();

        checkoutActivity.getShippingMethods().clear();
        for (ai.ixritra.aibooks.checkout.opencart.item.Dth dth : dthList) {
            ShippingMethod shippingMethod = new ShippingMethod();
            shippingMethod.setName(dth.getType());
            shippingMethod.setPrice(dth.getValue().floatValue());
            shippingMethod.setDescription(String.format("%s shipping", dth.getType()));
            checkoutActivity.getShippingMethods().add(shippingMethod);
        }

        // The first method is selected by default. With an empty list the previous selection is
        // left unchanged.
        if (checkoutActivity.getShippingMethods().size() > 0) {
            checkoutActivity.setSelectedShippingMethod(checkoutActivity.getShippingMethods().get(0));
        }
    }

    /**
     * exitCart asks for the activity to go back once this row and any linked upsells are gone;
     * false keeps the cart open and refreshes it.
     */
    public void deleteCartProduct(final ShoppingCartItem cartItem, final boolean exitCart) {
        Log.i(TAG, "deleteCartProduct+");

        checkoutActivity.showProgressDialog();

        DeleteCartProductRequest request = new DeleteCartProductRequest();
        request.setKey("YOUR_API_KEY");
        request.setEnv("prod");
        // The server entry is addressed by the OpenCart item's id within the current order, so the
        // row has to carry an OpenCart item.
        request.setOrderProductId(cartItem.getOcCartItem().getId());
        request.setOrderId(orderId);

        openCartManager.getOpenCartInterface().deleteCartProduct(request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.i(TAG, "deleteCartProduct:onResponse: " + response);
                if (response.isSuccessful()) {
                    PrintProject printProject = cartItem.getPrintProject();
                    // Undoes the state change made in addCartProduct. Only a project in
                    // ADDED_TO_CART goes back to SAVED, and the change is saved.
                    if (printProject.getState() == PrintProject.State.ADDED_TO_CART) {
                        printProject.setState(PrintProject.State.SAVED);
                        PrintProjectDatabaseHelper.updateProject(printProject, checkoutActivity);
                    }

                    // Removed from the activity's list only after the server confirms the
                    // deletion. A failed request leaves the row in place.
                    checkoutActivity.getShoppingCartItems().remove(cartItem);
                    checkoutActivity.updateCartMode();
                    checkoutActivity.checkUploadProgress();

                    // Every upload recorded for this row is flagged as cancelled.
                    for (String key : cartItem.getUploadInfoMap().keySet()) {
                        UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(key);
                        if (uploadInfo != null) {
                            uploadInfo.setCancelled(true);
                        }
                    }

                    // Every visible row's horizontal scroller goes back to 0 and the stored
                    // previous position is reset to -1, so no row stays swiped open after the list
                    // changes.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        for (int index = 0; index < adapter.getItemCount(); index++) {
                            if (layoutManager.findViewByPosition(index) != null) {
                                HorizontalScrollView scrView = layoutManager.findViewByPosition(index).findViewById(R.id.scrHorizontal);
                                scrView.scrollTo(0, 0);

                                preferences.edit().putInt(ShoppingCartListAdapter.KEY_PREVIOUS_POSITION, -1).apply();
                            }
                        }
                    }

                    UserDataAnalyticsUtilsV2.logRemoveFromCartEvent(String.valueOf(orderId), cartItem);
                    AppsFlyerUtilsV2.trackRemoveFromCartEvent(checkoutActivity, cartItem);

                    // Runs after this row has been removed locally. It closes the dialog, or hands
                    // on to the deletion of upsells that share this row's book id.
                    deleteUpsells(cartItem, exitCart);

                    GPSManager gpsLogger = GPSManager.getInstance();

                    gpsLogger.appendLogLine("deleteCartProduct", "bookId", cartItem.getBookId());
                    gpsLogger.appendLogLine("deleteCartProduct", "sku", cartItem.getPrintProject().getProduct().getSku());
                    gpsLogger.appendLogLine("deleteCartProduct", "item count", checkoutActivity.getShoppingCartItems().size());
                    gpsLogger.pushLog(String.format("order-%d", orderId), gpsLogger.getLog());
                } else {
                    checkoutActivity.hideProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.i(TAG, "deleteCartProduct:onFailure: " + t.getMessage());
                checkoutActivity.hideProgressDialog();
            }
        });
    }

    private void deleteUpsells(ShoppingCartItem cartItem, boolean exitCart) {
        Log.i(TAG, "deleteUpsells: cartItem.isUpsell = " + cartItem.isUpsell());
        // When the deleted row is itself an upsell, the parents that share its book id get upsell
        // id -1, so addUpsell treats them as having none.
        if (cartItem.isUpsell()) {
            for (ShoppingCartItem tempItem : checkoutActivity.getShoppingCartItems()) {
                if (!tempItem.isUpsell() && tempItem.getBookId().equals(cartItem.getBookId())) {
                    tempItem.setUpsellId(-1);
                }
            }
        }

        boolean hasUpsell = false;
        // Each remaining upsell row with the same book id is deleted through deleteCartProduct.
        // When that deletion succeeds, its own response runs this method again for the upsell, and
        // with no upsell left it closes the dialog and carries out the exit or refresh.
        for (ShoppingCartItem item : checkoutActivity.getShoppingCartItems()) {
            if (item.isUpsell()) {
                Log.i(TAG, "deleteUpsells: upsell bookId = " + item.getBookId());
                if (item.getBookId().equals(cartItem.getBookId())) {
                    hasUpsell = true;
                    deleteCartProduct(item, exitCart);
                }
            }
        }

        Log.i(TAG, "deleteUpsells: hasUpsell = " + hasUpsell);
        // With no linked upsell, this call ends the deletion. With exitCart set, the activity goes
        // back unless it is already finishing; otherwise the list, its height and the total are
        // refreshed.
        if (!hasUpsell) {
            checkoutActivity.hideProgressDialog();

            if (exitCart) {
                if (!checkoutActivity.isFinishing()) {
                    checkoutActivity.onBackPressed();
                }
            } else {
                adapter.notifyDataSetChanged();
                resizeRecyclerView();
                updateCartTotal();
            }
        } else {
            // With upsells still being deleted, the list is refreshed now and the dialog stays up
            // until their responses arrive.
            adapter.notifyDataSetChanged();
            resizeRecyclerView();
            updateCartTotal();
        }
    }

    private StoryApplication getStoryApplication() {
        // Assumes the application object is a StoryApplication; it holds the order id and a cart
        // item list between screens.
        return (StoryApplication) checkoutActivity.getApplication();
    }

    private void checkAndDeleteCartItem(final int position) {
        Log.i(TAG, "checkAndDeleteCartItem+");

        // Deletes the row at this position when a network connection exists. Otherwise it shows a
        // dialog whose OK retries the same position, again and again until a connection is found.
        if (NetworkUtils.isConnected(checkoutActivity)) {
            deleteCartProduct(checkoutActivity.getShoppingCartItems().get(position), false);
        } else {

            new NoInternetDialog(checkoutActivity, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    checkAndDeleteCartItem(position);
                }
            }).show();
        }
    }

    private void checkCartProducts() {
        Log.i(TAG, "checkCartProducts+");
        // Uses the application's item list, which is cleared below if it does not match the server
        // cart.
        final List<ShoppingCartItem> shoppingCartItems = getStoryApplication().getShoppingCartItems();
        Log.i(TAG, "checkCartProducts: shoppingCartItems.size = " + shoppingCartItems.size());

        GetCartProductsRequest request = new GetCartProductsRequest();
        request.setEmail(currentUser.getEmail());
        request.setKey("YOUR_API_KEY");
        request.setEnv("prod");
        // Asks for the cart products of the order stored in the application, for the current
        // user's email.
        request.setOrderId(getStoryApplication().getOrderId());

        checkoutActivity.showProgressDialog();
        OpenCartManagerV2.getInstance().getOpenCartInterface().getCartProducts(request).enqueue(new Callback<GetCartProductsResponse>() {
            @Override
            public void onResponse(Call<GetCartProductsResponse> call, Response<GetCartProductsResponse> response) {
                Log.i(TAG, "checkCartProducts: onResponse: " + response);

                if (response.isSuccessful()) {
                    GetCartProductsResponse cartProductsResponse = response.body();
                    if (cartProductsResponse != null) {

                        List<GetCartProductResult> getCartProductResults = cartProductsResponse.getResults();
                        Log.i(TAG, "checkCartProducts: cartProducts.size = " + getCartProductResults.size());

                        // Gathers the server's product ids and the local rows' OpenCart item ids.
                        // Every local row needs an OpenCart item here.
                        List<Integer> productList = new ArrayList<>();

                        for (GetCartProductResult productResult : getCartProductResults) {
                            Log.i(TAG, "checkCartProducts: " +
                                    " bookId = " + productResult.getBookId() +
                                    " bookStatus = " + productResult.getBookStatus() +
                                    " bookCode = " + productResult.getBookCode() +
                                    " orderStatus = " + productResult.getOrderStatusId() +
                                    " quantity = " + productResult.getQuantity());

                            productList.add(productResult.getId());
                        }

                        List<Integer> cartItemList = new ArrayList<>();
                        for (ShoppingCartItem cartItem : shoppingCartItems) {
                            cartItemList.add(cartItem.getOcCartItem().getId());
                        }

                        // The cart counts as verified when the counts are equal and every local id
                        // is among the server ids. For example, local ids [11, 12] against server
                        // ids [12, 11] pass; against server ids [11] the counts differ and the
                        // cart is reset.
                        if (shoppingCartItems.size() == getCartProductResults.size() && productList.containsAll(cartItemList)) {
                            Log.i(TAG, "checkCartProducts:onResponse: All cart items are verified!");
                        } else {
                            // A mismatch resets the order id to 0 and clears the local items, so
                            // initCart starts a new cart before adding anything.
                            getStoryApplication().setOrderId(0);
                            shoppingCartItems.clear();
                        }
                    }
                }

                // Called after any response, including a non-success status or an empty body; in
                // those cases the local items are kept as they are.
                initCart();
            }

            @Override
            public void onFailure(Call<GetCartProductsResponse> call, Throwable t) {
                // On failure only the dialog closes. initCart does not run, so the cart stays
                // unverified and is checked again the next time the fragment is built.
                Log.i(TAG, "checkCartProducts: onFailure: error = " + t.getMessage());
                checkoutActivity.hideProgressDialog();
            }
        });
    }

    private void startHelpJourney() {
        SpotLightView spotlight = checkoutActivity.findViewById(R.id.spotlight);
        // Delayed 250 ms on the spotlight view, so the list rows have been laid out before their
        // views are looked up as targets.
        spotlight.postDelayed(new Runnable() {

            @Override
            public void run() {
                List<HelpJourneyItem> itemList = new ArrayList<>();

                itemList.add(new HelpJourneyItem(checkoutActivity.getProgressBarPanel(), getString(R.string.txt_4_step_safe_and_quick_check_out), "cart_progress_panel"));
                itemList.add(new HelpJourneyItem(recyclerView, getString(R.string.txt_items_in_your_shopping_cart), "cart_items"));

                // The quantity step is added only if the first row has a view, so an empty or
                // not-yet-laid-out list shows one step fewer.
                if (recyclerView.getLayoutManager() != null) {
                    View rowView = recyclerView.getLayoutManager().findViewByPosition(0);
                    if (rowView != null) {
                        View view = rowView.findViewById(R.id.frm_quantity);
                        itemList.add(new HelpJourneyItem(view, getString(R.string.txt_add_copies_for_friends_here), "cart_quantity_buttons"));
                    }
                }

                itemList.add(new HelpJourneyItem(btnContinueShopping, getString(R.string.txt_continue_shopping_help_message), "cart_continue_shopping"));
                itemList.add(new HelpJourneyItem(checkoutActivity.getTxtPrice(), getString(R.string.txt_total_value_of_cart_items_before_taxes_and_shipping_which_will_be_calculated_in_step_3), "cart_total_price"));
                itemList.add(new HelpJourneyItem(checkoutActivity.getBtnNext(), getString(R.string.txt_click_next_when_you_have_ascertained_the_products_and_quantities_are_right), "cart_next_button"));

                // The steps are shown in the order they were added: progress panel, item list,
                // quantity buttons, continue shopping, total price, next button.
                HelpUtils.startHelpJourney(checkoutActivity, itemList, spotlight);
            }
        }, 250);
    }
}
