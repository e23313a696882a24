/*
 * Robolectric test that sets up LaunchActivity and checks that the stories list has a layout
 * manager and that all of Constants.PERMISSIONS went out in one request. It then reports a refusal
 * back and expects the permission notice to become visible.
 */
package ai.dalridex.ixritra.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Test
    public void startsAndAsksForPermissionsThenShowsTheList() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.stories_list);
        assertNotNull(list.getLayoutManager());
        assertEquals(Constants.PERMISSIONS.length,
                Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        // The single result -1 equals PackageManager.PERMISSION_DENIED, so this plays the user
        // refusing, even though several permissions were named.
        activity.onRequestPermissionsResult(1, Constants.PERMISSIONS, new int[]{-1});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_permission).getVisibility());
    }
}
