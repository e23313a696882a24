/*
 * Shows one label's cover templates as selectable rows. For each id, onBindViewHolder takes the
 * download state from CoverLayoutEngine, the display name from TemplateManager's catalogue map and
 * the swatch colour from TemplateUtil. The row is marked selected when the id equals the cover
 * template of IxriTraUiEngine's current book. Taps reach the callback only for ids the engine has
 * a layout for.
 */
package ai.dalridex.ixritra.opencart.templates;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.ixritra.CoverLayoutEngine;

import java.util.List;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;

/**
 * The cover templates of one label: each with its colour, name and download state; the book's own is marked in
 * the selection colour. A tap on a template whose files must be fetched reports its id for download, any other
 * tap its name.
 */
public class CoverTemplateAdapter extends RecyclerView.Adapter<CoverTemplateAdapter.ViewHolder> {

    /**
     * needToDownload is true when the engine lists the layout as needing a download; templateId is
     * always the tapped row's id.
     */
    public interface callback {
        void onTemplateClicked(boolean needToDownload, String templateId);
    }

    private final Context context;
    private final List<String> templateIds;
    private final callback callback;

    /**
     * The list is stored as given, not copied, so a caller that changes it must also notify the
     * adapter.
     */
    public CoverTemplateAdapter(Context context, List<String> templateIds, callback callback) {
        this.context = context;
        this.templateIds = templateIds;
        this.callback = callback;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View preview;
        final TextView name;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.vTemplatePreview);
            name = itemView.findViewById(R.id.tvTemplateName);
            state = itemView.findViewById(R.id.tvTemplateState);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cover_template, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final String templateId = templateIds.get(position);
        // The layout is null when the engine knows no layout for this id. Such a row shows no
        // state text and ignores taps.
        final CoverLayoutEngine.CoverLayout layout = CoverLayoutEngine.getCoverLayout(context, templateId);
        TemplateData data = TemplateManager.getTemplateDataMap().get(templateId);
        // The name falls back to the raw id when there is no catalogue entry or its name is null.
        holder.name.setText(data != null && data.getName() != null ? data.getName() : templateId);
        holder.preview.setBackgroundColor(TemplateUtil.getCoverBackgroundColor(context, templateId));
        final boolean needToDownload = layout != null && layout.isNeedToDownload();
        // A progress above 0 is formatted into txt__d__. A needed download still at 0 shows the
        // download prompt instead, and a row with nothing to fetch shows an empty text.
        if (needToDownload && layout.getDownloadProgress() > 0) {
            holder.state.setText(context.getString(R.string.txt__d__, layout.getDownloadProgress()));
        } else {
            holder.state.setText(needToDownload ? context.getString(R.string.txt_download) : "");
        }
        IxriTraUiEngine engine = IxriTraUiEngine.getInstance();
        // With no current book, no row is selected. Both selection branches set the background
        // because recycled views keep the previous row's colour.
        boolean selected = engine.getIxriTra() != null && templateId.equals(engine.getIxriTra().getCoverTemplate());
        holder.itemView.setSelected(selected);
        holder.itemView.setBackgroundColor(selected ? engine.getTemplateSelectionColor() : Color.TRANSPARENT);
        // A new listener is made on every bind so that it captures this row's layout, flag and id.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layout != null) {
                    callback.onTemplateClicked(needToDownload, templateId);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return templateIds.size();
    }
}
