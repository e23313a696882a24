package ai.dalridex.ixritra.screen;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.as.ai.api.collection.MvCollectionEngine;
import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.internal.as.ai.api.collection.CollectionEngine;
import com.dranoto.ma.service.MediaAnalysisService;

import java.util.ArrayList;
import java.util.List;

import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.ixritra.aibooks.screen.LaunchPhotocardActivity;

/** The start: asks for {@link Constants#PERMISSIONS}, then shows the stories list. */
public class LaunchActivity extends AppCompatActivity {
    private static final int REQUEST_PERMISSIONS = 1;

    private RecyclerView storiesList;
    private List<MvCollection> collections = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        storiesList = findViewById(R.id.stories_list);
        storiesList.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.btn_products).setOnClickListener(v -> startActivity(new Intent(this, LaunchPhotocardActivity.class)));
        if (hasPermissions()) {
            start();
        } else {
            ActivityCompat.requestPermissions(this, Constants.PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    private boolean hasPermissions() {
        for (String permission : Constants.PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            if (hasPermissions()) {
                start();
            } else {
                findViewById(R.id.txt_permission).setVisibility(View.VISIBLE);
            }
        }
    }

    private void start() {
        findViewById(R.id.txt_permission).setVisibility(View.GONE);
        startService(new Intent(this, MediaAnalysisService.class).setAction("action.populate"));
        MvCollectionEngine collectionEngine = new CollectionEngine().setEngineVersion(200);
        collectionEngine.setContext(getApplicationContext());
        collectionEngine.setCallback(new MvCollectionEngine.Callback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgressUpdate(int progress) {
            }

            @Override
            public void onComplete(final List<MvCollection> collectionList) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        collections = collectionList;
                    }
                });
            }
        });
        collectionEngine.start();
    }

    /** The photo collections the collection engine found, for the stories list. */
    public List<MvCollection> getCollections() {
        return collections;
    }
}
