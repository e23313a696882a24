/*
 * Renders a red 1024 × 768 view, saves it through the capture helper, and checks that a half-size
 * JPEG appears under the captured folder. It then checks that deleting the book's capture folder
 * removes that folder. The save and the delete complete later, so each step polls for the file.
 */
package com.dranoto.asset.ixritra.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureUtilsTest {
    @Test
    public void savesTheViewAsAScaledJpegUnderCaptured() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        view.setBackgroundColor(Color.RED);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(1024, 768));
        activity.setContentView(root, new ViewGroup.LayoutParams(2000, 2000));
        // The content is measured and laid out by hand, so the child has its full 1024 × 768 size
        // before it is captured.
        root.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 2000, 2000);

        CaptureUtils.saveBitmapFromView(view, Bitmap.CompressFormat.JPEG, "book", "cover:1", 0);
        // The expected file name leaves out the colon in "cover:1" and starts with the package
        // name.
        File out = new File(activity.getFilesDir(), "captured/book/" + activity.getPackageName() + "_cover1.jpg");
        // Polls up to 100 times, 20 ms apart, running queued main-looper tasks each round so the
        // pending save can finish.
        for (int i = 0; i < 100 && !out.exists(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(out.exists());
        Bitmap saved = BitmapFactory.decodeFile(out.getPath());
        assertNotNull(saved);
        // Half of 1024 × 768 on each side.
        assertEquals(512, saved.getWidth());
        assertEquals(384, saved.getHeight());
        // The centre of the 512 × 384 image must still be strongly red.
        int pixel = saved.getPixel(256, 192);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);

        CaptureUtils.deleteCapturedImageFolder(activity, "book");
        for (int i = 0; i < 100 && out.exists(); i++) {
            Thread.sleep(20);
        }
        // The book's folder itself must be gone, not only the file.
        assertTrue(!out.getParentFile().exists());
    }
}
