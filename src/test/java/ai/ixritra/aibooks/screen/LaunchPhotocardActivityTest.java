/*
 * Checks the product list screen and the screens it opens, with base URLs pointed at a
 * StandInServer through the default preferences. A tap on a product is simulated, and the looper
 * is polled until a started intent shows up. The calendar case follows picking: a cancelled picker
 * leaves the list in place, and picked photos lead to the arrange screen. That screen is built
 * from the started intent and its drawn pixels are checked against the template's files. Adding to
 * the cart then yields one print item per photo.
 */
package ai.ixritra.aibooks.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.screen.LaunchActivity;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPickerActivity;
import ai.dalridex.ixritra.standin.StandInServer;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import host.TestMedia;
import uk.co.maxphoto.R;

@RunWith(RobolectricTestRunner.class)
public class LaunchPhotocardActivityTest {

    /** The product list on the stand-in server. */
    private static LaunchPhotocardActivity products(StandInServer server) {
        LaunchPhotocardActivity activity = Robolectric.buildActivity(LaunchPhotocardActivity.class).setup().get();
        // The URL is stored after setup, so only work started after this call, such as a product
        // tap, uses the server.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(OpenCartManagerV2.PREF_BASE_URL, server.url()).commit();
        return activity;
    }

    /** Taps the product at the position and waits for the screen it opens. */
    private static Intent open(LaunchPhotocardActivity activity, int position) throws Exception {
        // The list has no id of its own; it is taken as the first child of the activity's content
        // view.
        ListView products = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The position also serves as the item id passed to the click.
        products.performItemClick(products.getChildAt(position), position, position);
        Intent started = null;
        // Polls for up to 500 rounds, idling the main looper each time and sleeping 20 ms only
        // while nothing has started yet; null comes back if no screen opens.
        for (int wait = 0; wait < 500 && started == null; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(started == null ? 20 : 0);
        }
        return started;
    }

    @Test
    public void theLaunchScreenOpensTheProductsAndEachProductOpensItsScreen() throws Exception {
        StandInServer server = new StandInServer();
        try {
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            launch.findViewById(R.id.btn_products).performClick();
            assertEquals(LaunchPhotocardActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
            // Clears the queue of started intents so the next check does not see the launch
            // screen's intent.
            shadowOf(launch).clearNextStartedActivities();

            LaunchPhotocardActivity activity = products(server);
            // Product positions 0, 1 and 2 open these screens in order.
            String[] screens = {LaunchActivity.class.getName(), QuikPrintsActivity.class.getName(), MediaPickerActivity.class.getName()};
            for (int i = 0; i < screens.length; i++) {
                assertEquals(screens[i], open(activity, i).getComponent().getClassName());
                // Each tap also selects the product at that position, whose id is one more than
                // the position.
                assertEquals(i + 1, ((StoryApplication) activity.getApplication()).getSelectedProduct().getId());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCalendarOfPickedPhotosShowsThemOnItsTemplatePagesAndGoesToTheCartWithThem() throws Exception {
        StandInServer server = new StandInServer();
        try {
            LaunchPhotocardActivity activity = products(server);
            // as many photos as the template's surfaces have photo slots: the cover's and one a month
            Intent picker = open(activity, 2);
            assertEquals(14, picker.getIntExtra("max", 0));
            // A cancelled picker result starts nothing and leaves the product list open.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
            assertNull("back with no photo: the product list stays", shadowOf(activity).getNextStartedActivity());
            assertFalse(activity.isFinishing());

            String[] photos = new String[3];
            int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
            for (int i = 0; i < photos.length; i++) {
                // Three photos of 300 by 200 in red, green and blue, kept as paths for the picker
                // result.
                photos[i] = TestMedia.photo(new File(activity.getFilesDir(), "photo" + i + ".jpg"), colors[i], 300, 200, null, Double.NaN, Double.NaN).getPath();
            }
            // The calendar is tapped again for a fresh picker intent, and the picked paths come
            // back under "path.list".
            shadowOf(activity).receiveResult(open(activity, 2), Activity.RESULT_OK, new Intent().putExtra("path.list", photos));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(ArrangeActivity.class.getName(), started.getComponent().getClassName());
            // The new book gets "calendar_modern" as its cover template.
            assertEquals("calendar_modern", IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());

            // The arrange screen is built from the started intent, so it sees whatever extras the
            // product screen put on it.
            ArrangeActivity arrange = Robolectric.buildActivity(ArrangeActivity.class, started).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup page = ((RecyclerView) arrange.findViewById(R.id.rv_arrange)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.frameEditSurface);
            // The page is drawn into a bitmap of its own size, so the checks see the composed
            // pixels rather than the separate child views.
            Bitmap drawn = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            page.draw(new Canvas(drawn));
            Bitmap background = BitmapFactory.decodeFile(new File(TemplateUtil.getTemplateFolder(arrange, "calendar_modern"), "modern_bg.png").getPath());
            // The same relative point, half the width and four fifths of the height, must match
            // the background file exactly.
            assertEquals("the template's background", background.getPixel(background.getWidth() / 2, background.getHeight() * 4 / 5),
                    drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() * 4 / 5));
            // Near the top right, at three quarters of the width and one eighth of the height, the
            // first photo's red shows within 0x202020.
            assertEquals("the first photo in the photo slot", Color.RED, drawn.getPixel(drawn.getWidth() * 3 / 4, drawn.getHeight() / 8), 0x202020);
            // The caption is the page's last child.
            EditText caption = (EditText) page.getChildAt(page.getChildCount() - 1);
            assertEquals("the template's text", "Caption", caption.getHint().toString());

            arrange.findViewById(R.id.btn_add_to_cart).performClick();
            Intent checkout = shadowOf(arrange).getNextStartedActivity();
            List<PrintItem> items = PrintProjectDatabaseHelper.getPrintItems(arrange, checkout.getLongExtra(CheckoutActivity.EXTRA_PROJECT_ID, -1));
            // One print item per picked photo, stored in the order picked.
            assertEquals(3, items.size());
            assertEquals(photos[0], items.get(0).getPath());
        } finally {
            server.stop();
        }
    }
}
