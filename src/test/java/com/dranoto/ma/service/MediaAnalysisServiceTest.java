package com.dranoto.ma.service;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import com.dranoto.mddb.MediaDescriptorDatabase;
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

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

import host.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        Robolectric.buildService(MediaAnalysisService.class, intent).create().startCommand(0, 1);
    }

    private static Media query(File file) {
        return MediaDescriptorDatabase.Medias.query(RuntimeEnvironment.getApplication(), file.getAbsolutePath());
    }

    @Test
    public void populateFillsTheDatabaseFromTheMediaStore() throws Exception {
        File beach = TestMedia.photo(new File(folder, "Camera/beach.jpg"), Color.rgb(90, 160, 230), 400, 300, "2024:05:01 10:00:00", 1.29, 103.85);
        File beachAgain = TestMedia.photo(new File(folder, "Camera/beach2.jpg"), Color.rgb(92, 158, 228), 400, 300, "2024:05:01 10:00:30", 1.29, 103.85);
        File forest = TestMedia.photo(new File(folder, "Trips/forest.jpg"), Color.rgb(200, 40, 60), 300, 400, "2023:01:02 08:00:00", Double.NaN, 0);
        File video = write(new File(folder, "Camera/clip.mp4"));
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        File song = write(new File(folder, "Music/song.mp3"));
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE, "0");

        start(new Intent().setAction("action.populate"));
        TestMedia.drain("thread.name.populate");

        Media photo = query(beach);
        assertEquals(MediaDescriptorDatabase.MediaType.IMAGE, photo.getMediaType());
        assertEquals(400, (int) photo.getWidth());
        assertEquals(300, (int) photo.getHeight());
        assertEquals("image/jpeg", photo.getMimeType());
        assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2024:05:01 10:00:00").getTime(), (long) photo.getDateTime());
        assertEquals(1.29f, photo.getLatitude(), 0.001f);
        assertEquals(103.85f, photo.getLongitude(), 0.001f);
        assertTrue(query(forest).isPortrait());
        Media clip = query(video);
        assertEquals(MediaDescriptorDatabase.MediaType.VIDEO, clip.getMediaType());
        assertEquals(1920, (int) clip.getWidth());
        assertEquals(5000L, (long) clip.getDuration());
        Media audio = query(song);
        assertEquals(MediaDescriptorDatabase.MediaType.AUDIO, audio.getMediaType());
        assertEquals(180000L, (long) audio.getDuration());

        // Similarity runs over the images in date order: forest, beach, beach2.
        double close = photo.getSimilarityScore().get(beachAgain.getAbsolutePath());
        double far = photo.getSimilarityScore().get(forest.getAbsolutePath());
        assertEquals(close, query(beachAgain).getSimilarityScore().get(beach.getAbsolutePath()), 1e-9);
        assertTrue(close + " > 0.8", close > 0.8);
        assertTrue(far + " < 0.5", far < 0.5);
    }

    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        return file;
    }
}
