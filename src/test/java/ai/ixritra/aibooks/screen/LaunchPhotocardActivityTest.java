package ai.ixritra.aibooks.screen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ai.dalridex.ixritra.screen.LaunchActivity;
import ai.dalridex.ixritra.standin.StandInServer;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import uk.co.maxphoto.R;

@RunWith(RobolectricTestRunner.class)
public class LaunchPhotocardActivityTest {

    @Test
    public void theLaunchScreenOpensTheProductsAndEachProductOpensItsScreen() throws Exception {
        StandInServer server = new StandInServer();
        try {
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            launch.findViewById(R.id.btn_products).performClick();
            assertEquals(LaunchPhotocardActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
            shadowOf(launch).clearNextStartedActivities();

            LaunchPhotocardActivity activity = Robolectric.buildActivity(LaunchPhotocardActivity.class).setup().get();
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(OpenCartManagerV2.PREF_BASE_URL, server.url()).commit();
            String[] screens = {LaunchActivity.class.getName(), QuikPrintsActivity.class.getName(), ArrangeActivity.class.getName()};
            for (int i = 0; i < screens.length; i++) {
                ListView products = (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
                products.performItemClick(products.getChildAt(i), i, i);
                Intent started = null;
                for (int wait = 0; wait < 500 && started == null; wait++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    started = shadowOf(activity).getNextStartedActivity();
                    Thread.sleep(started == null ? 20 : 0);
                }
                assertEquals(screens[i], started.getComponent().getClassName());
                assertEquals(i + 1, ((StoryApplication) activity.getApplication()).getSelectedProduct().getId());
            }
            assertEquals("calendar_modern", IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
        } finally {
            server.stop();
        }
    }
}
