package com.dranoto.v3.collection;

import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import host.TestMedia;

/** Test photos: five days at home in London, four photos in Paris and four in Rome. */
class Trips {
    static File paris;
    static File rome;

    static void make(File dcim) throws Exception {
        for (int day = 1; day <= 5; day++) {
            TestMedia.photo(new File(dcim, "home" + day + ".jpg"), Color.GRAY, 40, 30, "2023:03:0" + day + " 09:00:00", 51.5074, -0.1278);
        }
        paris = trip(dcim, "paris", "2023:05:06", 48.8566, 2.3522);
        rome = trip(dcim, "rome", "2023:08:12", 41.9028, 12.4964);
        TestMedia.registerMediaStore(dcim.getParentFile());
        TestMedia.registerScannerService(RuntimeEnvironment.getApplication());
    }

    /** Four photos an hour apart; the second is the only landscape one, so it is the cover. */
    private static File trip(File dcim, String name, String day, double latitude, double longitude) throws Exception {
        for (int i = 0; i < 4; i++) {
            TestMedia.photo(new File(dcim, name + i + ".jpg"), Color.BLUE, i == 1 ? 40 : 30, i == 1 ? 30 : 40,
                    day + " 1" + i + ":00:00", latitude + i * 0.001, longitude);
        }
        return new File(dcim, name + "1.jpg");
    }
}
