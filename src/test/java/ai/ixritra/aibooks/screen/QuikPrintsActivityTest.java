package ai.ixritra.aibooks.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import ai.dalridex.ixritra.screen.mediapickerV3.MediaPickerActivity;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import host.TestMedia;
import uk.co.maxphoto.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuikPrintsActivityTest {

    @Test
    public void picksPhotosChangesQuantitiesAndDeletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProductUtils.loadProductsFromCache(app);
        ((StoryApplication) app).setSelectedProduct(ProductUtils.getProductMap().get(2));
        String portrait = TestMedia.photo(new File(app.getFilesDir(), "a.jpg"), Color.RED, 200, 300, null, Double.NaN, Double.NaN).getPath();
        String landscape = TestMedia.photo(new File(app.getFilesDir(), "b.jpg"), Color.BLUE, 300, 200, null, Double.NaN, Double.NaN).getPath();

        QuikPrintsActivity activity = Robolectric.buildActivity(QuikPrintsActivity.class).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("path.list", new String[]{portrait, landscape}));
        RecyclerView list = activity.findViewById(R.id.rv_quik_prints);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());

        View first = list.findViewHolderForAdapterPosition(0).itemView;
        first.findViewById(R.id.ivPlus).performClick();
        first.findViewById(R.id.ivPlus).performClick();
        first.findViewById(R.id.ivMinus).performClick();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivDeleteEx).performClick();

        List<PrintItem> saved = PrintProjectDatabaseHelper.getPrintItems(activity, 1);
        assertEquals(1, saved.size());
        assertEquals(portrait, saved.get(0).getPath());
        assertEquals(2, saved.get(0).getQuantity());
        assertTrue(saved.get(0).isPortrait());
    }
}
