package ai.ixritra.aibooks.checkout.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/** The cart list's layout manager: a linear list that leaves scrolling to the screen around it. */
public class CustomLinearLayoutManager extends LinearLayoutManager {
    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
