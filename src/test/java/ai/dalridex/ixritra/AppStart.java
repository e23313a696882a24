/*
 * Starts the launch screen under Robolectric with ten photos written by TestMedia in three folders
 * and with the shop and location base URLs pointed at a server, then prints what the app made of
 * them. The main looper is paused, so the test turns it by hand with idle() between sleeps while
 * background threads work. It waits for the collection engine, prints the listed collections,
 * draws the window's decor view into target/screen.png and prints each shown text. Nothing is
 * asserted: the printed lines and the picture are the output.
 */
package ai.dalridex.ixritra;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;

import ai.dalridex.ixritra.screen.LaunchActivity;
import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.location.LocationSDK;
import com.dranoto.internal.as.ai.api.common.Collection;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import host.TestMedia;
import ai.dalridex.ixritra.standin.StandInServer;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine: LaunchActivity under Robolectric (its Android host here), with the
 * permissions granted as a user would. Saves target/screen.png and prints the texts on the screen.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is built, so its first checks already see
        // them.
        shadowOf(app).grantPermissions(Constants.PERMISSIONS);
        File photos = new File("target/appstart-photos");
        // The two Camera photos differ slightly in colour and are taken 40 seconds apart; the rose
        // is portrait, 600 x 800, while all the others are 800 x 600.
        TestMedia.photo(new File(photos, "Camera/sea.jpg"), Color.rgb(80, 150, 220), 800, 600, "2024:05:01 10:00:00", 1.29, 103.85);
        TestMedia.photo(new File(photos, "Camera/sea2.jpg"), Color.rgb(84, 146, 224), 800, 600, "2024:05:01 10:00:40", 1.29, 103.85);
        TestMedia.photo(new File(photos, "Garden/rose.jpg"), Color.rgb(210, 60, 80), 600, 800, "2024:06:12 17:30:00", 1.35, 103.82);
        for (int i = 0; i < 3; i++) {
            // "1" + i gives the hours 10, 11 and 12 for park0 to park2; the snow loop below gives
            // 10 to 13.
            TestMedia.photo(new File(photos, "DCIM/Camera/park" + i + ".jpg"), Color.rgb(90, 170, 90), 800, 600, "2024:07:06 1" + i + ":00:00", 1.31, 103.86);
        }
        for (int i = 0; i < 4; i++) {
            TestMedia.photo(new File(photos, "DCIM/Camera/snow" + i + ".jpg"), Color.rgb(230, 235, 245), 800, 600, "2024:12:20 1" + i + ":00:00", 1.31, 103.86);
        }
        TestMedia.registerMediaStore(photos);
        TestMedia.registerScannerService(app);
        StandInServer server = new StandInServer();
        // commit() writes both values at once, before LaunchActivity is built below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(OpenCartManagerV2.PREF_BASE_URL, server.url())
                .putString(LocationSDK.PREF_BASE_URL, server.url()).commit();
        // setup() runs create, start and resume and makes the window visible.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        TestMedia.startServices(app);
        TestMedia.drain("thread.name.populate");
        for (String photo : new String[]{"Camera/sea.jpg", "Camera/sea2.jpg", "Garden/rose.jpg"}) {
            System.out.println("media: " + MediaDescriptorDatabase.Medias.query(app, new File(photos, photo).getAbsolutePath()));
        }
        // With the looper paused, posted work runs only on idle(); the sleeps give the app's
        // background threads time between the fifty rounds.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Waits at most 500 rounds of 20 ms, about ten seconds, and stops as soon as a collection
        // is listed; a list still empty after that simply prints no collection lines.
        for (int i = 0; i < 500 && activity.getCollections().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TestMedia.drainCollectionEngine();
        for (MvCollection found : activity.getCollections()) {
            // The cast to the internal Collection reaches the database row behind the listed item.
            CollectionMediaDescriptorDatabase.Collection collection = ((Collection) found).getCollection();
            System.out.println("collection: " + collection.getTitle() + " | " + collection.getSubtitle() + " | " + collection.getNumberOfPhotos() + " photos");
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the view must already be laid out; its
        // size follows the w411dp-h731dp-xxhdpi qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + " -> " + png.getAbsolutePath());
        printTexts(root);
        server.stop();
    }

    /**
     * Walks the tree depth first, parents before their children, printing each non-empty TextView
     * that isShown, which needs it and every ancestor visible; EditText and Button count as
     * TextViews too.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
