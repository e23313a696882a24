/*
 * Reads min, max and an optional pre-picked path from the intent, then shows the data source's
 * paths in a three-column grid. Picked paths are kept in tap order, and each is marked with its
 * 1-based position. SyncMediaStore runs on create; its onCompleted callback reloads the paths on
 * the UI thread and drops picks that are no longer present. Done returns the picked paths as a
 * string array under EXTRA_PATH_LIST, and the button is enabled while the count is between min and
 * max.
 */
package ai.dalridex.ixritra.screen.mediapickerV3;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;

import java.util.ArrayList;
import java.util.List;

import ai.dalridex.ixritra.R;

/**
 * The picker screen: syncs the MediaStore into the data source, shows its photos and returns the
 * paths picked (from min to max of them), read by {@link MediaPicker#getPathList}.
 */
public class MediaPickerActivity extends AppCompatActivity {
    /**
     * The size passed to ImageViewUtils.decodeFile for the grid thumbnails.
     */
    private static final int THUMBNAIL_SIZE = 240;

    private final List<String> paths = new ArrayList<>();
    /**
     * The order of this list is the order in which the paths are returned.
     */
    private final ArrayList<String> picked = new ArrayList<>();
    private int min;
    private int max;
    private TextView txtCount;
    private Button btnDone;
    private final RecyclerView.Adapter<MediaHolder> adapter = new RecyclerView.Adapter<MediaHolder>() {
        @NonNull
        @Override
        public MediaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MediaHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_picker, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MediaHolder holder, int position) {
            String path = paths.get(position);
            holder.image.setImageBitmap(ImageViewUtils.decodeFile(path, THUMBNAIL_SIZE));
            // indexOf gives -1 for an unpicked path, which hides the label; the second picked path
            // shows "2".
            int order = picked.indexOf(path);
            holder.order.setVisibility(order < 0 ? View.GONE : View.VISIBLE);
            holder.order.setText(String.valueOf(order + 1));
            holder.itemView.setOnClickListener(v -> toggle(path));
        }

        @Override
        public int getItemCount() {
            return paths.size();
        }
    };

    static class MediaHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView order;

        MediaHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_media);
            order = itemView.findViewById(R.id.txt_media_order);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_picker);
        // Missing extras default to 1, a single pick.
        min = getIntent().getIntExtra(MediaPicker.EXTRA_MIN, 1);
        max = getIntent().getIntExtra(MediaPicker.EXTRA_MAX, 1);
        String filePath = getIntent().getStringExtra(MediaPicker.EXTRA_FILE_PATH);
        if (filePath != null) {
            // A pre-picked path starts picked until showMedia drops it if the data source lacks
            // it.
            picked.add(filePath);
        }
        txtCount = findViewById(R.id.txt_picker_count);
        btnDone = findViewById(R.id.btn_picker_done);
        btnDone.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra(MediaPicker.EXTRA_PATH_LIST, picked.toArray(new String[0])));
            finish();
        });
        RecyclerView rvMedia = findViewById(R.id.rv_media);
        rvMedia.setLayoutManager(new GridLayoutManager(this, 3));
        rvMedia.setAdapter(adapter);
        // Shows the count before the sync finishes, so Done is usable at once if the pre-picked
        // path already meets min.
        updateCount();

        // The listener is held statically on SyncMediaStore and cleared in onDestroy, so a
        // finished activity is not called back.
        SyncMediaStore.setCallbackListener(new SyncMediaStore.CallbackListener() {
            @Override
            public void onProgressUpdate(String strFolder, int iIndex) {
            }

            @Override
            public void onCompleted() {
                runOnUiThread(() -> showMedia());
            }

            @Override
            public void onFolderAdded(String strFolder, int iIndex) {
            }
        });
        new SyncMediaStore(this).execute();
    }

    @Override
    protected void onDestroy() {
        SyncMediaStore.setCallbackListener(null);
        super.onDestroy();
    }

    private void showMedia() {
        paths.clear();
        paths.addAll(MediaPicker.INSTANCE.getDataSource(this).getPathList());
        // Keeps only picks still in the table, in their old order; for example, a pre-picked path
        // that is not stored is dropped.
        picked.retainAll(paths);
        adapter.notifyDataSetChanged();
        updateCount();
    }

    /** Picks or unpicks a photo; with one to pick, a new one replaces the old. */
    private void toggle(String path) {
        // remove returns true when the path was picked, and that tap unpicks it.
        if (!picked.remove(path)) {
            // For example, with max 1 and [a] picked, tapping b clears a and picks b; with max 3
            // and three picked, a new tap fails the size check and is ignored.
            if (max == 1) {
                picked.clear();
            }
            if (picked.size() < max) {
                picked.add(path);
            }
        }
        adapter.notifyDataSetChanged();
        updateCount();
    }

    private void updateCount() {
        txtCount.setText(getString(R.string.txt__d___d_selected, picked.size(), max));
        // Done is enabled while min <= count <= max.
        btnDone.setEnabled(picked.size() >= min && picked.size() <= max);
    }
}
