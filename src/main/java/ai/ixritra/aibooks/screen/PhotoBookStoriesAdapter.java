/*
 * Feeds a RecyclerView a title row at position 0 and then one row per collection, so each adapter
 * position is one ahead of its list index. Every row uses the same view holder type. The title row
 * is bound with a null collection, and both click listeners are passed to every row.
 */
package ai.ixritra.aibooks.screen;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

/** The photo book stories list: a title row, then one row per collection with its book's cover. */
public class PhotoBookStoriesAdapter extends RecyclerView.Adapter<StoriesViewHolderForPhotoBooks> {
    /**
     * The adapter owns this list: setCollections copies into it, so later changes to the caller's
     * list do not show until it is set again.
     */
    private final List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> collections = new ArrayList<>();
    private final View.OnClickListener onClickListener;
    private final View.OnLongClickListener onLongClickListener;

    public PhotoBookStoriesAdapter(View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        this.onClickListener = onClickListener;
        this.onLongClickListener = onLongClickListener;
    }

    public void setCollections(List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> collections) {
        this.collections.clear();
        this.collections.addAll(collections);
        // notifyDataSetChanged rebinds every row, the title row included.
        notifyDataSetChanged();
    }

    /** The collection of the row at the adapter position (position 0 is the title row). */
    public CollectionMediaDescriptorDatabase.CollectionWithIxriTra getCollection(int position) {
        // For example, position 3 maps to index 2. Position 0 would give index -1 and make
        // ArrayList.get throw, so onBindViewHolder never calls this for the title row.
        return collections.get(position - 1);
    }

    @NonNull
    @Override
    public StoriesViewHolderForPhotoBooks onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new StoriesViewHolderForPhotoBooks(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull StoriesViewHolderForPhotoBooks holder, int position) {
        holder.bindHolder(position == 0 ? null : getCollection(position), onClickListener, onLongClickListener);
    }

    @Override
    public int getItemCount() {
        // The count is one more than the collections because of the title row, so an empty list
        // still shows 1 row.
        return collections.size() + 1;
    }
}
