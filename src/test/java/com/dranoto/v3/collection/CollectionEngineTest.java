/*
 * Tests collection building at three levels: the public MvCollectionEngine with engine versions
 * 200 and 100, the launch screen that starts it, and the lower-level MediaCollectionsEngine, title
 * helper and LocationTextDB. Before each test Trips.make writes photos into the app's DCIM/Camera
 * folder, and PlaceGeocoder is installed as a Robolectric shadow. The run helper starts an engine,
 * waits for onComplete either by blocking or by idling the main looper, and unwraps the first
 * result into database Collection objects. TestMedia.drainCollectionEngine is called before stored
 * titles are read and at the end of each engine test.
 */
package com.dranoto.v3.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dranoto.as.ai.api.collection.MvCollectionEngine;
import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediacollections.MediaCollectionsEngine;
import com.dranoto.mediacollections.MediaCollectionsCallback;
import com.dranoto.mediacollections.data.MediaCluster;
import com.dranoto.mediacollections.data.MediaCollection;
import com.dranoto.mediacollections.data.MediaItem;
import com.dranoto.producer.location.LocationTextDB;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.screen.LaunchActivity;
import host.PlaceGeocoder;
import host.TestMedia;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceGeocoder.class)
public class CollectionEngineTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Trips.make(new File(app.getFilesDir(), "DCIM/Camera"));
    }

    /**
     * Only results.get(0) is returned, so a second onComplete would still raise completions
     * without changing the list; callers check the count themselves.
     */
    private List<CollectionMediaDescriptorDatabase.Collection> run(int version, boolean idleMainLooper, AtomicInteger completions) throws Exception {
        final List<List<MvCollection>> results = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        MvCollectionEngine engine = new com.dranoto.internal.as.ai.api.collection.CollectionEngine().setEngineVersion(version);
        engine.setContext(app);
        engine.setCallback(new MvCollectionEngine.Callback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgressUpdate(int progress) {
            }

            @Override
            public void onComplete(List<MvCollection> collectionList) {
                completions.incrementAndGet();
                results.add(collectionList);
                done.countDown();
            }
        });
        engine.start();
        // With idleMainLooper the test thread idles the main looper until the latch opens, for
        // callbacks that need that looper; otherwise it blocks for up to 60 seconds and fails on
        // timeout.
        if (idleMainLooper) {
            TestMedia.idleUntil(done);
        } else {
            assertTrue(done.await(60, TimeUnit.SECONDS));
        }
        List<CollectionMediaDescriptorDatabase.Collection> collections = new ArrayList<>();
        for (MvCollection collection : results.get(0)) {
            // Each MvCollection is cast to the internal Collection wrapper to reach its database
            // record, so any other implementation would throw ClassCastException here.
            collections.add(((com.dranoto.internal.as.ai.api.common.Collection) collection).getCollection());
        }
        return collections;
    }

    @Test
    public void twoTripsGiveTwoCollectionsAndOneCompletion() throws Exception {
        AtomicInteger completions = new AtomicInteger();
        List<CollectionMediaDescriptorDatabase.Collection> collections = run(200, false, completions);

        assertEquals(2, collections.size());
        // Rome comes before Paris in the result, each with four photos and its Trips photo as
        // cover.
        CollectionMediaDescriptorDatabase.Collection rome = collections.get(0);
        CollectionMediaDescriptorDatabase.Collection paris = collections.get(1);
        assertEquals(4, rome.getNumberOfPhotos());
        assertEquals(4, paris.getNumberOfPhotos());
        assertEquals(Trips.rome.getAbsolutePath(), rome.getCoverPhoto());
        assertEquals(Trips.paris.getAbsolutePath(), paris.getCoverPhoto());
        DateFormat medium = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // The subtitle is the date 2023-08-12 in the default locale's medium format.
        assertEquals(medium.format(new SimpleDateFormat("yyyy-MM-dd").parse("2023-08-12")), rome.getSubtitle());
        assertEquals("collection_type_location", rome.getEventType());

        TestMedia.drainCollectionEngine();
        List<String> titles = new ArrayList<>();
        for (CollectionMediaDescriptorDatabase.Collection collection : CollectionMediaDescriptorDatabase.Collections.queryAll(app)) {
            titles.add(collection.getTitle());
        }
        // After draining, the stored titles are the place names, Rome then Paris.
        assertEquals(Arrays.asList("Rome", "Paris"), titles);
        assertEquals(1, completions.get());
    }

    @Test
    public void eventEngineVersionCompletesOnceWhenTheCollectionsExist() throws Exception {
        AtomicInteger completions = new AtomicInteger();
        assertEquals(2, run(100, true, completions).size());
        // Five more seconds of main-looper time give a late second onComplete the chance to show
        // up in the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, completions.get());
        TestMedia.drainCollectionEngine();
    }

    @Test
    public void launchActivityKeepsTheCollectionsOnceAllowed() throws Exception {
        shadowOf(app).grantPermissions(Constants.PERMISSIONS);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Polls up to 3000 times at 20 ms, about 60 seconds, idling the main looper each round
        // until the activity holds collections.
        for (int i = 0; i < 3000 && activity.getCollections().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, activity.getCollections().size());
        TestMedia.drainCollectionEngine();
    }

    @Test
    public void defaultTitleAdapterLoadsByItsName() throws Exception {
        String name = new CollectionEngine.CollectionEngineParameters().getDefaultTitleAdapter();
        // The parameters name the adapter by class, so loading and instantiating it through the
        // app class loader must give a TitleAdapter whose title is "My Book".
        assertEquals("My Book", ((CollectionEngine.CollectionEngineParameters.TitleAdapter) app.getClassLoader().loadClass(name).newInstance()).getTitle(app));
    }

    @Test
    public void timeTitlesComeFromTheAppsTitleAdapter() {
        // Each call gives the first and last time of a cluster: the 24th to 25th of December gives
        // a Christmas title, Saturday 6 to Sunday 7 May a weekend, most of one month that month,
        // June to August summer, February to October the year, and a span across two years both
        // years.
        assertEquals("Christmas 2023", timeTitle("2023-12-24 10:00", "2023-12-25 18:00"));
        assertEquals("A weekend in May", timeTitle("2023-05-06 10:00", "2023-05-07 18:00"));
        assertEquals("May 2023", timeTitle("2023-05-02 10:00", "2023-05-24 18:00"));
        assertEquals("Summer 2023", timeTitle("2023-06-20 10:00", "2023-08-10 18:00"));
        assertEquals("Moments of 2023", timeTitle("2023-02-20 10:00", "2023-10-10 18:00"));
        assertEquals("2022 to 2023", timeTitle("2022-06-20 10:00", "2023-01-10 18:00"));
    }

    /**
     * Builds one basic collection with a single cluster holding one item at latitude 48.8, so only
     * the timestamps differ between calls; a parse failure becomes an AssertionError.
     */
    private String timeTitle(String... times) {
        ArrayList<Long> timestamps = new ArrayList<>();
        MediaCluster cluster = new MediaCluster();
        try {
            for (String time : times) {
                timestamps.add(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        MediaItem item = new MediaItem();
        item.setLatitude(48.8);
        cluster.add(item);
        MediaCollection collection = new MediaCollection("collection_type_basic");
        collection.getMediaClusterList().add(cluster);
        return CollectionEngine.getAlbumTitle(app, timestamps, collection);
    }

    @Test
    public void eventsSplitByGapsAtHomeAndAwayAndNeedThreePhotos() throws Exception {
        List<MediaItem> items = new ArrayList<>();
        long day = 24 * 60 * 60 * 1000L;
        long t = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2023-03-01 09:00").getTime();
        // Each round adds one home photo at 09:00, 10:00 or 11:00, one at 21:00, 22:00 or 23:00 on
        // the same day, and one away photo on day 5 at 20-hour steps.
        for (int i = 0; i < 3; i++) {
            items.add(item(t + i * 3600_000L, 51.5, -0.12));              // home, one morning
            items.add(item(t + 12 * 3600_000L + i * 3600_000L, 51.5, -0.12)); // home, 9 hours later
            items.add(item(t + 5 * day + i * 20 * 3600_000L, 48.85, 2.35)); // away, 20 hours apart
        }
        items.add(item(t + 9 * day, 51.5, -0.12));
        items.add(item(t + 9 * day + 60_000, 51.5, -0.12));               // two photos: no event
        MediaCollectionsEngine engine = new MediaCollectionsEngine();
        engine.setMediaItemList(items);
        engine.setAssumedHomeLocation(new double[]{51.5, -0.12});
        // The threshold distance around the assumed home location decides which photos count as
        // home and which as away.
        engine.setThresholdDistance(20);
        final List<String> found = new ArrayList<>();
        engine.findCollections("collection_type_basic", new MediaCollectionsCallback() {
            @Override
            public void onFoundNewCollection(MediaCollection mediaCollection) {
                found.add(mediaCollection.getCollectionType() + ":" + mediaCollection.getMediaCount());
            }

            @Override
            public void onComplete(List<MediaCollection> mediaCollectionList) {
                assertEquals(found.size(), mediaCollectionList.size());
            }
        });
        // The home morning and evening groups become two basic collections of 3, the away photos
        // one location collection of 3 despite their 20-hour gaps, and the two photos on day 9
        // none.
        assertEquals(Arrays.asList("collection_type_basic:3", "collection_type_basic:3", "collection_type_location:3"), found);
    }

    private static MediaItem item(long time, double latitude, double longitude) {
        MediaItem item = new MediaItem();
        item.setTimestamp(time);
        item.setLatitude(latitude);
        item.setLongitude(longitude);
        return item;
    }

    @Test
    public void locationTextDbGivesAPlaceTextPerPhoto() {
        // Only the Rome photo gets coordinates; /nowhere.jpg is stored without any.
        MediaDescriptorDatabase.Media placed = MediaDescriptorDatabase.Media.createFromFile(Trips.rome.getAbsolutePath());
        placed.setLatitude(41.9f);
        placed.setLongitude(12.5f);
        MediaDescriptorDatabase.Medias.insertOrUpdate(app, placed);
        MediaDescriptorDatabase.Medias.insertOrUpdate(app, MediaDescriptorDatabase.Media.createFromFile("/nowhere.jpg"));

        // This call has to run before the static lookups below, which read place text by path.
        new LocationTextDB(app).getLocationTextList();

        assertEquals("Rome, Italy", LocationTextDB.getTextListItemTextString(Trips.rome.getAbsolutePath()));
        // A photo without coordinates gets null rather than a place text.
        assertNull(LocationTextDB.getTextListItemTextString("/nowhere.jpg"));
    }
}
