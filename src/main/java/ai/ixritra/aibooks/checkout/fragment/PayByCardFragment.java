/*
 * Collects card details in a Stripe card widget, shows the cart subtotal, shipping and total, and
 * on Pay now turns the card into a Stripe payment method before charging it through the store's
 * cart API. Control runs from the Pay now click to Stripe's createPaymentMethod, then submitOrder
 * finalizes the cart, then createStripePayment charges the order, and onPaymentCompleted records
 * the paid order and moves on to the upload screen. Every step reads order, cart and user data
 * from the hosting CheckoutActivity. A progress dialog is shown before the chain starts, and each
 * callback that ends the chain hides it.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.request.CreateStripePaymentRequest;
import ai.ixritra.aibooks.checkout.opencart.request.UpdateCartRequest;
import ai.ixritra.aibooks.checkout.opencart.response.UpdateCartResponse;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.util.analytics.AppsFlyerUtilsV2;
import ai.ixritra.aibooks.util.analytics.FacebookEventsUtils;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.dalridex.ixritra.opencart.item.User;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.view.CardInputListener;
import com.stripe.android.view.CardInputWidget;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.maxphoto.R;

public class PayByCardFragment extends Fragment {

    private static final String TAG = "PayByCardFragment";
    /**
     * Stripe client built in onCreateView and used only by the Pay now handler to create payment
     * methods.
     */
    private Stripe stripe;
    /**
     * Host activity, set in onCreateView; all listeners and network callbacks read cart, order and
     * user state through it.
     */
    private CheckoutActivity checkoutActivity;
    /**
     * Time in milliseconds of the last accepted Pay now click, used to drop repeat taps; it starts
     * at 0, so the first tap passes.
     */
    private long lastClickTime = 0;

    /**
     * Inflates the payment sheet and wires it only when the host activity is present; otherwise
     * the bare layout is returned with no listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pay_by_card, container, false);
        checkoutActivity = (CheckoutActivity) getActivity();
        if (checkoutActivity != null) {
            // Taps on the empty area around the sheet act like Back, dismissing the payment step.
            rootView.findViewById(R.id.view_empty).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "onClick: Clicked outside!");
                    checkoutActivity.onBackPressed();
                }
            });

            rootView.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "onClick: Cancel");
                    checkoutActivity.onBackPressed();
                }
            });

            stripe = new Stripe(checkoutActivity, "");
            final CardInputWidget cardInputWidget = rootView.findViewById(R.id.card_input_widget);
            // Postal code is turned off and not required, so the widget accepts card number,
            // expiry and CVC alone.
            cardInputWidget.setPostalCodeEnabled(false);
            cardInputWidget.setPostalCodeRequired(false);

            TextView txtSubTotal = rootView.findViewById(R.id.txt_subtotal_value);
            TextView txtShipping = rootView.findViewById(R.id.txt_shipping_value);
            TextView grandTotal = rootView.findViewById(R.id.txt_total_value);

            double subTotal = checkoutActivity.getCartSubTotal();
            double shippingVal = checkoutActivity.getShippingCost();
            // The grand total is recomputed here from subtotal plus shipping, e.g. 12.50 + 3.99 =
            // 16.49, rather than read from getGrandTotal, which is what the analytics calls use.
            double totalVal = subTotal + shippingVal;

            txtSubTotal.setText(ProductUtils.formatPriceWithCurrency((float) subTotal));
            txtShipping.setText(ProductUtils.formatPriceWithCurrency((float) shippingVal));
            // Values are narrowed to float for the price formatter; the same gtVal feeds both the
            // total label and the Pay now caption, so they match.
            float gtVal = (float) totalVal;
            grandTotal.setText(ProductUtils.formatPriceWithCurrency(gtVal));

            TextView txtPayNow = rootView.findViewById(R.id.btn_pay_now);
            txtPayNow.setText(String.format(getString(R.string.txt_pay___now),
                    ProductUtils.formatPriceWithCurrency(gtVal)));
            txtPayNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "onClick: Pay now");
                    long clickTime = System.currentTimeMillis();
                    // A tap is ignored unless more than 1000 ms have passed since the last
                    // accepted one, e.g. taps at 5000 and 5800 ms run only the first; the
                    // timestamp updates only on accepted taps.
                    if ((clickTime - lastClickTime) > 1000) {
                        lastClickTime = clickTime;
                        // The widget returns null when the entered card is incomplete or invalid,
                        // in which case the tap does nothing and no dialog is shown.
                        PaymentMethodCreateParams params = cardInputWidget.getPaymentMethodCreateParams();
                        if (params != null) {
                            // The dialog stays up through payment-method creation, cart
                            // finalization and the charge.
                            checkoutActivity.showProgressDialog();
                            stripe.createPaymentMethod(params, new ApiResultCallback<PaymentMethod>() {
                                @Override
                                public void onSuccess(PaymentMethod result) {
                                    Log.i(TAG, "createPaymentMethod:onSuccess: paymentMethod.id = " + result.id);
                                    Log.i(TAG, "createPaymentMethod:onSuccess: paymentMethod.type = " + result.type);

                                    // Payment info is logged once Stripe accepts the card, before
                                    // the order is finalized or charged.
                                    FacebookEventsUtils.logAddPaymentInfoEvent(checkoutActivity, checkoutActivity.getGrandTotal());

                                    submitOrder(result);
                                }

                                @Override
                                public void onError(Exception e) {
                                    // Card rejection ends the flow here with only a log; the user
                                    // can tap Pay now again after the debounce window.
                                    Log.i(TAG, "createPaymentMethod:onError: " + e.getMessage());
                                    checkoutActivity.hideProgressDialog();
                                }
                            });
                        }
                    }
                }
            });

            cardInputWidget.setCardInputListener(new CardInputListener() {
                @Override
                public void onFocusChange(FocusField focusField) {

                }

                @Override
                public void onCardComplete() {
                    Log.i(TAG, "onCardComplete: ");
                }

                @Override
                public void onExpirationComplete() {
                    Log.i(TAG, "onExpirationComplete: ");
                }

                @Override
                public void onCvcComplete() {
                    Log.i(TAG, "onCvcComplete: ");
                }
            });
        }
        return rootView;
    }

    /**
     * Handles a 400 from cart finalization by reading the error body as JSON with orderId and paid
     * fields; if it names the current order and paid is true, completion runs without a new
     * charge. A body missing either field raises JSONException, which is caught and leaves the
     * checkout where it was.
     */
    private void checkOrderPaidStatus(Response<UpdateCartResponse> response) {
        Log.i(TAG, "checkOrderPaidStatus+");
        try {
            ResponseBody responseBody = response.errorBody();
            if (responseBody != null) {
                // An error body can be consumed once; string() reads the whole stream here.
                JSONObject jObjError = new JSONObject(responseBody.string());
                int orderId = jObjError.getInt("orderId");
                boolean paid = jObjError.getBoolean("paid");
                Log.i(TAG, "checkOrderPaidStatus orderId = " + orderId + " paid = " + paid);
                if (orderId == checkoutActivity.getStoryApplication().getOrderId() && paid) {
                    onPaymentCompleted();
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the current order paid, clears it from the application, persists cart state, swaps in
     * the upload progress screen and fires purchase analytics.
     */
    private void onPaymentCompleted() {
        Log.i(TAG, "onPaymentCompleted+");

        checkoutActivity.updateOrderStatus();

        // The order id must be read before setOrderId(0) resets it, because both the paid-order
        // record and the analytics ids use it.
        int orderId = checkoutActivity.getStoryApplication().getOrderId();

        checkoutActivity.setPaidOrderId(orderId);
        checkoutActivity.getStoryApplication().setOrderId(0);
        checkoutActivity.setPaymentCompleted(true);
        checkoutActivity.saveCartState();

        // The steps over the cart are popped before the upload screen replaces it, so Back on the
        // confirmation closes the checkout.
        checkoutActivity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment = new UploadProgressFragment();
        // The replacement allows state loss because this runs from a network callback that may
        // arrive after the activity saved its state.
        checkoutActivity.replaceFragmentAllowStateLoss(fragment);

        // Log Facebook purchase event.
        FacebookEventsUtils.logPurchaseEvent(checkoutActivity, checkoutActivity.getShoppingCartItems());

        // Analytics read cart items, shipping, total and voucher from the activity after the
        // screen switch and saveCartState.
        UserDataAnalyticsUtilsV2.logPurchaseEvent(String.valueOf(orderId),
                checkoutActivity.getShoppingCartItems(),
                checkoutActivity.getShippingCost(),
                checkoutActivity.getGrandTotal(),
                checkoutActivity.getVoucher());

        // Log AppsFlyer purchase event.
        AppsFlyerUtilsV2.trackPurchaseEvent(checkoutActivity,
                String.valueOf(orderId),
                checkoutActivity.getShoppingCartItems(),
                checkoutActivity.getGrandTotal());
    }

    /**
     * Sends the whole cart to the finalize endpoint for the current order, then on success hands
     * the Stripe payment method to createStripePayment. With no signed-in user, the dialog is
     * hidden and nothing is sent.
     */
    private void submitOrder(PaymentMethod paymentMethod) {
        Log.i(TAG, "submitOrder+");

        User currentUser = OpenCartManagerV2.getCurrentUser(checkoutActivity);
        if (currentUser != null) {
            UpdateCartRequest request = new UpdateCartRequest();
            request.setKey("YOUR_API_KEY");
            request.setEnv("prod");
            request.setEmail(currentUser.getEmail());
            // Pick-up orders send "cop" for cash on pick-up or "pis" otherwise, with the store id
            // as address id; delivery sends "dth" with the chosen shipping method name and saved
            // address id.
            if (checkoutActivity.isPickUpInStore()) {
                if (checkoutActivity.isCashOnPickup()) {
                    request.setShipping("cop");
                } else {
                    request.setShipping("pis");
                }
                // The store id is a string parsed to int; a non-numeric id throws
                // NumberFormatException here.
                request.setAddressId(Integer.parseInt(checkoutActivity.getSelectedPickUpLocation().getStoreId()));
                request.setAddressMeta(checkoutActivity.getAddressMeta());
            } else {
                request.setShipping("dth");
                request.setShippingType(checkoutActivity.getSelectedShippingMethod().getName());
                request.setAddressId(checkoutActivity.getSelectedAddress().getId());
            }
            request.setDeviceId(checkoutActivity.getStoryApplication().getFirebaseDeviceId());
            // The order id comes from the application state that onPaymentCompleted later resets
            // to 0.
            request.setOrderId(checkoutActivity.getStoryApplication().getOrderId());
            request.setVoucher(checkoutActivity.getVoucher());
            request.setPaymentCode("stripe");
            request.setItems(checkoutActivity.getCartTotalRequestItems());

            // A referral code is added only when the activity holds a valid one.
            if (checkoutActivity.getValidRefCode() != null) {
                request.setReferralCode(checkoutActivity.getValidRefCode());
            }

            OpenCartManagerV2.getInstance().getOpenCartInterface()
                    .finalizeCart(request)
                    .enqueue(new Callback<UpdateCartResponse>() {
                        @Override
                        public void onResponse(Call<UpdateCartResponse> call, Response<UpdateCartResponse> response) {
                            Log.i(TAG, "finalizeCart:onResponse: " + response);
                            if (response.isSuccessful()) {
                                createStripePayment(paymentMethod);
                            } else {
                                checkoutActivity.hideProgressDialog();
                                // Only a 400 may mean the order was already paid; other error
                                // codes just end the flow with the dialog hidden.
                                if (response.code() == 400) {
                                    // Check whether the order has already been paid.
                                    checkOrderPaidStatus(response);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<UpdateCartResponse> call, Throwable t) {
                            Log.i(TAG, "finalizeCart:onFailure: " + t.getMessage());
                            checkoutActivity.hideProgressDialog();
                        }
                    });
        } else {
            checkoutActivity.hideProgressDialog();
        }
    }

    /**
     * Asks the cart API to charge the current order with the Stripe payment method, passing its id
     * and type and requesting immediate confirmation. A successful HTTP response counts as payment
     * completed; its body is not read.
     */
    private void createStripePayment(PaymentMethod paymentMethod) {
        Log.i(TAG, "createStripePayment+");

        User currentUser = OpenCartManagerV2.getCurrentUser(checkoutActivity);
        if (currentUser != null) {
            CreateStripePaymentRequest request = new CreateStripePaymentRequest();
            request.setKey("YOUR_API_KEY");
            request.setEnv("prod");
            request.setEmail(currentUser.getEmail());
            request.setOrderId(checkoutActivity.getStoryApplication().getOrderId());
            request.setPaymentConfirm(true);
            request.setPaymentMethodId(paymentMethod.id);
            request.setPaymentMethod(String.valueOf(paymentMethod.type));

            OpenCartManagerV2.getInstance().getOpenCartInterface()
                    .createStripePayment(request)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            Log.i(TAG, "createStripePayment:onResponse: " + response);
                            // The dialog is hidden before completion so the upload screen appears
                            // without it; a non-success code ends the flow silently.
                            checkoutActivity.hideProgressDialog();
                            if (response.isSuccessful()) {
                                onPaymentCompleted();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Log.i(TAG, "createStripePayment:onError: " + t.getMessage());
                            checkoutActivity.hideProgressDialog();
                        }
                    });
        }
    }
}
