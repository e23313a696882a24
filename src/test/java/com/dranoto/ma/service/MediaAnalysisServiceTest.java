/*
 * Drives MediaAnalysisService and its scanner tasks under Robolectric and checks what ends up in
 * MediaDescriptorDatabase. Before each test a temporary folder is registered with the media store
 * through TestMedia, and files are written into it; audio and video properties come from
 * ShadowMediaMetadataRetriever entries keyed by absolute path. Work is started through the launch
 * screen, through a built service given an intent, or by running a scanner directly. When it runs
 * on a named thread, TestMedia.drain waits on that thread before the database is queried.
 */
package com.dranoto.ma.service;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import android.app.Service;
import android.os.Process;

import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.ma.service.task.BitmapFactoryScanner;
import com.dranoto.ma.service.task.MediaMetadataRetrieverAudioScanner;
import com.dranoto.ma.service.task.MediaMetadataRetrieverScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.videostory.utils.VideoStoryUtils;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.TimeZone;

import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.screen.LaunchActivity;
import host.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaAnalysisServiceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File folder;

    @Before
    public void setUp() {
        folder = temp.getRoot();
        TestMedia.registerMediaStore(folder);
    }

    private static void start(Intent intent) {
        // create then startCommand(0, 1) delivers the intent through onStartCommand with flags 0
        // and start id 1, the way a started service receives it.
        Robolectric.buildService(MediaAnalysisService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Looks the record up by absolute path; the tests expect null for a file that was never
     * scanned.
     */
    private static Media query(File file) {
        return MediaDescriptorDatabase.Medias.query(RuntimeEnvironment.getApplication(), file.getAbsolutePath());
    }

    @Test
    public void populateFillsTheDatabaseFromTheMediaStore() throws Exception {
        // The two beach photos differ by 2 in each channel and by 30 seconds, while forest has
        // another colour, portrait shape and an earlier date, which the similarity checks at the
        // end rely on.
        File beach = TestMedia.photo(new File(folder, "Camera/beach.jpg"), Color.rgb(90, 160, 230), 400, 300, "2024:05:01 10:00:00", 1.29, 103.85);
        File beachAgain = TestMedia.photo(new File(folder, "Camera/beach2.jpg"), Color.rgb(92, 158, 228), 400, 300, "2024:05:01 10:00:30", 1.29, 103.85);
        File forest = TestMedia.photo(new File(folder, "Trips/forest.jpg"), Color.rgb(200, 40, 60), 300, 400, "2023:01:02 08:00:00", Double.NaN, 0);
        // The video and the song are 1024 zero bytes each, so every property read back about them
        // comes from the shadow metadata added next.
        File video = write(new File(folder, "Camera/VID_20240501_101500.mp4"));
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        File song = write(new File(folder, "Music/song.mp3"));
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        // The song gets a capture frame rate of "0" here, while
        // audioWithoutCaptureFrameRateIsSaved leaves that key out.
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE, "0");

        // The start screen starts the populate once the permissions are granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // Robolectric records startService calls instead of running them, so the populate does not
        // start before this step.
        TestMedia.startServices(RuntimeEnvironment.getApplication());
        // Waits for the populate thread to finish before any query.
        TestMedia.drain("thread.name.populate");

        Media photo = query(beach);
        assertEquals(MediaDescriptorDatabase.MediaType.IMAGE, photo.getMediaType());
        assertEquals(400, (int) photo.getWidth());
        assertEquals(300, (int) photo.getHeight());
        assertEquals("image/jpeg", photo.getMimeType());
        // EXIF times carry no zone, so the expected value is the same wall-clock time read in the
        // default time zone.
        assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2024:05:01 10:00:00").getTime(), (long) photo.getDateTime());
        assertEquals(1.29f, photo.getLatitude(), 0.001f);
        assertEquals(103.85f, photo.getLongitude(), 0.001f);
        // forest was written 300 wide and 400 high.
        assertTrue(query(forest).isPortrait());
        Media clip = query(video);
        assertEquals(MediaDescriptorDatabase.MediaType.VIDEO, clip.getMediaType());
        assertEquals(1920, (int) clip.getWidth());
        assertEquals(5000L, (long) clip.getDuration());
        // A camera file name's date comes before the container's and the file's.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse("20240501101500").getTime(), (long) clip.getDateTime());
        Media audio = query(song);
        assertEquals(MediaDescriptorDatabase.MediaType.AUDIO, audio.getMediaType());
        assertEquals(180000L, (long) audio.getDuration());

        // Similarity runs over the images in date order: forest, beach, beach2.
        double close = photo.getSimilarityScore().get(beachAgain.getAbsolutePath());
        double far = photo.getSimilarityScore().get(forest.getAbsolutePath());
        // The pair score is stored on both records and must be the same from either side.
        assertEquals(close, query(beachAgain).getSimilarityScore().get(beach.getAbsolutePath()), 1e-9);
        // Two near-identical blues must score above 0.8 and the red portrait below 0.5.
        assertTrue(close + " > 0.8", close > 0.8);
        assertTrue(far + " < 0.5", far < 0.5);
    }

    @Test
    public void mediaScanScansTheOneFileAgainWhenItChanged() throws Exception {
        File photo = TestMedia.photo(new File(folder, "a.jpg"), Color.GREEN, 200, 100, "2024:01:01 00:00:00", Double.NaN, 0);
        // b.jpg exists in the folder but no intent names it.
        File other = TestMedia.photo(new File(folder, "b.jpg"), Color.GREEN, 200, 100, null, Double.NaN, 0);
        // The intent names one path and its media type, so only that file gets a record, as the
        // null for b.jpg shows.
        Intent scan = new Intent().setAction("action.media.scan")
                .putExtra("key.media.scan.data", photo.getAbsolutePath()).putExtra("key.media.scan.type", "IMAGE");
        start(scan);
        TestMedia.drain("thread.name.scan.media");
        assertEquals(200, (int) query(photo).getWidth());
        assertNotNull(query(photo).getDateTime());
        assertNull(query(other));

        // Rewrites the same path as 120 by 160 and without an EXIF date.
        TestMedia.photo(photo, Color.GREEN, 120, 160, null, Double.NaN, 0);
        // Moving the modification time a minute ahead makes the file count as changed even if the
        // rewrite landed within the same clock tick; the second scan must then store the new
        // width.
        photo.setLastModified(System.currentTimeMillis() + 60_000);
        start(scan);
        TestMedia.drain("thread.name.scan.media");
        assertEquals(120, (int) query(photo).getWidth());
        // The stored EXIF date outlives a rescan whose file has none.
        assertNotNull(query(photo).getDateTime());
    }

    @Test
    public void restartCountsTheFileItDiedOnAsScanned() throws Exception {
        File photo = TestMedia.photo(new File(folder, "a.jpg"), Color.GREEN, 200, 100, "2024:01:01 00:00:00", Double.NaN, 0);
        // The status row says BitmapFactoryScanner was in progress on this file, as it would be
        // left by a process that died mid-scan.
        MediaAnalyzer.Status status = new MediaAnalyzer.Status(photo.getAbsolutePath());
        status.setAnalyzerName(BitmapFactoryScanner.ANALYZER_NAME);
        status.setAnalyzerVersion("1.0.0");
        status.setAnalyzerExtra("widthheight");
        status.setState(MediaAnalyzer.STATE_ON_PROGRESS);
        MediaAnalyzer.Statuses.insertOrUpdate(RuntimeEnvironment.getApplication(), status);

        MediaAnalysisService service = Robolectric.buildService(MediaAnalysisService.class).create().get();
        // A restarted sticky service gets a null intent; the service must still answer
        // START_STICKY and run the populate.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        TestMedia.drain("thread.name.populate");

        MediaAnalyzer.Statuses.query(RuntimeEnvironment.getApplication(), status);
        // The interrupted run is marked completed rather than retried, so the width stays null
        // while the EXIF date is still stored by the other scanners.
        assertEquals(MediaAnalyzer.STATE_COMPLETED, status.getState());
        Media media = query(photo);
        assertNull(media.getWidth());
        assertNotNull(media.getDateTime());
    }

    @Test
    public void killSwitchEndsTheProcessInsteadOfScanning() throws Exception {
        TestMedia.photo(new File(folder, "a.jpg"), Color.GREEN, 200, 100, null, Double.NaN, 0);
        // commit writes the kill flag synchronously, so the service sees it as soon as it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(VideoStoryUtils.PREFERENCES, 0).edit()
                .putBoolean(VideoStoryUtils.KEY_KILL_ALL_SERVICES, true).commit();
        MediaAnalysisService service = Robolectric.buildService(MediaAnalysisService.class).create().get();
        // With the flag set the service answers START_NOT_STICKY, kills its own process and leaves
        // a.jpg unscanned.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent().setAction("action.populate"), 0, 1));
        TestMedia.drain("thread.name.populate");
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(query(new File(folder, "a.jpg")));
    }

    @Test
    public void audioWithoutCaptureFrameRateIsSaved() throws Exception {
        File song = write(new File(folder, "Music/song.mp3"));
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        // Same song metadata as in the populate test without the capture frame rate, scanned
        // directly on the test thread.
        new MediaMetadataRetrieverAudioScanner(RuntimeEnvironment.getApplication(), song.getAbsolutePath()).run();
        assertEquals(180000L, (long) query(song).getDuration());
    }

    @Test
    public void videoContainerDateIsReadAsUtc() throws Exception {
        // The default zone is process-wide, so it is saved here and restored in finally to keep
        // other tests unaffected.
        TimeZone zone = TimeZone.getDefault();
        // Singapore is eight hours ahead of UTC, so reading the Z-suffixed time as local would be
        // off by 8 hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        try {
            File video = write(new File(folder, "clip.mp4"));
            ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DATE, "20240501T101500.000Z");
            new MediaMetadataRetrieverScanner(RuntimeEnvironment.getApplication(), video.getAbsolutePath()).run();
            // The expected value is 10:15 UTC in epoch milliseconds, whatever the default zone.
            assertEquals(Instant.parse("2024-05-01T10:15:00Z").toEpochMilli(), (long) query(video).getDateTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Creates the parent folders and writes 1024 zero bytes; a file's type and properties come
     * from the shadow metadata, not from these bytes.
     */
    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        return file;
    }
}
