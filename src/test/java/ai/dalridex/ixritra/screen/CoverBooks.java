package ai.dalridex.ixritra.screen;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.standin.StandInServer;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import host.TestMedia;

import static org.robolectric.Shadows.shadowOf;

/** The way to the cover editor as the app goes: photos on the device, the launch screen's stories, a cover tap. */
class CoverBooks {
    static File photos;
    static ActivityController<EditCoverActivity> editorController;
    static ActivityController<LaunchActivity> launchController;

    /** The launch screen once the collection engine has listed one collection of three photos. */
    static LaunchActivity launch(StandInServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Constants.PERMISSIONS);
        photos = new File(app.getFilesDir(), "DCIM/Camera");
        for (int i = 0; i < 3; i++) {
            TestMedia.photo(new File(photos, "park" + i + ".jpg"), Color.rgb(90, 170, 90), 80, 60, "2024:07:06 1" + i + ":00:00", 1.31, 103.86);
        }
        TestMedia.registerMediaStore(photos.getParentFile());
        TestMedia.registerScannerService(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(OpenCartManagerV2.PREF_BASE_URL, server.url()).commit();
        launchController = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = launchController.get();
        TestMedia.startServices(app);
        TestMedia.drain("thread.name.populate");
        final RecyclerView list = activity.findViewById(R.id.stories_list);
        TestMedia.idleUntil(() -> list.getAdapter().getItemCount() > 1 && list.getChildCount() > 1);
        TestMedia.drainCollectionEngine();
        return activity;
    }

    /** Taps the cover of the first story and opens the screen the tap started. */
    static EditCoverActivity openFirstBook(LaunchActivity activity) {
        RecyclerView list = activity.findViewById(R.id.stories_list);
        list.getChildAt(1).findViewById(R.id.frmBookCover).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        editorController = Robolectric.buildActivity(EditCoverActivity.class, started).setup();
        EditCoverActivity editor = editorController.get();
        final View pager = editor.findViewById(R.id.view_pager_covers);
        TestMedia.idleUntil(() -> ((androidx.viewpager.widget.ViewPager) pager).getAdapter() != null);
        return editor;
    }

    /** Runs the main looper until the story's analysis has ended: the editor shows its notice. */
    static void analysed(EditCoverActivity editor) {
        TestMedia.idleUntil(() -> editor.findViewById(R.id.frmAnaysisComplete).getVisibility() == View.VISIBLE);
    }
}
