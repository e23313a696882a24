/*
 * Shows a label above a horizontal RecyclerView of title fonts backed by a FontsAdapterV2. The
 * selection index, the callback and the label are held in fields and handed over when onCreateView
 * builds the view. setSelectedFontIndex also updates the adapter once the view exists.
 */
package ai.dalridex.ixritra.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ai.dalridex.ixritra.R;

/** One page of the font pager: its label and the list of title fonts. */
public class FragmentFonts extends Fragment {
    private int selectedFontIndex;
    private FontsAdapterV2.callback callback;
    private String label;
    private FontsAdapterV2 adapter;

    /** For the fragment manager; a page made this way lists the fonts without reporting taps. */
    public FragmentFonts() {
    }

    public FragmentFonts(int selectedFontIndex, FontsAdapterV2.callback callback) {
        this.selectedFontIndex = selectedFontIndex;
        this.callback = callback;
    }

    /**
     * The label is read in onCreateView, so a label set after the view exists shows only when the
     * view is made again.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public void setSelectedFontIndex(int selectedFontIndex) {
        this.selectedFontIndex = selectedFontIndex;
        // Before onCreateView there is no adapter; the index is kept and passed when the adapter
        // is made.
        if (adapter != null) {
            adapter.setSelectedFontIndex(selectedFontIndex);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fonts, container, false);
        ((TextView) view.findViewById(R.id.tvFontsLabel)).setText(label);
        RecyclerView list = view.findViewById(R.id.rvFonts);
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Without a callback, an empty listener is passed so that the adapter's tap handler has
        // one to call.
        adapter = new FontsAdapterV2(selectedFontIndex, callback != null ? callback : new FontsAdapterV2.callback() {
            @Override
            public void onFontClicked(View view, int index) {
            }
        });
        list.setAdapter(adapter);
        return view;
    }
}
