/*
 * Runs the quick prints screen for product 2 on a red portrait photo and a blue landscape photo.
 * Each test starts the screen, answers its photo picker with both paths and lays out the list at a
 * fixed size, so both rows have holders to click or draw. Clicks change the quantity, delete a row
 * and add to the cart, and the tests read the saved print items back from the store. Another test
 * draws the first preview and samples pixels inside the mask, on the paper and on the screen
 * around it.
 */
package ai.ixritra.aibooks.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.dranoto.asset.ixritra.ui.view.EditPhotoViewV2;

import java.io.File;
import java.util.List;

import ai.dalridex.ixritra.screen.mediapickerV3.MediaPickerActivity;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import host.TestMedia;
import uk.co.maxphoto.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuikPrintsActivityTest {

    /**
     * Path of the 200 by 300 red photo, set by start and picked first.
     */
    private String portrait;
    /**
     * Path of the 300 by 200 blue photo, set by start and picked second.
     */
    private String landscape;

    /** The quick prints screen with the two photos picked, its list laid out. */
    private RecyclerView pickTwoPhotos(QuikPrintsActivity activity) throws Exception {
        // The screen opens the picker for a result during setup, so the intent is taken from that
        // queue.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("path.list", new String[]{portrait, landscape}));
        RecyclerView list = activity.findViewById(R.id.rv_quik_prints);
        // The list gets an exact 1080 by 4000 size and is laid out, so both rows have view holders
        // before the lookups.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private QuikPrintsActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Loads the catalogue first so product 2 can be selected before the screen is built.
        ProductUtils.loadProductsFromCache(app);
        ((StoryApplication) app).setSelectedProduct(ProductUtils.getProductMap().get(2));
        // Width and height set the orientation: 200 by 300 is portrait, 300 by 200 is landscape.
        portrait = TestMedia.photo(new File(app.getFilesDir(), "a.jpg"), Color.RED, 200, 300, null, Double.NaN, Double.NaN).getPath();
        landscape = TestMedia.photo(new File(app.getFilesDir(), "b.jpg"), Color.BLUE, 300, 200, null, Double.NaN, Double.NaN).getPath();
        return Robolectric.buildActivity(QuikPrintsActivity.class).setup().get();
    }

    @Test
    public void picksPhotosChangesQuantitiesDeletesAndAddsToCart() throws Exception {
        QuikPrintsActivity activity = start();
        RecyclerView list = pickTwoPhotos(activity);
        assertEquals(2, list.getAdapter().getItemCount());

        View first = list.findViewHolderForAdapterPosition(0).itemView;
        first.findViewById(R.id.ivPlus).performClick();
        first.findViewById(R.id.ivPlus).performClick();
        // The first row goes 1, 2, 3 and back to 2.
        first.findViewById(R.id.ivMinus).performClick();
        // Deleting row 1 removes the landscape photo, so only the portrait one is saved.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivDeleteEx).performClick();

        activity.findViewById(R.id.btn_add_to_cart).performClick();
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals(CheckoutActivity.ACTION_ADD_ITEM, checkout.getStringExtra(CheckoutActivity.EXTRA_ACTION));
        List<PrintItem> saved = PrintProjectDatabaseHelper.getPrintItems(activity, checkout.getLongExtra(CheckoutActivity.EXTRA_PROJECT_ID, -1));
        assertEquals(1, saved.size());
        assertEquals(portrait, saved.get(0).getPath());
        // The saved quantity is 2 from the clicks above, and the row keeps the portrait flag of
        // the 200 by 300 photo.
        assertEquals(2, saved.get(0).getQuantity());
        assertTrue(saved.get(0).isPortrait());
    }

    @Test
    public void quantitiesStayBetweenOneAndTheProductMaximum() throws Exception {
        QuikPrintsActivity activity = start();
        RecyclerView list = pickTwoPhotos(activity);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // Minus at 1 does nothing, so the quantity stays at its lower bound.
        first.findViewById(R.id.ivMinus).performClick();
        assertEquals("1", ((TextView) first.findViewById(R.id.tvQuantity)).getText().toString());
        // two photos of one print each: 98 more reach the product's 100
        for (int i = 0; i < 99; i++) {
            first.findViewById(R.id.ivPlus).performClick();
        }
        // 98 clicks take the first row from 1 to 99, and with the other row's 1 the total is 100;
        // the 99th click would make 101, so it is refused.
        assertEquals("99", ((TextView) first.findViewById(R.id.tvQuantity)).getText().toString());
        // The refused click shows this toast.
        assertEquals(activity.getString(R.string.txt_maximum_number_of_photos_exceeded_), ShadowToast.getTextOfLatestToast());
        // Project id 1 is read directly, since this is the fresh database's only project; the
        // quantity is stored as it changes, before any add to cart.
        assertEquals(99, PrintProjectDatabaseHelper.getPrintItems(activity, 1).get(0).getQuantity());
    }

    @Test
    public void previewShowsThePhotoInsideTheMaskOnThePaper() throws Exception {
        RecyclerView list = pickTwoPhotos(start());
        EditPhotoViewV2 preview = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivPrintPhoto);
        Bitmap drawn = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(drawn));
        // The print's bounds are in the preview's own coordinates, so they index the drawn bitmap
        // directly.
        Rect print = preview.getTargetBoundsMeasuredPage();
        // A fifth of the way down the print, at its centre, the red photo shows within 0x303030.
        assertEquals(Color.RED, drawn.getPixel(print.centerX(), print.top + print.height() / 5), 0x303030);
        // Just inside the print's top-left corner is white paper, outside the mask.
        assertEquals("paper outside the mask", Color.WHITE, drawn.getPixel(print.left + 1, print.top + 1));
        // The pixel at (1, 1) lies outside the paper and has the edit page background colour.
        assertEquals("screen around the paper", list.getContext().getColor(R.color.colorEditPageBG), drawn.getPixel(1, 1));
    }

}
