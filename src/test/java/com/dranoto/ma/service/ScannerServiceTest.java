package com.dranoto.ma.service;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import java.io.FileOutputStream;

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
        File memo = memo(temp.newFile("note.jpg"));
        File photo = TestMedia.photo(temp.newFile("park.jpg"), Color.rgb(90, 160, 230), 400, 300, "2024:05:01 10:00:00", Double.NaN, 0);
        new BitmapFactoryScanner(app, memo.getAbsolutePath()).run();

        post(app, memo);
        post(app, photo);

        Media note = MediaDescriptorDatabase.Medias.query(app, memo.getAbsolutePath());
        assertEquals(1, (int) note.getMemoPicState());
        // The label scan keeps what an earlier scanner stored.
        assertEquals(600, (int) note.getWidth());
        assertEquals(0, (int) MediaDescriptorDatabase.Medias.query(app, photo.getAbsolutePath()).getMemoPicState());
    }

    // post blocks its caller until the service replies; the replies arrive on the main looper, run here.
    private static void post(Application app, File file) throws InterruptedException {
        Thread caller = new Thread(() -> ScannerService.post(app, file.getAbsolutePath()));
        long start = System.currentTimeMillis();
        caller.start();
        while (caller.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            caller.join(10);
        }
        assertFalse("post waited for a timeout", System.currentTimeMillis() - start > 4000);
    }

    // A sheet of paper with lines of dark writing.
    private static File memo(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(245, 245, 240));
        Paint ink = new Paint();
        ink.setColor(Color.rgb(20, 20, 30));
        for (int y = 60; y < 740; y += 40) {
            canvas.drawRect(50, y, 550 - (y % 120), y + 8, ink);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
