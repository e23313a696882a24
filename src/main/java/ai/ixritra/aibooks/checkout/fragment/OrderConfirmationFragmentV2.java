/*
 * Shows the confirmation screen for a paid order inside the checkout host, reading every value
 * (order id, time, totals, voucher, cart items, delivery address or pickup store) from
 * CheckoutActivity. onCreateView does the work in one pass. It switches the host's toolbar and
 * panels to a final state and fills the price rows. It then chooses the delivery or pickup frame
 * from the cart mode, builds one table row per cart item, starts an asynchronous ETA request and
 * schedules a help tour. The ETA callback later writes into the two message views kept as fields,
 * which is why only those two views outlive onCreateView.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.item.Address;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.Store;
import ai.ixritra.aibooks.checkout.opencart.request.GetETARequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetETAResponse;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.screen.ReferAFriendActivity;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.story.StoryApplication;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.maxphoto.R;

public class OrderConfirmationFragmentV2 extends Fragment {

    private static final String TAG = "OrderConfirmationFragmentV2";

    /**
     * Set in onCreateView and read by every helper method and by the ETA callback, so none of them
     * may run before onCreateView has assigned it.
     */
    private CheckoutActivity checkoutActivity;
    private DateFormat dateFormatDisplay = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Kept as fields rather than locals because the ETA response arrives after onCreateView has
     * returned and must still reach these views.
     */
    private TextView txtMessage;
    private TextView txtEstimated;

    private TextView btnReferAFriend;

    public OrderConfirmationFragmentV2() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_confirmation_v2, container, false);

        // The cast throws ClassCastException if the host is some other activity. If the fragment
        // is not attached, getActivity returns null and the whole block below is skipped, so the
        // layout is returned unfilled.
        checkoutActivity = (CheckoutActivity) getActivity();

        if (checkoutActivity != null) {
            checkoutActivity.updateProgress(4);

            // With the upload, progress and bottom panels and the back button hidden, and close
            // shown, the host toolbar offers only the close action on this screen.
            checkoutActivity.getUploadProgressPanel().setVisibility(View.GONE);

            checkoutActivity.getBottomPanel().setVisibility(View.GONE);
            checkoutActivity.getBtnBack().setVisibility(View.GONE);
            checkoutActivity.getBtnClose().setVisibility(View.VISIBLE);
            checkoutActivity.getTxtTitle().setVisibility(View.VISIBLE);
            checkoutActivity.getTxtTitle().setText(R.string.txt_order_details);

            checkoutActivity.getProgressBarPanel().setVisibility(View.GONE);

            ConstraintLayout frmPickupDetails = view.findViewById(R.id.frm_pickup_details);
            ConstraintLayout frmDeliveryDetails = view.findViewById(R.id.frm_delivery_details);

            txtMessage = view.findViewById(R.id.txt_message);
            txtEstimated = view.findViewById(R.id.txt_estimated_date);
            TextView txtOrderId = view.findViewById(R.id.txt_order_id_value);
            TextView txtOrderTime = view.findViewById(R.id.txt_order_time_value);
            TextView txtOrderTotal = view.findViewById(R.id.txt_order_total);
            TextView txtOrderTotalValue = view.findViewById(R.id.txt_order_total_value);
            TextView txtSubTotal = view.findViewById(R.id.txt_subtotal);
            TextView txtSubTotalValue = view.findViewById(R.id.txt_subtotal_value);
            TextView txtShippingFeeValue = view.findViewById(R.id.txt_shipping_fee_value);
            TextView txtDiscount = view.findViewById(R.id.txt_discount);
            TextView txtDiscountValue = view.findViewById(R.id.txt_discount_value);
            TextView txtTax = view.findViewById(R.id.txt_tax);
            TextView txtTaxValue = view.findViewById(R.id.txt_tax_value);

            btnReferAFriend = view.findViewById(R.id.btn_refer_a_friend);
            btnReferAFriend.setVisibility(View.GONE);
            btnReferAFriend.setOnClickListener(v -> startActivity(new Intent(checkoutActivity, ReferAFriendActivity.class)));

            // When shown prices already include tax, the separate tax row is hidden and the
            // subtotal label is switched to the tax-inclusive wording, so tax is not listed twice.
            if (ProductUtils.isPricesIncludeTax()) {
                txtTax.setVisibility(View.GONE);
                txtTaxValue.setVisibility(View.GONE);
                txtSubTotal.setText(R.string.txt_subtotal_tax_inclusive);
            }

            // Appending a string literal turns the id into text. If the id is an int, passing it
            // bare would select the setText overload that treats it as a string resource id.
            txtOrderId.setText(checkoutActivity.getPaidOrderId() + "");
            txtOrderTime.setText(checkoutActivity.getOrderTime());

            // Each amount from the host is narrowed to float because that is what the currency
            // formatter takes.
            txtOrderTotalValue.setText(ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getGrandTotal()));

            txtSubTotalValue.setText(ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getCartSubTotal()));
            txtShippingFeeValue.setText(ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getShippingCost()));

            // The discount is printed with a leading minus sign; for example, a discount of 5 is
            // shown as "-" followed by the formatted price of 5.
            txtDiscountValue.setText(String.format("-%s", ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getDiscount())));
            txtTaxValue.setText(ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getTax()));

            // Only a non-empty voucher code changes the label, appending it in parentheses after
            // the plain discount text.
            if (checkoutActivity.getVoucher().length() > 0) {
                txtDiscount.setText(String.format("%s (%s)", getString(R.string.txt_discount), checkoutActivity.getVoucher()));
            }

            Log.i(TAG, "onCreateView: cartMode = " + checkoutActivity.getCartMode());
            Log.i(TAG, "onCreateView: cashOnPickup = " + checkoutActivity.isCashOnPickup());
            Log.i(TAG, "onCreateView: pickupInStore = " + checkoutActivity.isPickUpInStore());

            // Mode 0 always shows delivery. Mode 1 shows pickup or delivery depending on
            // isPickUpInStore. Any other value fills neither frame and leaves both at their layout
            // visibility.
            switch (checkoutActivity.getCartMode()) {
                case 0:
                    setDeliveryDetails(view);
                    frmPickupDetails.setVisibility(View.GONE);
                    frmDeliveryDetails.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    if (checkoutActivity.isPickUpInStore()) {
                        setPickUpDetails(view);
                        frmPickupDetails.setVisibility(View.VISIBLE);
                        frmDeliveryDetails.setVisibility(View.GONE);

                        // For cash on pickup the total label is reworded to say the amount is paid
                        // in store; the amount itself is unchanged.
                        if (checkoutActivity.isCashOnPickup()) {
                            txtOrderTotal.setText(R.string.txt_to_pay_in_store);
                        }
                    } else {
                        setDeliveryDetails(view);
                        frmPickupDetails.setVisibility(View.GONE);
                        frmDeliveryDetails.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            populateCartItemsTable(view);

            // Runs last among the content steps because it only starts a network call; the
            // estimate text is filled in later if the response qualifies.
            getOrderETA();

            startHelp();
        }

        return view;
    }

    private void getOrderETA() {
        Log.i(TAG, "getOrderETA+");

        // Without a current user no request is sent, and the message and estimate views keep their
        // layout text.
        User currentUser = OpenCartManagerV2.getCurrentUser(checkoutActivity);

        if (currentUser != null) {
            // The request carries the user's email, a key, an environment tag and the paid order
            // id, which identifies the order the estimate is for.
            GetETARequest getETARequest = new GetETARequest();
            getETARequest.setEmail(currentUser.getEmail());
            getETARequest.setKey("YOUR_API_KEY");
            getETARequest.setEnv("prod");
            getETARequest.setOrderId(checkoutActivity.getPaidOrderId());

            // On Android, Retrofit delivers enqueue callbacks on the main thread, so the views can
            // be set directly inside them.
            OpenCartManagerV2.getInstance().getOpenCartInterface().getETA(getETARequest).enqueue(new Callback<GetETAResponse>() {
                @Override
                public void onResponse(Call<GetETAResponse> call, Response<GetETAResponse> response) {
                    Log.i(TAG, "getETA:onResponse: " + response);

                    if (response.isSuccessful()) {
                        GetETAResponse getETAResponse = response.body();

                        // Only show the estimate when the duration is not zero
                        if (getETAResponse != null && !getETAResponse.getDuration().getValue().startsWith("0")) {
                            // The message and the adverb are joined with no separator, so any
                            // spacing must already be in the returned strings; the duration value
                            // goes to its own view.
                            txtMessage.setText(String.format("%s%s", getETAResponse.getMessage(), getETAResponse.getDuration().getAdverb()));
                            txtEstimated.setText(getETAResponse.getDuration().getValue());
                        }
                    }
                }

                @Override
                public void onFailure(Call<GetETAResponse> call, Throwable t) {
                    // A failed request is only logged, and the screen keeps whatever estimate text
                    // the layout had.
                    Log.i(TAG, "getETA:onFailure: " + t.getMessage());
                }
            });
        }
    }

    private void setDeliveryDetails(View view) {
        Log.i(TAG, "setDeliveryDetails+");

        // With no selected address, the delivery views are left as inflated.
        Address address = checkoutActivity.getSelectedAddress();
        if (address != null) {
            TextView txtName = view.findViewById(R.id.txt_delivery_name);
            TextView txtAddress1 = view.findViewById(R.id.txt_delivery_address_1);
            TextView txtAddress2 = view.findViewById(R.id.txt_delivery_address_2);
            TextView txtPostCode = view.findViewById(R.id.txt_delivery_postal_code);

            txtName.setText(address.getName());
            txtAddress1.setText(address.getLine1());
            // If the city is blank after trimming, only the country is shown; otherwise it is
            // "city, country", for example "Springfield, Freedonia".
            txtAddress2.setText(address.getCity().trim().isEmpty() ? address.getCountry() : String.format("%s, %s", address.getCity(), address.getCountry()));
            txtPostCode.setText(address.getPostcode());
        }
    }

    private void setPickUpDetails(View view) {
        Log.i(TAG, "setPickUpDetails+");

        Store store = checkoutActivity.getSelectedPickUpLocation();
        TextView txtPickupBranchName = view.findViewById(R.id.txt_pickup_branch_name);
        TextView txtPickupAddress1 = view.findViewById(R.id.txt_pickup_address_1);
        TextView txtPickupAddress2 = view.findViewById(R.id.txt_pickup_address_2);
        TextView txtPickUpCity = view.findViewById(R.id.txt_pickup_city);

        txtPickupBranchName.setText(store.getName());
        txtPickupAddress1.setText(store.getAddress1());
        txtPickupAddress2.setText(store.getAddress2());
        txtPickUpCity.setText(store.getCity());

        // An empty second address line is hidden so that no blank gap appears between the first
        // line and the city.
        if (store.getAddress2().isEmpty()) {
            txtPickupAddress2.setVisibility(View.GONE);
        }

        TextView txtMonday = view.findViewById(R.id.txt_monday);
        TextView txtTuesday = view.findViewById(R.id.txt_tuesday);
        TextView txtWednesday = view.findViewById(R.id.txt_wednesday);
        TextView txtThursday = view.findViewById(R.id.txt_thursday);
        TextView txtFriday = view.findViewById(R.id.txt_friday);
        TextView txtSaturday = view.findViewById(R.id.txt_saturday);
        TextView txtSunday = view.findViewById(R.id.txt_sunday);

        // Each weekday view shows the localized day name, a colon and that day's hours exactly as
        // the store object holds them.
        txtMonday.setText(String.format("%s: %s", getString(R.string.txt_monday), store.getMonday()));
        txtTuesday.setText(String.format("%s: %s", getString(R.string.txt_tuesday), store.getTuesday()));
        txtWednesday.setText(String.format("%s: %s", getString(R.string.txt_wednesday), store.getWednesday()));
        txtThursday.setText(String.format("%s: %s", getString(R.string.txt_thursday), store.getThursday()));
        txtFriday.setText(String.format("%s: %s", getString(R.string.txt_friday), store.getFriday()));
        txtSaturday.setText(String.format("%s: %s", getString(R.string.txt_saturday), store.getSaturday()));
        txtSunday.setText(String.format("%s: %s", getString(R.string.txt_sunday), store.getSunday()));
    }

    private void populateCartItemsTable(View view) {
        // Converts a 3 dp top margin to pixels with the screen density; at a density of 2.0 that
        // gives 6 px. The cast truncates, so at 1.5 it gives 4 px rather than 4.5.
        final float scale = checkoutActivity.getResources().getDisplayMetrics().density;
        int pixelsTopMargin = (int) (scale * 3f);

        TableLayout.LayoutParams tableRowParams =
                new TableLayout.LayoutParams
                        (TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);

        // Zero width plus a weight makes the row split its width by weight, 3:1:1 here, so the
        // title gets three fifths and the quantity and total get one fifth each.
        TableRow.LayoutParams p1 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
        p1.weight = 3f;
        p1.topMargin = pixelsTopMargin;

        TableRow.LayoutParams p2 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
        p2.weight = 1f;
        p2.topMargin = pixelsTopMargin;

        TableRow.LayoutParams p3 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
        p3.weight = 1f;
        p3.topMargin = pixelsTopMargin;

        TableLayout tlOrderItems = view.findViewById(R.id.table);
        // One row is added per cart item in list order. The same three layout-param objects are
        // shared by every row, so any change to them affects all rows.
        for (ShoppingCartItem item : checkoutActivity.getShoppingCartItems()) {
            TableRow tr = new TableRow(checkoutActivity);
            tr.setLayoutParams(tableRowParams);

            TextView txtBookTitle = new TextView(checkoutActivity);
            txtBookTitle.setText(item.getPrintProject().getProduct().getName());
            txtBookTitle.setTextColor(Color.parseColor("#757575"));
            txtBookTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.33f);
            txtBookTitle.setTypeface(txtBookTitle.getTypeface(), Typeface.BOLD);
            txtBookTitle.setLayoutParams(p1);

            int quantity = item.getDisplayQuantity();

            TextView txtQuantity = new TextView(checkoutActivity);
            txtQuantity.setText(String.format("x %d", quantity));
            txtQuantity.setTextColor(Color.parseColor("#757575"));
            txtQuantity.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.33f);
            txtQuantity.setLayoutParams(p2);

            // The line total is the display quantity times the unit price, for example 2 × 9.50 =
            // 19.00. It is computed here rather than read from the item.
            float itemTotal = quantity * item.getOcCartItem().getPrice().floatValue();

            TextView txtItemTotal = new TextView(checkoutActivity);
            txtItemTotal.setText(ProductUtils.formatPriceWithCurrency(itemTotal));
            txtItemTotal.setTextColor(Color.parseColor("#8A8A8A"));
            txtItemTotal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.33f);
            // Takes its base typeface from the title view and applies bold, so the total matches
            // the title's style; setGravity then aligns it to the end of its cell.
            txtItemTotal.setTypeface(txtBookTitle.getTypeface(), Typeface.BOLD);
            txtItemTotal.setGravity(Gravity.END);
            txtItemTotal.setLayoutParams(p3);

            tr.addView(txtBookTitle);
            tr.addView(txtQuantity);
            tr.addView(txtItemTotal);
            tlOrderItems.addView(tr);
        }
    }

    private StoryApplication getStoryApplication() {
        // Throws ClassCastException if the application object is not a StoryApplication.
        return ((StoryApplication) checkoutActivity.getApplication());
    }

    private void startHelp() {
        SpotLightView spotLightView = checkoutActivity.findViewById(R.id.spotlight);
        // The 500 ms delay lets the new screen lay out before the help journey reads the target's
        // visibility and position from the spotlight view.
        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();
                // The refer-a-friend step is added only if the button is visible when the delayed
                // task runs. Otherwise the journey is started with an empty list.
                if (btnReferAFriend.getVisibility() == View.VISIBLE) {
                    helpJourneyItems.add(new HelpJourneyItem(btnReferAFriend,
                            getString(R.string.txt_refer_a_friend_help_message),
                            "cart_confirmation_friend_referral"));
                }

                HelpUtils.startHelpJourney(checkoutActivity, helpJourneyItems, spotLightView);
            }
        }, 500L);
    }
}
