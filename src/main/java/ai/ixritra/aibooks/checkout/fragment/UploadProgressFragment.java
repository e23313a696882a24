/*
 * Shows checkout step 4 while the paid order's files upload, then moves on to the order
 * confirmation. onCreateView marks progress step 4, shows the progress panels and hides the bottom
 * panel and Back button. The fragment is notified of upload progress only while it is resumed:
 * onResume registers a listener and resumes the uploads, and onPause removes the listener. When
 * the activity reports that uploads are complete, the fragment switches once to
 * OrderConfirmationFragmentV2.
 */
package ai.ixritra.aibooks.checkout.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import uk.co.maxphoto.R;

/** After payment: shows the upload of the paid order's photos, then the order confirmation. */
public class UploadProgressFragment extends Fragment {
    private CheckoutActivity checkoutActivity;
    /**
     * Set once the confirmation has been requested, so a later callback cannot replace the
     * fragment a second time.
     */
    private boolean confirmed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload_progress, container, false);
        checkoutActivity = (CheckoutActivity) getActivity();
        checkoutActivity.updateProgress(4);
        checkoutActivity.getProgressBarPanel().setVisibility(View.VISIBLE);
        checkoutActivity.getBottomPanel().setVisibility(View.GONE);
        checkoutActivity.getBtnBack().setVisibility(View.GONE);
        checkoutActivity.getUploadProgressPanel().setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered before uploads resume, so a callback from resumeUploads
        // already reaches this fragment.
        checkoutActivity.setUploadListener(this::showConfirmationWhenUploaded);
        checkoutActivity.resumeUploads();
    }

    @Override
    public void onPause() {
        // Removed before super.onPause, so no callback arrives while the fragment is paused.
        checkoutActivity.setUploadListener(null);
        super.onPause();
    }

    private void showConfirmationWhenUploaded() {
        // A callback while not resumed, or before every upload is done, does nothing; the next
        // callback checks again.
        if (!confirmed && isResumed() && checkoutActivity.isUploadCompleted()) {
            confirmed = true;
            checkoutActivity.setUploadListener(null);
            checkoutActivity.replaceFragmentAllowStateLoss(new OrderConfirmationFragmentV2());
        }
    }
}
