/*
 * One pager page listing a single label's templates in a horizontal list, with the label's name
 * above them. The callback goes into a field through newInstance and the label through setLabel.
 * Both must be in place before onCreateView runs, because the adapter is built only there.
 */
package ai.dalridex.ixritra.opencart.templates;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.item.Label;

/** One page of the template pager: a label's name and its cover templates. */
public class FragmentCoverLabels extends Fragment {
    private CoverTemplateAdapter.callback callback;
    private Label label;

    /**
     * productId is not read. The callback lives only in a field, not in the fragment's arguments.
     */
    public static FragmentCoverLabels newInstance(int productId, CoverTemplateAdapter.callback callback) {
        FragmentCoverLabels fragment = new FragmentCoverLabels();
        fragment.callback = callback;
        return fragment;
    }

    /**
     * This takes effect only if called before onCreateView. Later calls do not rebind the list.
     */
    public void setLabel(Label label) {
        this.label = label;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cover_labels, container, false);
        RecyclerView list = view.findViewById(R.id.rvCoverTemplates);
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Without a label or callback, the page keeps its layout but gets no name and no adapter.
        if (label != null && callback != null) {
            ((TextView) view.findViewById(R.id.tvLabelName)).setText(label.getName());
            // A label with null templates gets an empty list instead.
            list.setAdapter(new CoverTemplateAdapter(getContext(), label.getTemplates() != null ? label.getTemplates() : new ArrayList<String>(), callback));
        }
        return view;
    }
}
