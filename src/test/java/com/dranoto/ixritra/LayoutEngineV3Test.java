/*
 * Exercises LayoutEngineV3 both end to end and at the level of its rectangle math. The first test
 * builds a MediaCluster with one DirectorItem per photo, each Media filled by the bitmap and EXIF
 * scanners, runs process, and decodes the JPEG whose path each item then carries. The second asks
 * drawLayout only for rectangles, as fractions of a 16:9 spread, and checks for every PageType
 * that they stay inside the usable part of the page, keep each photo's shape and never overlap.
 */
package com.dranoto.ixritra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.director.item.DirectorItemTag;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ma.service.task.BitmapFactoryScanner;
import com.dranoto.ma.service.task.ExifScanner;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import host.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutEngineV3Test {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Wraps the file in a Media record and runs both scanners over it before the layout code reads
     * it.
     */
    private static Media media(File photo) {
        Media media = Media.createFromFile(photo.getPath());
        BitmapFactoryScanner.scan(media);
        ExifScanner.scan(media);
        return media;
    }

    /**
     * Writes a solid-colour photo of the given size under the temporary photos folder, with a null
     * date and NaN for both coordinates.
     */
    private File photo(String name, int color, int width, int height) throws Exception {
        return TestMedia.photo(new File(temp.getRoot(), "photos/" + name), color, width, height, null, Double.NaN, Double.NaN);
    }

    /** The README's example: one page per photo of a folder, as JPEGs whose paths the shots keep. */
    @Test
    public void rendersAFolderOfPhotosToPageJpegs() throws Exception {
        photo("1.jpg", Color.RED, 300, 400);
        photo("2.jpg", Color.BLUE, 400, 300);
        photo("3.jpg", Color.GREEN, 300, 400);
        File folder = new File(temp.getRoot(), "photos");
        File pages = temp.newFolder("pages");

        MediaCluster cluster = new MediaCluster();
        File[] photos = folder.listFiles();
        // listFiles promises no order, so sorting by path fixes 1.jpg, 2.jpg and 3.jpg as items 0,
        // 1 and 2, which the per-page colour checks depend on.
        Arrays.sort(photos);
        for (File photo : photos) {
            cluster.getDirectorItems().add(new DirectorItem(Collections.singletonList(media(photo))));
        }
        // The output pattern takes the page index through %d, so item i is written to
        // pages/page_i.jpg, as the loop below checks.
        new LayoutEngineV3(context, Collections.singletonList(cluster), new File(pages, "page_%d.jpg").getPath()).process();

        Bitmap[] drawn = new Bitmap[3];
        for (int i = 0; i < 3; i++) {
            String path = cluster.getDirectorItems().get(i).getLayoutPath();
            assertEquals(new File(pages, "page_" + i + ".jpg").getPath(), path);
            drawn[i] = BitmapFactory.decodeFile(path);
            // Every page comes out as a 640 by 360 spread, the same 16:9 shape the rectangle test
            // converts with.
            assertEquals(640, drawn[i].getWidth());
            assertEquals(360, drawn[i].getHeight());
        }
        // The first page fills only its right half, the last only its left half, on white.
        assertColor(Color.WHITE, drawn[0].getPixel(160, 180));
        assertColor(Color.RED, drawn[0].getPixel(480, 100));
        assertColor(Color.GREEN, drawn[2].getPixel(160, 100));
        assertColor(Color.WHITE, drawn[2].getPixel(480, 180));
        // A single landscape photo on a middle page takes the whole spread.
        assertColor(Color.BLUE, drawn[1].getPixel(20, 20));
        assertColor(Color.BLUE, drawn[1].getPixel(620, 100));
    }

    /** Similar photos share the spread in equal cells; others are laid out in rows, each photo in its own shape. */
    @Test
    public void pageRectsKeepPhotosApartAndInShape() throws Exception {
        Media wide = media(photo("wide.jpg", Color.RED, 400, 300));
        Media tall = media(photo("tall.jpg", Color.BLUE, 300, 400));

        // Tagged SIMILAR, a wide and a tall photo get cells of the same width on the same top
        // line, with the first cell entirely left of the second.
        RectF[] similar = LayoutEngineV3.drawLayout(new LayoutEngineV3.Params().setContext(context).setCalculateRectanglesOnly(true)
                .setDirectorItem(new DirectorItem(Arrays.asList(wide, tall), DirectorItemTag.SIMILAR))).getRectangles();
        assertEquals(similar[0].width(), similar[1].width(), 1e-6);
        assertEquals(similar[0].top, similar[1].top, 1e-6);
        assertTrue(similar[0].right < similar[1].left);

        for (LayoutEngineV3.PageType pageType : LayoutEngineV3.PageType.values()) {
            RectF[] rects = LayoutEngineV3.drawLayout(new LayoutEngineV3.Params().setContext(context).setCalculateRectanglesOnly(true)
                    .setPageType(pageType).setDirectorItem(new DirectorItem(Arrays.asList(tall, wide, wide, tall)))).getRectangles();
            // A FIRST page may use only the right half of the spread and a LAST page only the left
            // half, so the horizontal bounds are 0.5 to 1 and 0 to 0.5; every other page type gets
            // 0 to 1.
            float left = pageType == LayoutEngineV3.PageType.FIRST ? 0.5f : 0;
            float right = pageType == LayoutEngineV3.PageType.LAST ? 0.5f : 1;
            for (int i = 0; i < rects.length; i++) {
                RectF rect = rects[i];
                assertTrue(pageType + " " + rect, rect.left >= left && rect.right <= right && rect.top >= 0 && rect.bottom <= 1);
                // Width over height on the 16:9 spread is the photo's own shape.
                float shape = i == 0 || i == 3 ? 0.75f : 4 / 3f;
                // Rect sizes are fractions of the spread, so multiplying by 16 and 9 gives pixel
                // proportions again: a cell 0.27 wide and 0.64 high gives 4.32 / 5.76 = 0.75, the
                // shape of the 300 by 400 photos at positions 0 and 3.
                assertEquals(shape, rect.width() * 16 / (rect.height() * 9), 1e-3);
                // Each rect is tested against every earlier one, so each pair is checked once.
                for (int j = 0; j < i; j++) {
                    assertTrue(pageType + " overlap", !RectF.intersects(rect, rects[j]));
                }
            }
        }
    }

    /**
     * Compares colours channel by channel with a margin below 40, which absorbs JPEG compression
     * noise; the failure message shows the actual pixel in hex.
     */
    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }
}
