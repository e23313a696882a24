/*
 * Builds a two-photo page on a 400 × 200 layout through the page controller builder and checks
 * tap-to-swap mode. Tapping one photo and then the other exchanges their images on screen and
 * their file paths in the database. Tapping a selected photo again releases it without moving
 * anything.
 */
package com.dranoto.asset.ixritra.ui.screen;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.TestMedia;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageControllerBuilderTest {

    /**
     * Reads the pixel at the horizontal middle of the shown bitmap, five rows down.
     */
    private static int centre(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, 5);
    }

    @Test
    public void tappingTwoPhotosSwapsAndSavesThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConstraintLayout surface = new ConstraintLayout(context);
        surface.setLayoutParams(new ConstraintLayout.LayoutParams(400, 200));
        List<Page> pages = new ArrayList<>();
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            Page page = new Page();
            page.setIxriTraId("book");
            page.setPageIndex(0L);
            page.setPageType(CollectionMediaDescriptorDatabase.PageType.BOOK);
            // Red for the first page and blue for the second, each 100 × 100, written under the
            // files folder as 0.jpg and 1.jpg.
            page.setFilePath(TestMedia.photo(new File(context.getFilesDir(), i + ".jpg"), colors[i], 100, 100, null, Double.NaN, Double.NaN).getPath());
            // Page 0 takes the left half (0 to 0.5) and page 1 the right half (0.5 to 1).
            page.setLayoutRect(new Page.Rect().setLeft(i / 2f).setTop(0).setRight(i / 2f + 0.5f).setBottom(1));
            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page);
            pages.add(page);
        }
        PageControllerBuilder builder = new PageControllerBuilder(null, 2, 0, new PageViewBuilder(surface));
        builder.setEnableClickImageAction(true);
        builder.setTapTapSwapMode(true);
        builder.addImages(pages, false);
        ImageView left = (ImageView) surface.getChildAt(0);
        ImageView right = (ImageView) surface.getChildAt(1);
        // Half of the 400-pixel surface width, matching the 0 to 0.5 layout rect.
        assertEquals(200, left.getLayoutParams().width);

        left.performClick();
        right.performClick();

        // Colours are compared as numbers within a delta of 0x202020.
        assertEquals(Color.BLUE, centre(left), 0x202020);
        assertEquals(Color.RED, centre(right), 0x202020);
        List<Page> saved = CollectionMediaDescriptorDatabase.Pages.queryAll(context, "book", new int[]{0});
        // The swap is stored: the first stored page now points at 1.jpg and the second at 0.jpg.
        assertEquals(new File(context.getFilesDir(), "1.jpg").getPath(), saved.get(0).getFilePath());
        assertEquals(new File(context.getFilesDir(), "0.jpg").getPath(), saved.get(1).getFilePath());

        // a third tap selects, a tap on the same photo lets it go: nothing moves
        left.performClick();
        left.performClick();
        assertEquals(Color.BLUE, centre(left), 0x202020);
        // Alpha is back at 1 once the photo is released.
        assertEquals(1f, left.getAlpha(), 0);
    }
}
