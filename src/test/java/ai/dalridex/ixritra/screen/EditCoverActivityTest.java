/*
 * Drives the cover editor through its tabs, buttons and touches on a book opened from the launch
 * screen by CoverBooks, and checks each change against book and page rows read back from the
 * database. Each test gets a new server and a book whose analysis notice has already been
 * dismissed. IxriTraUiEngine's singleton holds the open book, so the helpers ask it for the book
 * id and the cover pages. Waits go through TestMedia.idleUntil, which turns the main looper until
 * its condition holds.
 */
package ai.dalridex.ixritra.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;

import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.dalridex.ixritra.standin.StandInServer;
import ai.ixritra.aibooks.screen.ArrangeActivity;
import host.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cover editor's jobs, on a book opened from the stories list. */
@RunWith(RobolectricTestRunner.class)
public class EditCoverActivityTest {
    /**
     * Created in setUp and stopped in tearDown, so no two tests share a server.
     */
    private StandInServer server;
    private EditCoverActivity editor;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        // launch must run first: openFirstBook taps a cover on the list that launch fills.
        editor = CoverBooks.openFirstBook(CoverBooks.launch(server));
        CoverBooks.analysed(editor);
        // Every test starts after the analysis notice's okay button is tapped.
        editor.findViewById(R.id.tvAnalysisCompleteOkay).performClick();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Queries the row again on each call, so an assertion sees what the editor has saved; the id
     * comes from the engine's open book.
     */
    private CollectionMediaDescriptorDatabase.IxriTra book() {
        return CollectionMediaDescriptorDatabase.PhotoBooks.query(editor, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId());
    }

    private CollectionMediaDescriptorDatabase.Page frontCover() {
        // Index 0 is the front cover; the back-cover test reads index 1.
        return IxriTraUiEngine.getInstance().getCoverPage(editor, 0);
    }

    /** The template pager's visible template items. */
    private RecyclerView templateList() {
        ViewPager pager = editor.findViewById(R.id.view_pager_covers);
        // Only the pager's first attached child is searched.
        return pager.getChildAt(0).findViewById(R.id.rvCoverTemplates);
    }

    private void tapTemplate(String name) {
        // Waits until the pager and its list have children, because items exist only after layout.
        TestMedia.idleUntil(() -> ((ViewPager) editor.findViewById(R.id.view_pager_covers)).getChildCount() > 0 && templateList().getChildCount() > 0);
        RecyclerView list = templateList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            CharSequence shown = ((TextView) item.findViewById(R.id.tvTemplateName)).getText();
            // Only laid-out items are searched and the shown name must match exactly; a name not
            // on screen ends the test with an AssertionError.
            if (shown.toString().equals(name)) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no template " + name);
    }

    @Test
    public void opensOnTheFrontCoverWithTheTemplatesOfTheShop() {
        assertTrue(editor.findViewById(R.id.frm_cover_edit_tab).isSelected());
        ViewGroup cover = editor.findViewById(R.id.ivIxriTra);
        assertTrue(cover.getChildCount() > 0);
        assertEquals(0, IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
        // Three is the adapter's count, so it also counts items that are not laid out.
        assertEquals(3, templateList().getAdapter().getItemCount());
    }

    @Test
    public void picksAnAppTemplateAndDownloadsAShopTemplate() {
        tapTemplate("full_photo");
        assertEquals("full_photo", book().getCoverTemplate());
        // An app template is saved at once and the book is marked SAVED.
        assertEquals(CollectionMediaDescriptorDatabase.UserEditStatus.SAVED, book().getUserEditStatus());

        tapTemplate("Linen");
        // The shop template is stored under its id, book_linen, while its shown name is Linen; the
        // test then waits for its download before the colour reaches the cover background.
        assertEquals("book_linen", book().getCoverTemplate());
        TestMedia.idleUntil(() -> !CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get("book_linen").isNeedToDownload());
        assertEquals(0xFFEFE6D8, ((ColorDrawable) editor.findViewById(R.id.ivIxriTra).getBackground()).getColor());
    }

    @Test
    public void backgroundTabPutsColourCovers() {
        editor.findViewById(R.id.frm_background_tab).performClick();
        assertEquals("color_white", book().getCoverTemplate());
        RecyclerView colours = editor.findViewById(R.id.rv_background);
        // Four colour items are expected; index 1 is the second, color_navy, after color_white.
        TestMedia.idleUntil(() -> colours.getChildCount() == 4);
        colours.getChildAt(1).performClick();
        assertEquals("color_navy", book().getCoverTemplate());

        editor.findViewById(R.id.frm_cover_edit_tab).performClick();
        // Going back to the templates tab replaces the colour cover with classic.
        assertEquals("classic", book().getCoverTemplate());
    }

    @Test
    public void aBookOnAColourCoverOpensOnTheTemplatesTabBeforeTheShopAnswers() {
        editor.findViewById(R.id.frm_background_tab).performClick();
        assertEquals("color_white", book().getCoverTemplate());
        // The same intent reopens the book that now holds color_white; both assertions run before
        // the looper is idled, so before any server answer is handled.
        EditCoverActivity reopened = Robolectric.buildActivity(EditCoverActivity.class, editor.getIntent()).setup().get();
        assertTrue(reopened.findViewById(R.id.frm_cover_edit_tab).isSelected());
        assertEquals("classic", book().getCoverTemplate());
        // Only after those checks is the pager's adapter awaited.
        TestMedia.idleUntil(() -> ((ViewPager) reopened.findViewById(R.id.view_pager_covers)).getAdapter() != null);
    }

    @Test
    public void flipsRotatesAndFiltersTheFrontPhoto() {
        editor.findViewById(R.id.frm_edit_tab).performClick();
        editor.findViewById(R.id.frm_flip).performClick();
        // The flip is stored as "true"; JsonEngine.PageX reads the part before any "|" and so
        // takes this value as a flip.
        assertEquals("true", frontCover().getFlip());
        editor.findViewById(R.id.frm_rotate).performClick();
        // One rotate tap from 0 stores 90 degrees as text, parsed here.
        assertEquals(90f, Float.parseFloat(frontCover().getRotate()), 0f);

        editor.findViewById(R.id.frm_filter_tab).performClick();
        editor.findViewById(R.id.card_sepia).performClick();
        assertEquals("sepia", frontCover().getFilter());
        assertTrue(editor.findViewById(R.id.card_sepia).isSelected());
        // Choosing a filter keeps the earlier flip.
        assertEquals("true", frontCover().getFlip());
    }

    @Test
    public void cropsTheFrontPhotoInThePhotoEditor() {
        editor.findViewById(R.id.frm_edit_tab).performClick();
        editor.findViewById(R.id.frm_crop).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(EditPhotoActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(EditCoverActivity.REQUEST_CODE_EDIT_FRONT_PHOTO, started.requestCode);
        assertEquals("front_cover", started.intent.getStringExtra("edit_photo_type"));

        EditPhotoActivity photo = Robolectric.buildActivity(EditPhotoActivity.class, started.intent).setup().get();
        // Done with no change finishes the photo editor and writes a crop to the front cover's
        // page.
        photo.findViewById(R.id.tvEditPhotoDone).performClick();
        assertTrue(photo.isFinishing());
        CollectionMediaDescriptorDatabase.Page.Rect crop = frontCover().getPreferRect();
        // a 4:3 photo cut to the square book's 0.8 x 0.62 photo slot keeps its full height
        assertEquals(0f, crop.getTop(), 0.01f);
        assertEquals(1f, crop.getBottom(), 0.01f);
        assertEquals(0.5f, (crop.getLeft() + crop.getRight()) / 2, 0.01f);
    }

    @Test
    public void typedTitleAndChosenFontAreKept() {
        ViewGroup cover = editor.findViewById(R.id.ivIxriTra);
        EditText title = null;
        // The backward walk overwrites title at each EditText, so it ends on the cover's first
        // EditText child.
        for (int i = cover.getChildCount() - 1; i >= 0; i--) {
            title = cover.getChildAt(i) instanceof EditText ? (EditText) cover.getChildAt(i) : title;
        }
        title.setText("Park days");
        ViewPager fonts = editor.findViewById(R.id.view_pager_font);
        editor.findViewById(R.id.frm_font_tab).performClick();
        TestMedia.idleUntil(() -> fonts.getChildCount() > 0 && ((RecyclerView) fonts.getChildAt(0).findViewById(R.id.rvFonts)).getChildCount() > 1);
        ((RecyclerView) fonts.getChildAt(0).findViewById(R.id.rvFonts)).getChildAt(1).performClick();
        assertEquals("Park days", book().getTitle());
        // The font is kept as Font JSON, so the chosen file's name appears inside the string.
        assertTrue(book().getFont().contains("DejaVuSerifDisplay"));
    }

    @Test
    public void galleryButtonChangesTheFrontPhoto() throws Exception {
        editor.findViewById(R.id.iv_gallery_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(10012, started.requestCode);
        String picked = new File(CoverBooks.photos, "park2.jpg").getAbsolutePath();
        // Checked first, so the equality after the result shows a change rather than an unchanged
        // file.
        assertNotEquals(picked, frontCover().getFilePath());
        // The result carries the picked paths as a String array under path.list.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("path.list", new String[]{picked}));
        assertEquals(picked, frontCover().getFilePath());
    }

    @Test
    public void nextOpensArrange() {
        editor.findViewById(R.id.tvNext).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(ArrangeActivity.class.getName(), started.intent.getComponent().getClassName());
        // An OK result, even with no data, finishes the editor.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theBackCoverTakesItsOwnPhoto() {
        HorizontalScrollView scroll = editor.findViewById(R.id.scrHorizontalIxriTra);
        scroll.scrollTo(0, 0);
        // With the strip scrolled to its start, a down and up at (10, 10) select the back cover,
        // as the disabled rotate button and index -1 then show.
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        TestMedia.idleUntil(() -> !editor.findViewById(R.id.frm_rotate).isEnabled());
        assertEquals(-1, IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());

        editor.findViewById(R.id.iv_gallery_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        // The back cover's gallery request uses 10011, the front's 10012.
        assertEquals(10011, started.requestCode);
        String picked = new File(CoverBooks.photos, "park1.jpg").getAbsolutePath();
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("path.list", new String[]{picked}));
        assertEquals(picked, IxriTraUiEngine.getInstance().getCoverPage(editor, 1).getFilePath());
        // The front page keeps its own photo.
        assertNotEquals(picked, frontCover().getFilePath());
    }

    @Test
    public void backSavesASnapshotOfAnEditedCoverForItsPrintProject() {
        editor.findViewById(R.id.frm_edit_tab).performClick();
        // The flip edits the cover before back is pressed.
        editor.findViewById(R.id.frm_flip).performClick();
        PrintProject project = new PrintProject();
        project.setProductId(1);
        project.setIxritraId(book().getIxriTraId());
        // The project ties product 1 to this book; its id, read after saving, names the snapshot's
        // folder.
        PrintProjectDatabaseHelper.saveProject(project, editor);

        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        File snapshot = new File(editor.getFilesDir(), "captured/" + project.getId() + "/" + editor.getPackageName() + "_Cover.jpg");
        // The file can appear after back returns, so the test waits for it.
        TestMedia.idleUntil(snapshot::exists);
    }

    @Test
    public void helpShowsThreeTipsUntilClosed() {
        editor.findViewById(R.id.ivActionbarHelp).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.frmTipsPager).getVisibility());
        assertEquals(3, ((ViewPager) editor.findViewById(R.id.tipsPager)).getAdapter().getCount());
        editor.findViewById(R.id.tvCloseTips).performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.frmTipsPager).getVisibility());
        // getBoolean defaults to true here, so false shows that closing wrote the setting.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(editor).getBoolean(EditCoverActivity.KEY_SHOW_GUIDE_EDIT_COVER, true));
    }

    @Test
    public void withoutThePhotoPermissionTheLaunchScreenComesBack() {
        shadowOf(editor.getApplication()).denyPermissions(Constants.PERMISSIONS);
        // Pause then resume makes the editor look at its permissions again, now denied.
        CoverBooks.editorController.pause().resume();
        assertEquals(LaunchActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aLowResolutionCoverPhotoWarnsOnTap() {
        ArrayList<View> signs = new ArrayList<>();
        // Warning signs are found by their content description, which is the warning string.
        editor.findViewById(R.id.ivIxriTra).findViewsWithText(signs, editor.getString(R.string.txt_low_resolution_warning), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // the 80 x 60 photos are far below the 21 cm book's print resolution
        assertEquals(1, signs.size());
        signs.get(0).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.tvLowResolutionWarning).getVisibility());
        // A second tap on the same sign hides the warning again.
        signs.get(0).performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.tvLowResolutionWarning).getVisibility());
    }

    @Test
    public void aRecreatedEditorReloadsItsBookFromTheSavedId() {
        String id = book().getIxriTraId();
        Bundle saved = new Bundle();
        // The state goes into a bundle and the engine's book is cleared, so only the bundle can
        // bring the book back.
        CoverBooks.editorController.saveInstanceState(saved);
        IxriTraUiEngine.getInstance().setIxriTra(null);
        // setup(saved) hands the bundle to onCreate.
        EditCoverActivity restored = Robolectric.buildActivity(EditCoverActivity.class, editor.getIntent()).setup(saved).get();
        assertEquals(id, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId());
        TestMedia.idleUntil(() -> ((ViewGroup) restored.findViewById(R.id.ivIxriTra)).getChildCount() > 0);
    }

    private static MotionEvent pinch(int action, long time, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 350;
        }
        // Every pointer has y 350 and ids run from 0; the trailing arguments are meta and button
        // state 0, x and y precision 1, then device, edge flags, source and flags 0.
        return MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aPinchZoomsTheCoverAndBackEndsTheZoom() {
        // The window's callback is the activity, so the pinch goes through the activity's own
        // touch handling.
        Window.Callback window = editor.getWindow().getCallback();
        window.dispatchTouchEvent(pinch(MotionEvent.ACTION_DOWN, 0, 150));
        // The second finger's index, 1, is packed into the action above
        // ACTION_POINTER_INDEX_SHIFT.
        window.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 150, 170));
        for (int i = 1; i <= 10; i++) {
            // Each step moves each finger 10 px outward: at i = 10 they sit at 50 and 270, a gap
            // of 220 against the first 20.
            window.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 10 + i * 20, 150 - i * 10, 170 + i * 10));
        }
        View spread = editor.findViewById(R.id.layout_preview_page_spread_row);
        assertTrue(spread.getScaleX() > 1f);
        assertFalse(editor.findViewById(R.id.frm_cover_edit_tab).isEnabled());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.frm_cover_edit).getVisibility());

        // Back during a zoom ends the zoom and keeps the editor open.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        assertEquals(1f, spread.getScaleX(), 0f);
        assertTrue(editor.findViewById(R.id.frm_cover_edit_tab).isEnabled());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.frm_cover_edit).getVisibility());
    }

    @Test
    public void offlineAShopTemplateIsNotFetchedAndTheOldCoverStays() {
        ConnectivityManager connectivity = (ConnectivityManager) editor.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network info leaves the editor with no connection.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        tapTemplate("Linen");
        // The book goes back to classic instead of keeping book_linen.
        TestMedia.idleUntil(() -> "classic".equals(book().getCoverTemplate()));
        // The shop template is still marked as needing its download.
        assertTrue(CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get("book_linen").isNeedToDownload());
    }
}
