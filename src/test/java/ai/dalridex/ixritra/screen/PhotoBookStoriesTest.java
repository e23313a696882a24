/*
 * Drives the launch screen's stories list and the cover editor together under Robolectric with
 * native graphics, using a server created before each test and stopped after it. CoverBooks
 * launches the list, opens its first book and lets the editor's analysis run; the tests then
 * expect the analysis to be finished. CoverBooks also holds the launch and editor controllers in
 * static fields, which the tests pause, resume, stop and destroy to play leaving a screen and
 * coming back. Child 0 of the list is a leading row with the hidden-stories button, and story rows
 * start at child 1. The tests cover hiding, grouping, which photos analysis keeps, a paused
 * analysis, and re-analysis after grouping.
 */
package ai.dalridex.ixritra.screen;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.ma.service.ScannerService;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.standin.StandInServer;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.screen.ArrangeActivity;
import host.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoBookStoriesTest {
    /**
     * A new server for every test, handed to each CoverBooks.launch so relaunches inside a test
     * share it.
     */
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
        // Two adapter items: the leading row and one story, the three photos that
        // CoverBooks.launch alone provides.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("3 photos", ((TextView) list.getChildAt(1).findViewById(R.id.tvPhotoNum)).getText().toString());

        EditCoverActivity editor = CoverBooks.openFirstBook(launch);
        // The engine singleton holds the book the editor opened, so the assertions read the book
        // from there and not from the editor.
        CollectionMediaDescriptorDatabase.IxriTra book = IxriTraUiEngine.getInstance().getIxriTra();
        assertNotNull(CollectionMediaDescriptorDatabase.PhotoBooks.query(editor, book.getIxriTraId()));
        assertEquals("classic", book.getCoverTemplate());
        assertNotNull(book.getBookCoverPhoto(editor, 0));
        CoverBooks.analysed(editor);

        // back on the list, the row shows the book as edited
        IxriTraUiEngine.getInstance().updateCoverTemplate(editor, "full_photo");
        // The list is expected to refresh when the launch screen resumes; idleUntil then polls
        // until the cover view's tag, the bound IxriTra, carries the new template.
        CoverBooks.launchController.pause().resume();
        TestMedia.idleUntil(() -> "full_photo".equals(((CollectionMediaDescriptorDatabase.IxriTra) list.getChildAt(1).findViewById(R.id.coverView).getTag()).getCoverTemplate()));
    }

    /** The launch screen with two stories: four photos of 2024-12-20 (the first row) and three of 2024-07-06. */
    private LaunchActivity launchWithTwoStories() throws Exception {
        // The hour text is "1" + i, so the four shots fall at hours 10 to 13 of one day. They
        // share the same coordinates and are plain white 80 by 60, which makes them one burst that
        // analysis later reduces to a single photo.
        for (int i = 0; i < 4; i++) {
            TestMedia.photo(new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera/snow" + i + ".jpg"), Color.WHITE, 80, 60, "2024:12:20 1" + i + ":00:00", 1.31, 103.86);
        }
        return CoverBooks.launch(server);
    }

    /** The texts of the list's story rows, top to bottom: "title, photos" each. */
    private static String rows(LaunchActivity launch) {
        RecyclerView list = launch.findViewById(R.id.stories_list);
        // Waits until layout is done and every adapter item has a child view, so child indexes
        // match adapter positions; this holds only while the whole list fits on screen.
        TestMedia.idleUntil(() -> !list.isLayoutRequested() && list.getChildCount() == list.getAdapter().getItemCount());
        StringBuilder rows = new StringBuilder();
        // Starts at child 1 to skip the leading row; with no story rows the result is the empty
        // string.
        for (int i = 1; i < list.getChildCount(); i++) {
            rows.append(rows.length() > 0 ? " | " : "").append(((TextView) list.getChildAt(i).findViewById(R.id.tvPhotoNum)).getText());
        }
        return rows.toString();
    }

    /**
     * Indexes by child view, not adapter position, so after any change callers must first let the
     * list settle, which rows() does; otherwise they may reach a stale view.
     */
    private static View row(LaunchActivity launch, int position, int viewId) {
        return ((RecyclerView) launch.findViewById(R.id.stories_list)).getChildAt(position).findViewById(viewId);
    }

    @Test
    public void hideTakesAStoryOffTheListForGoodAndHiddenShowsItToShowAgain() throws Exception {
        LaunchActivity launch = launchWithTwoStories();
        assertEquals("4 photos | 3 photos", rows(launch));

        // Hiding the first story removes it at once, and a freshly launched screen still leaves it
        // out, so the hidden state outlives the activity.
        row(launch, 1, R.id.ivHide).performClick();
        assertEquals("3 photos", rows(launch));
        launch = CoverBooks.launch(server);
        assertEquals("3 photos", rows(launch));

        // The leading row's hidden-collections button switches the list to the hidden stories, so
        // only the four-photo story is listed.
        row(launch, 0, R.id.ivHiddenCollection).performClick();
        assertEquals("4 photos", rows(launch));
        // In the hidden view, the same hide button shows the story again, which empties that view;
        // switching back lists both stories.
        row(launch, 1, R.id.ivHide).performClick();
        assertEquals("", rows(launch));
        row(launch, 0, R.id.ivHiddenCollection).performClick();
        assertEquals("4 photos | 3 photos", rows(launch));
    }

    @Test
    public void groupMakesOneStoryOfTheCheckedOnes() throws Exception {
        LaunchActivity launch = launchWithTwoStories();
        View group = launch.findViewById(R.id.btn_group);
        // A row's group icon turns on selection mode: every story row shows its checkbox and the
        // group button appears; rows() is called after it only to let the list rebind.
        row(launch, 1, R.id.imgGrouped).performClick();
        rows(launch);
        assertEquals(View.VISIBLE, row(launch, 2, R.id.checkbox).getVisibility());
        assertEquals(View.VISIBLE, group.getVisibility());
        // Back leaves selection mode, and the isFinishing check shows that it does not close the
        // screen.
        launch.onBackPressed();
        rows(launch);
        assertEquals(View.GONE, row(launch, 2, R.id.checkbox).getVisibility());
        assertEquals(View.GONE, group.getVisibility());
        assertFalse(launch.isFinishing());

        row(launch, 2, R.id.imgGrouped).performClick();
        rows(launch);
        row(launch, 1, R.id.frmCheckbox).performClick();
        // With one story checked, the group button stays disabled.
        assertFalse(group.isEnabled());
        row(launch, 2, R.id.frmCheckbox).performClick();
        // The first checked id is kept because after grouping that collection holds the other one
        // as its single sub-collection, and the row shows 4 + 3 = 7 photos.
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

    /**
     * Queries the database on each call for the source collection of the book the engine currently
     * holds, so the status and counts are always the latest saved.
     */
    private static CollectionMediaDescriptorDatabase.Collection collection(EditCoverActivity editor) {
        return CollectionMediaDescriptorDatabase.Collections.query(editor, IxriTraUiEngine.getInstance().getIxriTra().getSourceCollectionId(), false);
    }

    /** Back on the list, the story's row shows the text in the view. */
    private static void rowShows(RecyclerView list, int id, String text) {
        // Cycles the launch screen so it refreshes, then polls until the first story row's view is
        // visible with exactly the given text.
        CoverBooks.launchController.pause().resume();
        TestMedia.idleUntil(() -> {
            TextView shown = list.getChildAt(1).findViewById(id);
            return shown.getVisibility() == View.VISIBLE && text.equals(shown.getText().toString());
        });
    }

    @Test
    public void openingAStoryDropsItsNearDuplicateAndItsMemoAndItsBookHasTheSelectedPhotos() throws Exception {
        // park0, park1 (the same view) and park2 an hour apart, a memo between park1 and park2
        TestMedia.memo(new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera/note.jpg"), "2024:07:06 11:30:00", 1.31, 103.86);
        LaunchActivity launch = CoverBooks.launch(server);
        EditCoverActivity editor = CoverBooks.openFirstBook(launch);
        CoverBooks.analysed(editor);
        // Four inputs (the three park shots and the memo) minus the two dropped leave the two
        // selected photos asserted below.
        assertEquals("We have dropped 2 photos\nafter analysis.", ((TextView) editor.findViewById(R.id.tvNumOfDroppedPhotos)).getText().toString());
        assertEquals(CollectionMediaDescriptorDatabase.CollectionStatus.COMPLETED, collection(editor).getCurrentStatus());
        assertEquals(2, collection(editor).getSelectedPhotoCount());

        editor.findViewById(R.id.tvNext).performClick();
        // Next starts ArrangeActivity for a result, which Robolectric does not run by itself, so
        // the test builds it from the captured intent.
        ArrangeActivity arrange = Robolectric.buildActivity(ArrangeActivity.class, shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();
        List<String> pages = new ArrayList<>();
        // Finds the print project for the current book and the selected product, then collects the
        // file names of its print items; these must be the two selected photos, without the memo.
        for (PrintItem item : PrintProjectDatabaseHelper.getPrintItems(arrange, PrintProjectDatabaseHelper.getProjectByIxritraId(arrange, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), ProductUtils.getProductIdForSelectedProduct(arrange)).getId())) {
            pages.add(new File(item.getPath()).getName());
        }
        assertEquals(2, pages.size());
        assertFalse(pages.contains("note.jpg"));

        RecyclerView list = launch.findViewById(R.id.stories_list);
        rowShows(list, R.id.tvSelectedPhotoNum, "Selected photos: 2");
    }

    @Test
    public void aStoryClosedDuringItsAnalysisIsPausedAndGoesOnWhenOpenedAgain() throws Exception {
        LaunchActivity launch = CoverBooks.launch(server);
        RecyclerView list = launch.findViewById(R.id.stories_list);
        // Holding the label scan's lock keeps the analysis at its first photo while Back closes the editor.
        synchronized (ScannerService.class) {
            // The launch screen is paused before the editor opens and resumed after the editor
            // pauses, as in a real switch between screens. The editor is then stopped and
            // destroyed while the analysis is still held at its first photo.
            CoverBooks.launchController.pause();
            CoverBooks.openFirstBook(launch);
            CoverBooks.editorController.pause();
            CoverBooks.launchController.resume();
            CoverBooks.editorController.stop().destroy();
        }
        // One of three photos done is 33.3%, shown as "Paused (33%)".
        TestMedia.idleUntil(() -> "Paused (33%)".equals(((TextView) list.getChildAt(1).findViewById(R.id.tvStatus)).getText().toString()));

        EditCoverActivity editor;
        // The lock is taken again so the reopened analysis cannot get past the stored progress
        // before the test sees it marked ON_PROGRESS with progress still 100 / 3.
        synchronized (ScannerService.class) {
            editor = CoverBooks.openFirstBook(launch);
            TestMedia.idleUntil(() -> collection(CoverBooks.editorController.get()).getCurrentStatus() == CollectionMediaDescriptorDatabase.CollectionStatus.ON_PROGRESS);
            assertEquals(100 / 3d, collection(editor).getCurrentProgress(), 0.01);
        }
        // Leaving the synchronized block releases the scan, so the analysis can now run to the
        // end.
        CoverBooks.analysed(editor);
        // the three photos are a burst of one view: the first is kept
        assertEquals(1, collection(editor).getSelectedPhotoCount());
    }

    @Test
    public void aStoryGroupedAfterItsAnalysisIsAnalysedAgainWithItsNewPhotos() throws Exception {
        LaunchActivity launch = launchWithTwoStories();
        EditCoverActivity editor = CoverBooks.openFirstBook(launch);
        CoverBooks.analysed(editor);
        assertEquals(1, collection(editor).getSelectedPhotoCount());
        // The editor is torn down and the launch screen cycled so the list shows the finished
        // analysis before the grouping below.
        CoverBooks.editorController.pause().stop().destroy();
        CoverBooks.launchController.pause().resume();

        row(launch, 1, R.id.imgGrouped).performClick();
        rows(launch);
        row(launch, 1, R.id.frmCheckbox).performClick();
        row(launch, 2, R.id.frmCheckbox).performClick();
        launch.findViewById(R.id.btn_group).performClick();
        assertEquals("7 photos", rows(launch));
        // The grouped story has photos the earlier analysis never saw, so its status is back to
        // New.
        assertEquals("New", ((TextView) row(launch, 1, R.id.tvStatus)).getText().toString());

        editor = CoverBooks.openFirstBook(launch);
        CoverBooks.analysed(editor);
        // the first shot of each burst
        assertEquals(2, collection(editor).getSelectedPhotoCount());
        rowShows((RecyclerView) launch.findViewById(R.id.stories_list), R.id.tvSelectedPhotoNum, "Selected photos: 2");
    }
}
