package ai.ixritra.aibooks.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import host.TestMedia;
import uk.co.maxphoto.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArrangeActivityTest {

    @Test
    public void showsTheBookPagesWithItsPhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProductUtils.loadProductsFromCache(app);
        ((StoryApplication) app).setSelectedProduct(ProductUtils.getProductMap().get(1));
        CollectionMediaDescriptorDatabase.Collection collection = CollectionMediaDescriptorDatabase.Collections.createNewCollection(app, 0, 1, "basic");
        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(app, collection);
        List<CollectionMediaDescriptorDatabase.Media> photos = new ArrayList<>();
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            File photo = TestMedia.photo(new File(app.getFilesDir(), "photo" + i + ".jpg"), colors[i], 200, 200, null, Double.NaN, Double.NaN);
            photos.add(new CollectionMediaDescriptorDatabase.Media(collection.getCollectionId(), photo.getPath()));
        }
        CollectionMediaDescriptorDatabase.Medias.insert(app, photos);
        CollectionMediaDescriptorDatabase.IxriTra book = new CollectionMediaDescriptorDatabase.IxriTra();
        book.setSourceCollectionId(collection.getCollectionId());
        book.setProductId("1");
        CollectionMediaDescriptorDatabase.PhotoBooks.insertOrUpdate(app, book);
        IxriTraUiEngine.getInstance().setIxriTra(book);

        ArrangeActivity activity = Robolectric.buildActivity(ArrangeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.rv_arrange);
        assertEquals(60, list.getAdapter().getItemCount());
        for (int page = 0; page < colors.length; page++) {
            ViewGroup surface = list.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.frameEditSurface);
            Bitmap shown = ((BitmapDrawable) ((ImageView) surface.getChildAt(0)).getDrawable()).getBitmap();
            assertEquals(colors[page], shown.getPixel(shown.getWidth() / 2, 10) | 0xFF000000, 0x202020);
        }
        List<CollectionMediaDescriptorDatabase.Page> saved = CollectionMediaDescriptorDatabase.Pages.queryAll(activity, book.getIxriTraId(), new int[]{1});
        assertEquals(photos.get(1).getFilePath(), saved.get(0).getFilePath());
        assertEquals(2, PrintProjectDatabaseHelper.getPrintItems(activity,
                PrintProjectDatabaseHelper.getProjectByIxritraId(activity, book.getIxriTraId(), 1).getId()).size());
    }
}
