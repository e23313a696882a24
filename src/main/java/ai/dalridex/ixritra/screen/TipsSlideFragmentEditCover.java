/*
 * Shows one tip string from TIPS, chosen by a page number kept in the fragment's arguments, so
 * that the number survives the fragment being recreated.
 */
package ai.dalridex.ixritra.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ai.dalridex.ixritra.R;

/** One of the cover screen's three tips slides. */
public class TipsSlideFragmentEditCover extends Fragment {
    private static final String KEY_PAGE = "page";
    /**
     * Indexed by page number 0 to 2, in slide order.
     */
    private static final int[] TIPS = {R.string.txt_tip_cover_photo, R.string.txt_tip_cover_templates, R.string.txt_tip_cover_title};

    /**
     * Call before the fragment is added; Fragment.setArguments throws once the fragment's state is
     * saved.
     */
    public void setPageNumber(int pageNumber) {
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_PAGE, pageNumber);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tips_slide, container, false);
        // With no arguments the first tip shows; a page outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        int page = getArguments() != null ? getArguments().getInt(KEY_PAGE) : 0;
        ((TextView) view.findViewById(R.id.tvTip)).setText(TIPS[page]);
        return view;
    }
}
