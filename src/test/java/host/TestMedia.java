package host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Looper;
import android.provider.MediaStore;

import com.dranoto.ma.service.ScannerService;
import com.dranoto.os.ThreadFactory;
import com.dranoto.v3.collection.CollectionEngine;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Host set-up for tests and the start command: drawn photos, the MediaStore stand-in, the bound ScannerService. */
public class TestMedia {

    /** Writes a JPEG of the given size: a sky of the colour over a darker ground, with EXIF date (and place if lat/lon not NaN). */
    public static File photo(File file, int color, int width, int height, String exifDate, double latitude, double longitude) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(Color.red(color) / 3, Color.green(color) / 3 + 40, Color.blue(color) / 3));
        canvas.drawRect(0, height * 2 / 3f, width, height, paint);
        paint.setColor(Color.YELLOW);
        canvas.drawCircle(width / 4f, height / 4f, Math.min(width, height) / 10f, paint);
        return save(bitmap, file, exifDate, latitude, longitude);
    }

    /** Writes a JPEG of a memo, a sheet of paper with lines of dark writing, with EXIF date (and place if lat/lon not NaN). */
    public static File memo(File file, String exifDate, double latitude, double longitude) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(245, 245, 240));
        Paint ink = new Paint();
        ink.setColor(Color.rgb(20, 20, 30));
        for (int y = 60; y < 740; y += 40) {
            canvas.drawRect(50, y, 550 - (y % 120), y + 8, ink);
        }
        return save(bitmap, file, exifDate, latitude, longitude);
    }

    private static File save(Bitmap bitmap, File file, String exifDate, double latitude, double longitude) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        if (exifDate != null) {
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exifDate);
        }
        if (!Double.isNaN(latitude)) {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(latitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(longitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
        }
        exif.saveAttributes();
        return file;
    }

    private static String dms(double degrees) {
        degrees = Math.abs(degrees);
        int d = (int) degrees;
        int m = (int) ((degrees - d) * 60);
        long s = Math.round(((degrees - d) * 60 - m) * 60 * 1000);
        return d + "/1," + m + "/1," + s + "/1000";
    }

    /** Registers the MediaStore stand-in over the folder. */
    public static void registerMediaStore(File folder) {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider(folder));
    }

    /** Lets bindService reach a created ScannerService, as the host does on a device. */
    public static void registerScannerService(Application app) {
        Intent intent = new Intent(app, ScannerService.class);
        ScannerService service = Robolectric.buildService(ScannerService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScannerService.class), service.onBind(intent));
    }

    /** Runs the services the app started, as the host does on a device: each is created and given its intent. */
    public static void startServices(Application app) throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    /** Waits until the named ThreadFactory thread has run all it had queued, and what that queued in turn. */
    public static void drain(String threadName) throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            ThreadFactory.post(threadName, latch::countDown);
            if (!latch.await(60, TimeUnit.SECONDS)) {
                throw new AssertionError("thread " + threadName + " still busy");
            }
        }
    }

    /** Runs the main looper (and its clock) until the condition holds, while other threads go on. */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Runs the main looper until the latch opens. */
    public static void idleUntil(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 3000 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            latch.await(20, TimeUnit.MILLISECONDS);
        }
        if (latch.getCount() > 0) {
            throw new AssertionError("still waiting");
        }
    }

    /**
     * Runs the main looper until the collection engine's thread has run its queued title and cover steps, and what
     * they queued in turn. A cover step label-scans photos (ScannerService.post), whose replies come on the main looper.
     */
    public static void drainCollectionEngine() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            CollectionEngine.getHandler().post(latch::countDown);
            idleUntil(latch);
        }
    }
}
