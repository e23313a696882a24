/*
 * Checks ScannerService.post, which blocks its caller while a bound service scans one file for
 * labels and stores a memo state in MediaDescriptorDatabase. Each post runs on its own thread
 * while the test thread keeps idling the main looper to deliver the replies, and the helper fails
 * when a call took over four seconds, a sign that it ended by timeout rather than by reply.
 */
package com.dranoto.ma.service;

import android.app.Application;
import android.graphics.Color;
import android.os.Looper;

import com.dranoto.ma.service.task.BitmapFactoryScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import host.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerServiceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void postReturnsAfterTheLabelScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestMedia.registerScannerService(app);
        File memo = TestMedia.memo(temp.newFile("note.jpg"), null, Double.NaN, 0);
        File photo = TestMedia.photo(temp.newFile("park.jpg"), Color.rgb(90, 160, 230), 400, 300, "2024:05:01 10:00:00", Double.NaN, 0);
        // Scanning the memo with BitmapFactoryScanner first gives its record a width, which the
        // later label scan must not overwrite.
        new BitmapFactoryScanner(app, memo.getAbsolutePath()).run();

        post(app, memo);
        post(app, photo);

        Media note = MediaDescriptorDatabase.Medias.query(app, memo.getAbsolutePath());
        assertEquals(1, (int) note.getMemoPicState());
        // The label scan keeps what an earlier scanner stored.
        assertEquals(600, (int) note.getWidth());
        // The ordinary photo gets memo state 0 and the memo image 1.
        assertEquals(0, (int) MediaDescriptorDatabase.Medias.query(app, photo.getAbsolutePath()).getMemoPicState());
    }

    @Test
    public void postUnbindsWhenItReturns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestMedia.registerScannerService(app);
        post(app, TestMedia.memo(temp.newFile("note.jpg"), null, Double.NaN, 0));
        // Once post has returned, no service connection is still bound.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    // post blocks its caller until the service replies; the replies arrive on the main looper, run here.
    private static void post(Application app, File file) throws InterruptedException {
        Thread caller = new Thread(() -> ScannerService.post(app, file.getAbsolutePath()));
        long start = System.currentTimeMillis();
        caller.start();
        // Alternates idling the main looper with 10 ms joins until the post thread ends, so
        // replies posted to the main looper get delivered.
        while (caller.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            caller.join(10);
        }
        // Four seconds is the limit this test uses to tell a reply from a timeout.
        assertFalse("post waited for a timeout", System.currentTimeMillis() - start > 4000);
    }

}
