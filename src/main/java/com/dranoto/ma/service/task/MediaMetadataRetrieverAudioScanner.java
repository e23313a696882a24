package com.dranoto.ma.service.task;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.io.IOException;
import java.text.ParseException;

/**
 * Reads an audio file's metadata into a Media record and saves it. Only a date parse failure and a
 * missing capture frame rate are tolerated.
 */
public class MediaMetadataRetrieverAudioScanner extends SingleFileScanner {
    public static final String ANALYZER_NAME = "media.metadata.retriever.audio.scanner";
    private static final String ANALYZER_VERSION = "1.0.0";
    private static final String ANALYZER_EXTRA = "widthheight";
    private static final String THREAD_NAME = "thread.name.media.metadata.retriever.audio";

    public MediaMetadataRetrieverAudioScanner(Context context, String imageFilePath) {
        super(context, imageFilePath);
    }

    @Override
    protected void scan() {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(getFilePath());
            MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromFile(getFilePath(), MediaDescriptorDatabase.MediaType.AUDIO);
            media.setMimeType(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
            // Long.valueOf and Float.valueOf throw on a missing key. The catch below rethrows, so
            // the record is not saved when duration or bit rate is absent. Capture frame rate, which
            // only slow-motion video has, is stored when present.
            media.setDuration(Long.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            try {
                String date = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                if(date!=null) {
                    // Uses the pattern shared with the video scanner.
                    media.setDateTime(MediaMetadataRetrieverScanner.SIMPLE_DATE_FORMAT.parse(date).getTime());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            media.setLocation(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION));
            media.setBitRate(Float.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)));
            String frameRate = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
            if (frameRate != null) {
                media.setFrameRate(Float.valueOf(frameRate));
            }
            MediaDescriptorDatabase.Medias.insertOrUpdate(getContext(), media);
        }catch (Throwable t)
        {
            // sneakyThrow never returns. The throw keyword only satisfies the compiler, while
            // checked exceptions escape a scan() that declares none.
            throw sneakyThrow(t);
        }
        finally {
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isSupported(MediaDescriptorDatabase.MediaType mediaType) {
        return mediaType == MediaDescriptorDatabase.MediaType.AUDIO;
    }

    @Override
    protected void setAnalyzerInfo(MediaAnalyzer.Status status) {
        status.setAnalyzerName(ANALYZER_NAME);
        status.setAnalyzerVersion(ANALYZER_VERSION);
        status.setAnalyzerExtra(ANALYZER_EXTRA);
    }

    @Override
    protected String getThreadName() {
        return THREAD_NAME;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable passes through unchanged.
        throw (T) thrown;
    }
}
