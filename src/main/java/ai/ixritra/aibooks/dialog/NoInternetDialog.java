/*
 * Builds one AlertDialog in the constructor and reuses it each time show() is called. OK calls the
 * listener's onOkClicked. Cancel only dismisses, with no callback.
 */
package ai.ixritra.aibooks.dialog;

import android.app.AlertDialog;
import android.content.Context;

import uk.co.maxphoto.R;

/** Tells the user there is no connection; OK tries again. */
public class NoInternetDialog {
    public interface DialogListener {
        void onOkClicked();
    }

    private final AlertDialog dialog;

    /**
     * The listener is used only when OK is clicked, so a null listener throws at that moment.
     */
    public NoInternetDialog(Context context, DialogListener listener) {
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.txt_no_internet_connection)
                .setMessage(R.string.txt_check_your_connection_and_try_again)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onOkClicked())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}
