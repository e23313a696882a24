/*
 * Reads a video's metadata into a Media record and saves it. Each field is read in its own try
 * block, so a missing or malformed value leaves only that field unset. The date comes from the
 * file name when it yields one, otherwise from the container's date tag with the file's modified
 * time as fallback. Saving happens in the finally block after the retriever is released, so a
 * partly filled record is still stored.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.dranoto.common.utils.MediaDateTimeUtils;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MediaMetadataRetrieverScanner extends SingleFileScanner {
    public static final String ANALYZER_NAME = "media.metadata.retriever.scanner";
    private static final String ANALYZER_VERSION = "1.0.0";
    private static final String ANALYZER_EXTRA = "widthheight";
    private static final String THREAD_NAME = "thread.name.media.metadata.retriever";
    /**
     * The quoted 'T' and 'Z' are matched as literal characters, not parsed as a zone, so the time
     * is read in UTC, which the 'Z' stands for. This format is also used by the audio scanner.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT =new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'");
    static {
        // Static initialisers run in textual order, so the format already exists when its zone is
        // set here.
        SIMPLE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    private static final String TAG = MediaMetadataRetrieverScanner.class.getSimpleName();

    public MediaMetadataRetrieverScanner(Context context, String imageFilePath) {
        super(context, imageFilePath);
    }

    @Override
    protected void scan() {
        Log.d(TAG, "scan: +");
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // setDataSource and createFromFile sit outside the try, so if either throws the method
        // exits before anything is saved.
        mediaMetadataRetriever.setDataSource(getFilePath());
        MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromFile(getFilePath(), MediaDescriptorDatabase.MediaType.VIDEO);
        try {
            try {
                // The null check keeps Integer.valueOf from throwing on a missing key, while the
                // catch handles a value that is not a plain integer; the same pattern repeats for
                // each field below.
                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) != null) {
                    media.setWidth(Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) != null) {
                    media.setHeight(Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) != null) {
                    media.setMimeType(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) != null) {
                    media.setDuration(Long.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            // Only ParseException is caught here; any other exception from this block reaches the
            // outer catch, which skips rotation, location, bit rate and frame rate but still saves
            // the record.
            try {

                // A date from the file name wins and the metadata tag is not read at all.
                // Otherwise the modified time is set first so it remains when the tag is missing,
                // empty or fails to parse; a tag that parses replaces it.
                Date date = MediaDateTimeUtils.fileNameToDate(new File(getFilePath()).getName());
                if(date!=null)
                {
                    media.setDateTime(date.getTime());
                }else {

                    media.setDateTime(new File(getFilePath()).lastModified());
                    String dateString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                    Log.d(TAG, "scan: -->"+dateString+"<-- "+getFilePath());
                    if (dateString != null && !dateString.isEmpty()) {
                        media.setDateTime(SIMPLE_DATE_FORMAT.parse(dateString).getTime());
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) != null) {
                    // The rotation angle the retriever reports, in degrees, is stored as the
                    // record's orientation.
                    media.setOrientation(Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)));
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            try {
                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION) != null) {
                    media.setLocation(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION));
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE) != null) {
                    media.setBitRate(Float.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)));
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE) != null) {
                    media.setFrameRate(Float.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)));
                }
            }catch (Exception e) {
                e.printStackTrace();
            }

        }catch (Exception t)
        {
            t.printStackTrace();
        }
        finally {
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs after release whatever happened above; an exception from insertOrUpdate itself
            // is not caught and leaves scan.
            MediaDescriptorDatabase.Medias.insertOrUpdate(getContext(), media);
            Log.d(TAG, "scan: "+media.getFilePath()+" "+new Date(media.getDateTime()));
        }
        Log.d(TAG, "scan: -");
    }

    @Override
    public boolean isSupported(MediaDescriptorDatabase.MediaType mediaType) {
        return mediaType == MediaDescriptorDatabase.MediaType.VIDEO;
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
}
