/*
 * Lists every Constants.FontType, one row per enum constant in declaration order, each showing a
 * sample drawn in that font, and marks the row at selectedFontIndex as selected. A tap selects the
 * tapped row, rebinds the rows and then reports the index to the callback given at construction.
 */
package ai.dalridex.ixritra.screen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;

/** The title fonts ({@link Constants.FontType}, in order), each shown in itself; the selected one is marked. */
public class FontsAdapterV2 extends RecyclerView.Adapter<FontsAdapterV2.ViewHolder> {

    public interface callback {
        void onFontClicked(View view, int index);
    }

    private final callback callback;
    /**
     * An index outside 0 to count-1, such as -1, marks no row.
     */
    private int selectedFontIndex;

    public FontsAdapterV2(int selectedFontIndex, callback callback) {
        this.selectedFontIndex = selectedFontIndex;
        this.callback = callback;
    }

    public void setSelectedFontIndex(int selectedFontIndex) {
        this.selectedFontIndex = selectedFontIndex;
        // Rebinds all rows, so the row selected before loses its mark as well.
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView sample;

        ViewHolder(View itemView) {
            super(itemView);
            sample = itemView.findViewById(R.id.tvFontSample);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_font, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.sample.setTypeface(Constants.FontType.values()[position].getFont().getTypeface(holder.itemView.getContext()));
        holder.itemView.setSelected(position == selectedFontIndex);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position at tap time rather than at bind time, so the index follows
                // later changes to the list; it is RecyclerView.NO_POSITION (-1) while the holder
                // has no position.
                int index = holder.getAdapterPosition();
                setSelectedFontIndex(index);
                callback.onFontClicked(view, index);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the enum, so adding a FontType adds a row.
        return Constants.FontType.values().length;
    }
}
