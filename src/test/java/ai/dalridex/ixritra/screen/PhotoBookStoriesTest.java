package ai.dalridex.ixritra.screen;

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
        CoverBooks.analysed(editor);

        // back on the list, the row shows the book as edited
        IxriTraUiEngine.getInstance().updateCoverTemplate(editor, "full_photo");
        CoverBooks.launchController.pause().resume();
        CoverBooks.idleUntil(() -> "full_photo".equals(((CollectionMediaDescriptorDatabase.IxriTra) list.getChildAt(1).findViewById(R.id.coverView).getTag()).getCoverTemplate()));
    }

    private static CollectionMediaDescriptorDatabase.Collection collection(EditCoverActivity editor) {
        return CollectionMediaDescriptorDatabase.Collections.query(editor, IxriTraUiEngine.getInstance().getIxriTra().getSourceCollectionId(), false);
    }

    /** Back on the list, the story's row shows the text in the view. */
    private static void rowShows(RecyclerView list, int id, String text) {
        CoverBooks.launchController.pause().resume();
        CoverBooks.idleUntil(() -> {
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
        assertEquals("We have dropped 2 photos\nafter analysis.", ((TextView) editor.findViewById(R.id.tvNumOfDroppedPhotos)).getText().toString());
        assertEquals(CollectionMediaDescriptorDatabase.CollectionStatus.COMPLETED, collection(editor).getCurrentStatus());
        assertEquals(2, collection(editor).getSelectedPhotoCount());

        editor.findViewById(R.id.tvNext).performClick();
        ArrangeActivity arrange = Robolectric.buildActivity(ArrangeActivity.class, shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();
        List<String> pages = new ArrayList<>();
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
        // Holding the label scan's lock keeps the analysis at its first photo while the editor closes.
        synchronized (ScannerService.class) {
            CoverBooks.openFirstBook(launch);
            CoverBooks.editorController.pause().stop().destroy();
        }
        CoverBooks.idleUntil(() -> collection(CoverBooks.editorController.get()).getCurrentStatus() == CollectionMediaDescriptorDatabase.CollectionStatus.STOPPED);
        rowShows(list, R.id.tvStatus, "Paused (33%)");

        EditCoverActivity editor;
        synchronized (ScannerService.class) {
            editor = CoverBooks.openFirstBook(launch);
            CoverBooks.idleUntil(() -> collection(CoverBooks.editorController.get()).getCurrentStatus() == CollectionMediaDescriptorDatabase.CollectionStatus.ON_PROGRESS);
            assertEquals(100 / 3d, collection(editor).getCurrentProgress(), 0.01);
        }
        CoverBooks.analysed(editor);
        // the three photos are the same view: park1 is a near-duplicate of park0; park2, two photos on, is kept
        assertEquals(2, collection(editor).getSelectedPhotoCount());
    }
}
