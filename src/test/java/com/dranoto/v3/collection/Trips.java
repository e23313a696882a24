package com.dranoto.v3.collection;

import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.TestMedia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test photos: five days at home in London, four photos in Paris and four in Rome; and ways to wait for the engines. */
public class Trips {
    static File paris;
    static File rome;

    static void make(File dcim) throws Exception {
        for (int day = 1; day <= 5; day++) {
            TestMedia.photo(new File(dcim, "home" + day + ".jpg"), Color.GRAY, 40, 30, "2023:03:0" + day + " 09:00:00", 51.5074, -0.1278);
        }
        paris = trip(dcim, "paris", "2023:05:06", 48.8566, 2.3522);
        rome = trip(dcim, "rome", "2023:08:12", 41.9028, 12.4964);
        TestMedia.registerMediaStore(dcim.getParentFile());
    }

    /** Four photos an hour apart; the second is the only landscape one, so it is the cover. */
    private static File trip(File dcim, String name, String day, double latitude, double longitude) throws Exception {
        for (int i = 0; i < 4; i++) {
            TestMedia.photo(new File(dcim, name + i + ".jpg"), Color.BLUE, i == 1 ? 40 : 30, i == 1 ? 30 : 40,
                    day + " 1" + i + ":00:00", latitude + i * 0.001, longitude);
        }
        return new File(dcim, name + "1.jpg");
    }

    /** Waits until the engine's title and cover steps, and the ones they queue, have run. */
    public static void drainTitles() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            CollectionEngine.getHandler().post(latch::countDown);
            assertTrue(latch.await(60, TimeUnit.SECONDS));
        }
    }

    /** Runs the main looper until the latch opens. */
    static void idleUntil(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 3000 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            latch.await(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(latch.getCount() == 0);
    }
}
