/*
 * Checks, under Robolectric with native graphics, that FaceEmotion reports one face in a scaled
 * astronaut photo, with its region in the pixels of the bitmap it was given and with smile and
 * eyes-open probabilities, and that a later detect which finds no face clears all of these. The
 * same instance serves both detect calls, so the second half tests that no state is left over from
 * the first, and close comes only after both.
 */
package com.dranoto.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceEmotionTest {
    @Test
    public void detectGivesTheProbabilitiesAndTheFaceRegionInSourcePixelsThenResets() {
        Context context = RuntimeEnvironment.getApplication();
        // Twice the size of the photo, so the face sits at about (356, 134), 186 pixels wide.
        Bitmap source = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(FaceDetectionEngineTest.ASTRONAUT), 1024, 1024, true);
        FaceEmotion emotion = new FaceEmotion(context);

        emotion.detect(source);

        assertEquals(1, emotion.getFacesCount());
        org.opencv.core.Rect region = emotion.getSalientFaceRegionList().get(0);
        // Each coordinate may be off by up to 20 pixels, so an x from 336 to 376 passes; the ints
        // are compared as doubles with that delta.
        assertEquals(356, region.x, 20);
        assertEquals(134, region.y, 20);
        assertEquals(186, region.width, 20);
        assertTrue("smile " + emotion.getSmileProbability(), emotion.getSmileProbability() > 0.5f && emotion.getSmileProbability() <= 1f);
        assertTrue("eyes " + emotion.getEyesOpenProbability(), emotion.getEyesOpenProbability() > 0.5f && emotion.getEyesOpenProbability() <= 1f);

        // The landscape gives no face, so this call must wipe the astronaut's count, probabilities
        // and region instead of keeping them.
        emotion.detect(FaceDetectionEngineTest.landscape());

        assertEquals(0, emotion.getFacesCount());
        assertEquals(0f, emotion.getSmileProbability(), 0f);
        assertEquals(0f, emotion.getEyesOpenProbability(), 0f);
        assertNull(emotion.getSalientFaceRegionList());
        emotion.close();
    }

    @Test
    public void noFaceRegionBeforeADetect() {
        // Before any detect the region list is null, not an empty list.
        assertNull(new FaceEmotion(RuntimeEnvironment.getApplication()).getSalientFaceRegionList());
    }
}
