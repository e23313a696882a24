package ai.dalridex.ixritra.screen;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.standin.StandInServer;
import host.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PhotoBookStoriesTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheStoriesAndACoverTapOpensTheBookInTheCoverEditor() throws Exception {
        LaunchActivity launch = CoverBooks.launch(server);
        RecyclerView list = launch.findViewById(R.id.stories_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("3 photos", ((TextView) list.getChildAt(1).findViewById(R.id.tvPhotoNum)).getText().toString());

        EditCoverActivity editor = CoverBooks.openFirstBook(launch);
        CollectionMediaDescriptorDatabase.IxriTra book = IxriTraUiEngine.getInstance().getIxriTra();
        assertNotNull(CollectionMediaDescriptorDatabase.PhotoBooks.query(editor, book.getIxriTraId()));
        assertEquals("classic", book.getCoverTemplate());
        assertNotNull(book.getBookCoverPhoto(editor, 0));

        // back on the list, the row shows the book as edited
        IxriTraUiEngine.getInstance().updateCoverTemplate(editor, "full_photo");
        CoverBooks.launchController.pause().resume();
        CoverBooks.idleUntil(() -> "full_photo".equals(((CollectionMediaDescriptorDatabase.IxriTra) list.getChildAt(1).findViewById(R.id.coverView).getTag()).getCoverTemplate()));
    }

    /** The launch screen with two stories: four photos of 2024-12-20 (the first row) and three of 2024-07-06. */
    private LaunchActivity launchWithTwoStories() throws Exception {
        for (int i = 0; i < 4; i++) {
            TestMedia.photo(new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera/snow" + i + ".jpg"), Color.WHITE, 80, 60, "2024:12:20 1" + i + ":00:00", 1.31, 103.86);
        }
        LaunchActivity launch = CoverBooks.launch(server);
        com.dranoto.v3.collection.Trips.drainTitles();
        return launch;
    }

    /** The texts of the list's story rows, top to bottom: "title, photos" each. */
    private static String rows(LaunchActivity launch) {
        RecyclerView list = launch.findViewById(R.id.stories_list);
        CoverBooks.idleUntil(() -> !list.isLayoutRequested() && list.getChildCount() == list.getAdapter().getItemCount());
        StringBuilder rows = new StringBuilder();
        for (int i = 1; i < list.getChildCount(); i++) {
            rows.append(rows.length() > 0 ? " | " : "").append(((TextView) list.getChildAt(i).findViewById(R.id.tvPhotoNum)).getText());
        }
        return rows.toString();
    }

    private static View row(LaunchActivity launch, int position, int viewId) {
        return ((RecyclerView) launch.findViewById(R.id.stories_list)).getChildAt(position).findViewById(viewId);
    }

    @Test
    public void hideTakesAStoryOffTheListForGoodAndHiddenShowsItToShowAgain() throws Exception {
        LaunchActivity launch = launchWithTwoStories();
        assertEquals("4 photos | 3 photos", rows(launch));

        row(launch, 1, R.id.ivHide).performClick();
        assertEquals("3 photos", rows(launch));
        launch = CoverBooks.launch(server);
        assertEquals("3 photos", rows(launch));

        row(launch, 0, R.id.ivHiddenCollection).performClick();
        assertEquals("4 photos", rows(launch));
        row(launch, 1, R.id.ivHide).performClick();
        assertEquals("", rows(launch));
        row(launch, 0, R.id.ivHiddenCollection).performClick();
        assertEquals("4 photos | 3 photos", rows(launch));
    }

    @Test
    public void groupMakesOneStoryOfTheCheckedOnes() throws Exception {
        LaunchActivity launch = launchWithTwoStories();
        View group = launch.findViewById(R.id.btn_group);
        row(launch, 1, R.id.imgGrouped).performClick();
        rows(launch);
        assertEquals(View.VISIBLE, row(launch, 2, R.id.checkbox).getVisibility());
        assertEquals(View.VISIBLE, group.getVisibility());
        launch.onBackPressed();
        rows(launch);
        assertEquals(View.GONE, row(launch, 2, R.id.checkbox).getVisibility());
        assertEquals(View.GONE, group.getVisibility());
        assertFalse(launch.isFinishing());

        row(launch, 2, R.id.imgGrouped).performClick();
        rows(launch);
        row(launch, 1, R.id.frmCheckbox).performClick();
        assertFalse(group.isEnabled());
        row(launch, 2, R.id.frmCheckbox).performClick();
        String firstChecked = IxriTraUiEngine.getInstance().getCheckedCollectionIdList().get(0);
        group.performClick();
        assertEquals("7 photos", rows(launch));
        assertEquals(View.VISIBLE, row(launch, 1, R.id.ivGroupIndicator).getVisibility());
        assertEquals(View.GONE, row(launch, 1, R.id.checkbox).getVisibility());
        assertEquals(View.GONE, group.getVisibility());
        assertEquals(1, CollectionMediaDescriptorDatabase.Collections.query(launch, firstChecked, false).getSubCollectionIdList().size());

        launch = CoverBooks.launch(server);
        assertEquals("7 photos", rows(launch));
    }
}
