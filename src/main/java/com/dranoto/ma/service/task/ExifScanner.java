/*
 * Runs under SingleFileScanner's status bookkeeping. scan() builds an empty record holding only
 * path and type, fills it through the static scan, then saves it. Because the database merge
 * writes only non-null fields, only the EXIF fields and the type are written. The name, version
 * and extra together form this scanner's status key, so changing any of them makes every image
 * count as unscanned.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.media.ExifInterface;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fills an image's date taken (local time), place and orientation from its EXIF.
 */
public class ExifScanner extends SingleFileScanner {
    /**
     * One part of the status key, together with the version and extra below.
     */
    public static final String ANALYZER_NAME = "exif.scanner";
    private static final String ANALYZER_VERSION = "1.0.0";
    private static final String ANALYZER_EXTRA = "datetimelocation";
    private static final String THREAD_NAME = "thread.name.exif";

    public ExifScanner(Context context, String imageFilePath) {
        super(context, imageFilePath);
    }

    @Override
    protected void scan() {
        // Starting from an empty record rather than the stored one means unset fields are skipped
        // on save, so sizes or scores written by other scanners survive.
        MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromFile(getFilePath(), MediaDescriptorDatabase.MediaType.IMAGE);
        scan(media);
        MediaDescriptorDatabase.Medias.insertOrUpdate(getContext(), media);
    }

    /**
     * Fills the given Media without saving it. Fields the EXIF lacks stay as they were.
     */
    public static void scan(MediaDescriptorDatabase.Media media) {
        try {
            ExifInterface exif = new ExifInterface(media.getFilePath());
            // The general DateTime tag is used only when the original capture time is absent.
            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (dateTime == null) {
                dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            if (dateTime != null) {
                // No time zone is set, so the text is read in the device's default zone. Parsing
                // with a ParsePosition returns null instead of throwing on text that does not fit
                // the pattern.
                Date date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(dateTime, new ParsePosition(0));
                if (date != null) {
                    media.setDateTime(date.getTime());
                }
            }
            float[] latLong = new float[2];
            // Returns false when the GPS tags are missing or unreadable; the stored place is then
            // left unchanged.
            if (exif.getLatLong(latLong)) {
                media.setLatitude(latLong[0]);
                media.setLongitude(latLong[1]);
            }
            // Unlike the date and place, the orientation is always written with whatever
            // MediaUtils returns.
            media.setOrientation(MediaUtils.getExifRotation(exif));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public boolean isSupported(MediaDescriptorDatabase.MediaType mediaType) {
        return mediaType == MediaDescriptorDatabase.MediaType.IMAGE;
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
