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
    private final List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> collections = new ArrayList<>();
    private final View.OnClickListener onClickListener;

    public PhotoBookStoriesAdapter(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setCollections(List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> collections) {
        this.collections.clear();
        this.collections.addAll(collections);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public StoriesViewHolderForPhotoBooks onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new StoriesViewHolderForPhotoBooks(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull StoriesViewHolderForPhotoBooks holder, int position) {
        holder.bindHolder(position == 0 ? null : collections.get(position - 1), onClickListener, null);
    }

    @Override
    public int getItemCount() {
        return collections.size() + 1;
    }
}
