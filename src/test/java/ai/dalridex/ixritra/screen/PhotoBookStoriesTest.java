package ai.dalridex.ixritra.screen;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
}
