/*
 * Checks the face detection engine on two images: a portrait read from a fixed file path and a 600
 * × 400 landscape drawn in code. The portrait is expected to hold one smiling frontal face, and
 * the landscape holds no face. isFaces takes a file path and gives a yes or no, including for a
 * file that does not exist. getScore takes a bitmap and returns the face count, the face boxes,
 * and smile, eyes-open and frontal scores. The detector is closed after each test.
 */
package com.dranoto.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDetectionEngineTest {
    /** A portrait with one smiling, frontal face at about (178, 67), 93 pixels wide. */
    static final String ASTRONAUT = "/usr/lib/python3/dist-packages/skimage/data/astronaut.png";

    /** A landscape without a face: sky, a sun and a field. */
    static Bitmap landscape() {
        // Only flat shapes are drawn, a sky colour, a circle and a rectangle, so nothing in the
        // image resembles a face.
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(120, 170, 230));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.YELLOW);
        canvas.drawCircle(450, 100, 50, paint);
        paint.setColor(Color.rgb(60, 140, 50));
        canvas.drawRect(0, 260, 600, 400, paint);
        return bitmap;
    }

    @After
    public void closeDetector() {
        // Releases the detector after each test, so no detector outlives the test that used it.
        FaceDetectionEngine.close();
    }

    @Test
    public void isFacesFindsTheFaceInAPortraitAndNoneInALandscape() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "landscape.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as a JPEG at quality 90, because isFaces takes a path rather than a bitmap.
            landscape().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        assertTrue(FaceDetectionEngine.isFaces(context, ASTRONAUT));
        assertFalse(FaceDetectionEngine.isFaces(context, file.getPath()));
        // A path to a file that was never written must give false rather than an error.
        assertFalse(FaceDetectionEngine.isFaces(context, new File(context.getCacheDir(), "none.jpg").getPath()));
    }

    @Test
    public void getScoreGivesTheFaceBoxAndItsScores() {
        Bitmap bitmap = BitmapFactory.decodeFile(ASTRONAUT);

        FaceDetectionItem item = FaceDetectionEngine.getScore(RuntimeEnvironment.getApplication(), bitmap);

        assertEquals(1, item.getFaceCount());
        RectF box = item.getFaceRectList().get(0);
        // Box edges are checked within 10 pixels of the described face position and width.
        assertEquals(178, box.left, 10);
        assertEquals(67, box.top, 10);
        assertEquals(93, box.width(), 10);
        // Scores are on a 0 to 100 scale, and the message carries the actual value when a check
        // fails.
        assertTrue("smile " + item.getSmileScore(), item.getSmileScore() > 50 && item.getSmileScore() <= 100);
        assertTrue("eyes " + item.getEyesOpenScore(), item.getEyesOpenScore() > 50 && item.getEyesOpenScore() <= 100);
        assertTrue("frontal " + item.getFrontalScore(), item.getFrontalScore() > 80 && item.getFrontalScore() <= 100);
    }

    @Test
    public void getScoreWithNoFaceGivesZeros() {
        FaceDetectionItem item = FaceDetectionEngine.getScore(RuntimeEnvironment.getApplication(), landscape());

        // With no face, the count and every score are exactly zero.
        assertEquals(0, item.getFaceCount());
        assertEquals(0f, item.getSmileScore(), 0f);
        assertEquals(0f, item.getFrontalScore(), 0f);
        assertEquals(0f, item.getEyesOpenScore(), 0f);
    }
}
