/*
 * Runs checkout step 2, where the shopper chooses between delivery to a typed address and pick-up
 * at a store. onCreateView inflates the layout and keeps the views, links the shipping radio group
 * to the address form and the store list, and in cart mode 1 fetches the shop's stores. onNext
 * reads whichever choice is checked, records it on the host CheckoutActivity and opens the card
 * step. onNext uses the views saved in onCreateView, so it must only run after the view exists.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.item.Address;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.Store;
import ai.ixritra.aibooks.checkout.opencart.request.OpenCartRequest;
import ai.ixritra.aibooks.checkout.opencart.request.SaveAddressRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetStoresResponse;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.opencart.item.User;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.maxphoto.R;

/**
 * Step 2 of the checkout: delivery to an address typed here, which is saved to the shop for the signed-in user, or,
 * when every cart row allows it (cart mode 1), pick-up at one store of the shop's list. The activity's Next calls
 * {@link #onNext()}, which opens the card sheet (step 3).
 */
public class DeliveryFragment extends Fragment {

    /**
     * Prefix of the log lines written by the stores and save-address callbacks.
     */
    private static final String TAG = "DeliveryFragment";

    /**
     * Host activity, cast in onCreateView; onNext and both network callbacks call it for progress,
     * toasts and the chosen delivery.
     */
    private CheckoutActivity checkoutActivity;
    private View view;
    private RadioButton rbPickup;
    private RadioGroup rgStores;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_delivery, container, false);
        checkoutActivity = (CheckoutActivity) getActivity();
        // 2 is this step's index in the activity's progress display.
        checkoutActivity.updateProgress(2);

        rbPickup = view.findViewById(R.id.rb_pickup);
        rgStores = view.findViewById(R.id.rg_stores);
        View frmAddress = view.findViewById(R.id.frm_address);
        ((RadioGroup) view.findViewById(R.id.rg_shipping)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checking pick-up hides the address form and shows the store list, and any other
                // checked id does the reverse; the listener fires only on a change, so the first
                // state comes from the layout.
                frmAddress.setVisibility(checkedId == R.id.rb_pickup ? View.GONE : View.VISIBLE);
                rgStores.setVisibility(checkedId == R.id.rb_pickup ? View.VISIBLE : View.GONE);
            }
        });

        // The pick-up choice is shown and stores are fetched only in cart mode 1; in any other
        // mode rbPickup keeps the visibility the layout gives it.
        if (checkoutActivity.getCartMode() == 1) {
            rbPickup.setVisibility(View.VISIBLE);
            loadStores();
        }
        return view;
    }

    /** One choice per store of the shop; each choice holds its store. */
    private void loadStores() {
        OpenCartRequest request = new OpenCartRequest();
        request.setKey("YOUR_API_KEY");
        request.setEnv("prod");
        // Runs asynchronously, and the client posts its callbacks to the main looper, so
        // onResponse can add views directly.
        OpenCartManagerV2.getInstance().getOpenCartInterface()
                .getStores(request)
                .enqueue(new Callback<GetStoresResponse>() {
                    @Override
                    public void onResponse(Call<GetStoresResponse> call, Response<GetStoresResponse> response) {
                        Log.i(TAG, "getStores:onResponse: " + response);
                        // A non-2xx answer adds no stores, so the list stays empty and onNext
                        // shows the choose-a-store message.
                        if (response.isSuccessful()) {
                            for (Store store : response.body().getResults()) {
                                RadioButton rbStore = new RadioButton(checkoutActivity);
                                // Each button needs its own id so the RadioGroup keeps a single
                                // check and onNext can find the checked one by id.
                                rbStore.setId(View.generateViewId());
                                // The tag carries the Store itself, so onNext gets it back from
                                // the checked button without another lookup.
                                rbStore.setTag(store);
                                // For example, name "Central", address1 "1 High St" and city
                                // "Leeds" give the label "Central" followed by "1 High St, Leeds"
                                // on a second line.
                                rbStore.setText(String.format("%s\n%s, %s", store.getName(), store.getAddress1(), store.getCity()));
                                rgStores.addView(rbStore);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<GetStoresResponse> call, Throwable t) {
                        // A failure is only logged, and the store list stays empty.
                        Log.i(TAG, "getStores:onFailure: " + t.getMessage());
                    }
                });
    }

    /**
     * Trimmed text of a field in this fragment's view, so a field of only spaces reads as "".
     */
    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }

    /**
     * Pick-up needs a chosen store; delivery needs line 1 and the city, and goes on once the shop has saved the
     * address. Otherwise a message shows and the step stays.
     */
    public void onNext() {
        if (rbPickup.isChecked()) {
            // With nothing checked, getCheckedRadioButtonId returns -1 (View.NO_ID), and
            // findViewById then returns null.
            View rbStore = rgStores.findViewById(rgStores.getCheckedRadioButtonId());
            if (rbStore == null) {
                ToastUtils.showToast(checkoutActivity, getString(R.string.txt_choose_a_store_to_pick_up_your_order));
                return;
            }
            // The pick-up flag and store are stored before showPayByCard so that the next step
            // already sees them.
            checkoutActivity.setPickUpInStore(true);
            checkoutActivity.setSelectedPickUpLocation((Store) rbStore.getTag());
            checkoutActivity.showPayByCard();
            return;
        }

        if (text(R.id.edt_line_1).isEmpty() || text(R.id.edt_city).isEmpty()) {
            ToastUtils.showToast(checkoutActivity, getString(R.string.txt_enter_the_address_line_1_and_the_city));
            return;
        }
        // The flag is cleared now, before the address is saved.
        checkoutActivity.setPickUpInStore(false);

        // getCurrentUser returns null when the stored email is empty; the save and the move to
        // step 3 run only when a user is found.
        User currentUser = OpenCartManagerV2.getCurrentUser(checkoutActivity);
        if (currentUser != null) {
            SaveAddressRequest request = new SaveAddressRequest();
            request.setKey("YOUR_API_KEY");
            request.setEnv("prod");
            request.setEmail(currentUser.getEmail());
            // Id 0 marks an address that is not yet saved, and the shop's answer carries its real
            // id.
            request.setAddress(new Address(0, text(R.id.edt_name), text(R.id.edt_line_1), text(R.id.edt_city),
                    text(R.id.edt_country), text(R.id.edt_postcode)));

            // Shown before the call, and both callbacks hide it again.
            checkoutActivity.showProgressDialog();
            OpenCartManagerV2.getInstance().getOpenCartInterface()
                    .saveAddress(request)
                    .enqueue(new Callback<Address>() {
                        @Override
                        public void onResponse(Call<Address> call, Response<Address> response) {
                            Log.i(TAG, "saveAddress:onResponse: " + response);
                            checkoutActivity.hideProgressDialog();
                            // The address is stored and step 3 opens only on a 2xx answer; an
                            // error status leaves the shopper on this step.
                            if (response.isSuccessful()) {
                                checkoutActivity.setSelectedAddress(response.body());
                                checkoutActivity.showPayByCard();
                            }
                        }

                        @Override
                        public void onFailure(Call<Address> call, Throwable t) {
                            Log.i(TAG, "saveAddress:onFailure: " + t.getMessage());
                            // A failure only logs and hides the dialog, so the step stays open for
                            // another try.
                            checkoutActivity.hideProgressDialog();
                        }
                    });
        }
    }
}
