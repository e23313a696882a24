package com.dranoto.v3.collection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dranoto.location.LocationSDK;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ai.dalridex.ixritra.standin.StandInServer;
import host.TestMedia;

/** The location server names the collections when the location API is on (the device geocoder knows nothing here). */
@RunWith(RobolectricTestRunner.class)
public class LocationApiTitleTest {
    @Test
    public void collectionsAreNamedByTheLocationServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Trips.make(new File(app.getFilesDir(), "DCIM/Camera"));
        StandInServer server = new StandInServer();
        // commit() writes the preference synchronously, so the URL is in place before the engine
        // is started below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(LocationSDK.PREF_BASE_URL, server.url()).commit();
        CollectionEngine.setEnableDranotoLocationApi(true);
        try {
            final CountDownLatch done = new CountDownLatch(1);
            new CollectionEngine().perform(app, new CollectionEngine.Callback() {
                @Override
                public void onProgress(int progress) {
                    // Only a progress report of exactly 101 opens the latch; every other value
                    // passes through without effect.
                    if (progress == 101) {
                        done.countDown();
                    }
                }
            });
            TestMedia.idleUntil(done);
            // Runs the title and cover steps the engine queued on its handler, with their
            // main-looper replies, before any title is read.
            TestMedia.drainCollectionEngine();
            List<String> titles = new ArrayList<>();
            // Polls for at most 500 rounds of a 10 ms sleep plus a main-looper idle, and stops
            // early on a match. List.equals compares by position, so the titles must come back as
            // Rome then Paris in that order.
            for (int i = 0; i < 500 && !titles.equals(Arrays.asList("Rome", "Paris")); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                // The list is rebuilt from the database on each round, so it never keeps titles
                // from an earlier read.
                titles.clear();
                for (CollectionMediaDescriptorDatabase.Collection collection : CollectionMediaDescriptorDatabase.Collections.queryAll(app)) {
                    titles.add(collection.getTitle());
                }
            }
            // If the rounds run out, the failure shows the titles from the last read.
            assertEquals(Arrays.asList("Rome", "Paris"), titles);
            // Lets steps the engine queued while titles were written run before the finally block
            // turns the API off and stops the server.
            TestMedia.drainCollectionEngine();
        } finally {
            // The flag is static, so it is reset here or later tests would also run with the
            // location API on.
            CollectionEngine.setEnableDranotoLocationApi(false);
            server.stop();
        }
    }
}
