/*
 * Checks the media picker's two MediaStore sync classes and its picker screen against files
 * written under external storage, which are served by a MediaStoreProvider registered for the
 * MediaStore authority. Before each test there are four files: a camera JPEG whose EXIF says
 * rotated 90 degrees, a dated square JPEG under aiBooks, an undated PNG with a set modification
 * time, and an empty GIF. Sync results are read back through row(), which queries the "media"
 * table of MediaPicker's data source by absolute path. The picker test starts MediaPickerActivity
 * from the intent that startPickerBySingle asks for, taps cells, and checks the paths returned on
 * Done.
 */
package ai.dalridex.ixritra.screen.mediapickerV3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ai.dalridex.ixritra.R;
import host.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickerTest {
    /**
     * Set again before every test by photos(); each file field is the absolute location that the
     * sync rows are keyed by.
     */
    Context context;
    File camera;
    File wide;
    File book;
    File gif;

    /** A camera photo turned 90 degrees, an undated wide picture, a page of the app's books and a GIF. */
    @Before
    public void photos() throws IOException {
        context = RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        camera = photo(new File(root, "DCIM/Camera/IMG_1.jpg"), 40, 30, "2019:07:14 12:00:00", ExifInterface.ORIENTATION_ROTATE_90);
        book = photo(new File(root, "aiBooks/page.jpg"), 30, 30, "2018:01:02 12:00:00", ExifInterface.ORIENTATION_NORMAL);
        wide = photo(new File(root, "Pictures/wide.png"), 60, 20, null, 0);
        Calendar added = Calendar.getInstance();
        added.set(2020, Calendar.FEBRUARY, 3, 12, 0, 0);
        // The PNG has no EXIF date, so the sync is expected to use this modification time;
        // assertTrue stops the test early if the file system refuses it.
        assertTrue(wide.setLastModified(added.getTimeInMillis()));
        gif = new File(root, "Download/anim.gif");
        gif.getParentFile().mkdirs();
        // A zero-byte GIF: the newer sync must leave it out, while the older sync lists it.
        new FileOutputStream(gif).close();
        // Routes the MediaStore queries made by the code under test to the files under root.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider(root));
    }

    /**
     * Writes a solid bitmap as PNG or JPEG, chosen by file extension, at quality 90. Only when a
     * date is given does it write the EXIF date taken and orientation, so with a null date the
     * orientation argument is ignored.
     */
    static File photo(File file, int width, int height, String dateTaken, int orientation) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (dateTaken != null) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTaken);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /** year, month, day, orientation, is_landscape, width, height, bucket of the path's row; null when none. */
    String[] row(File file) {
        // Columns come back in projection order, so callers compare arrays by position; getString
        // gives numbers as text and SQL NULL as null.
        try (Cursor cursor = MediaPicker.INSTANCE.getDataSource(context).getReadableDatabase().query("media",
                new String[]{"year", "month", "day", "orientation", "is_landscape", "width", "height", "bucket"},
                "data = ?", new String[]{file.getAbsolutePath()}, null, null, null)) {
            // No row for the path gives null, which is how the tests check that a file was left
            // out.
            if (!cursor.moveToFirst()) {
                return null;
            }
            String[] values = new String[cursor.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = cursor.getString(i);
            }
            return values;
        }
    }

    @Test
    public void syncFillsTheDataSourceCountsFoldersAndCallsBack() {
        List<String> calls = new ArrayList<>();
        // The listener is static, so the finally block clears it to keep it out of other tests.
        SyncMediaStore.setCallbackListener(new SyncMediaStore.CallbackListener() {
            @Override
            public void onProgressUpdate(String strFolder, int iIndex) {
                calls.add("progress " + strFolder + " " + iIndex);
            }

            @Override
            public void onCompleted() {
                calls.add("completed " + SyncMediaStore.isCompleted());
            }

            @Override
            public void onFolderAdded(String strFolder, int iIndex) {
                calls.add("added " + strFolder + " " + iIndex);
            }
        });
        try {
            new SyncMediaStore(context).run();
        } finally {
            SyncMediaStore.setCallbackListener(null);
        }

        // Camera photo: the EXIF date is split into year, zero-padded month and day, and the
        // orientation is 90. Although it is stored 40 by 30, it counts as not landscape once
        // turned to 30 by 40; width and height are the stored ones, and the bucket is the parent
        // folder name.
        assertArrayEquals(new String[]{"2019", "07", "14", "90", "0", "40", "30", "Camera"}, row(camera));
        // No EXIF here, so the date comes from the modification time set in photos(); 60 by 20
        // counts as landscape.
        assertArrayEquals(new String[]{"2020", "02", "03", "0", "1", "60", "20", "Pictures"}, row(wide));
        // The square 30 by 30 page also counts as landscape (1), so equal sides count as
        // landscape.
        assertArrayEquals(new String[]{"2018", "01", "02", "0", "1", "30", "30", "aiBooks"}, row(book));
        assertNull(row(gif));
        // The aiBooks file gets a progress call with index -1 and no added call, so it is counted
        // in getFolderCountMap but kept out of getFolderList; Pictures becomes folder 1.
        assertEquals(Arrays.asList("added Camera 0", "progress Camera 0", "progress aiBooks -1",
                "added Pictures 1", "progress Pictures 1", "completed true"), calls);
        assertEquals(Arrays.asList("Camera", "Pictures"), SyncMediaStore.getFolderList());
        Map<String, Integer> counts = new HashMap<>();
        counts.put("Camera", 1);
        counts.put("aiBooks", 1);
        counts.put("Pictures", 1);
        assertEquals(counts, SyncMediaStore.getFolderCountMap());
        assertEquals("Camera", SyncMediaStore.getFolderListInCamera());

        // A photo deleted since: the next run drops its row and its folder.
        assertTrue(wide.delete());
        new SyncMediaStore(context).run();
        assertNull(row(wide));
        assertEquals(Arrays.asList("Camera"), SyncMediaStore.getFolderList());
        assertFalse(SyncMediaStore.getFolderCountMap().containsKey("Pictures"));
    }

    @Test
    public void syncV2FillsTheDataSourceAndFolders() {
        // The older sync fills date and orientation, writes 0 for is_landscape and leaves width,
        // height and bucket null. It keeps the GIF and its Download folder but leaves out aiBooks.
        new ai.dalridex.ixritra.screen.mediapickerV2.SyncMediaStore(context).run();

        assertArrayEquals(new String[]{"2019", "07", "14", "90", "0", null, null, null}, row(camera));
        assertTrue(row(gif) != null);
        List<String> folders = ai.dalridex.ixritra.screen.mediapickerV2.SyncMediaStore.getFolderList();
        assertTrue(folders.containsAll(Arrays.asList("Camera", "Download", "Pictures")));
        assertFalse(folders.contains("aiBooks"));
        assertEquals("Camera", ai.dalridex.ixritra.screen.mediapickerV2.SyncMediaStore.getFolderListInCamera());
    }

    @Test
    public void syncV2ClosesTheCursorOfAnEmptyStore() {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        // A provider that returns an empty cursor with only the DATA column; the test passes only
        // if the older sync closes the cursor even when there are no rows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider(context.getCacheDir()) {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return cursor;
            }
        });
        new ai.dalridex.ixritra.screen.mediapickerV2.SyncMediaStore(context).run();
        assertTrue(cursor.isClosed());
    }

    @Test
    public void pickerReturnsThePathsPicked() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The wide picture's path is passed as already picked, and the 2 is the limit that appears
        // as "1 / 2 selected".
        MediaPicker.startPickerBySingle(host, 10012, 1, 2, wide.getAbsolutePath());
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(10012, started.requestCode);

        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, started.intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.rv_media);
        // Polls up to 250 times at 20 ms (about 5 s), idling the main looper each round, because
        // the grid fills asynchronously; it stops as soon as three cells exist.
        for (int i = 0; i < 250 && grid.getChildCount() < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Newest first: the picture (by the date it was added), the camera photo, the book page; no GIF.
        assertEquals(3, grid.getChildCount());
        TextView count = picker.findViewById(R.id.txt_picker_count);
        assertEquals("1 / 2 selected", count.getText().toString());

        tap(grid, 0); // the picture given, picked already: unpicked
        assertFalse(picker.findViewById(R.id.btn_picker_done).isEnabled());
        tap(grid, 1);
        tap(grid, 2);
        tap(grid, 0); // a third one past the most
        // The tap past the limit was ignored, so the count is still two.
        assertEquals("2 / 2 selected", count.getText().toString());
        picker.findViewById(R.id.btn_picker_done).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The paths follow the order the cells were tapped, which here is also grid order; the
        // preselected picture is gone because it was unpicked.
        assertArrayEquals(new String[]{camera.getAbsolutePath(), book.getAbsolutePath()}, MediaPicker.getPathList(result));
    }

    /**
     * Looks up the cell by adapter position, then idles the main looper so the click's updates are
     * applied before the next assertion.
     */
    private static void tap(RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
