/*
 * Runs on the caller's thread. For each requested type it queries MediaStore once for the DATA
 * column and passes every path through ScanMedia, which writes the results into the descriptor
 * database. Image paths are gathered as it goes, and an image counts as new when it had no row
 * before its scan. Only when some image was new are all gathered images reloaded from the
 * database, ordered, and handed to a SimilarityScanner posted on the thread named threadName.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.dranoto.ma.AnalysisMode;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.os.ThreadFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Scans every MediaStore file of the given types into the media descriptor database. When new
 * images came in, it then queues a similarity scan of all images in date order on its own thread.
 */
public class AddToMediaDescriptorDatabase implements Runnable {
    private static final String TAG = AddToMediaDescriptorDatabase.class.getSimpleName();

    private final Context context;
    private final String threadName;
    private final MediaDescriptorDatabase.MediaType[] mediaTypes;

    public AddToMediaDescriptorDatabase(Context context, String threadName, MediaDescriptorDatabase.MediaType[] mediaTypes) {
        this.context = context;
        this.threadName = threadName;
        this.mediaTypes = mediaTypes;
    }

    @Override
    public void run() {
        List<String> imagePaths = new ArrayList<>();
        boolean newImages = false;
        for (MediaDescriptorDatabase.MediaType mediaType : mediaTypes) {
            // Any value other than IMAGE or VIDEO, null included, falls through to the audio
            // collection.
            Uri uri = mediaType == MediaDescriptorDatabase.MediaType.IMAGE ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : mediaType == MediaDescriptorDatabase.MediaType.VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    String filePath = cursor.getString(0);
                    // This check has to come before the scan, because the scan inserts the row.
                    // Checked afterwards, it would find every image and none would count as new.
                    boolean known = MediaDescriptorDatabase.Medias.query(context, filePath) != null;
                    // Runs inline rather than being posted, so the rows exist before the
                    // similarity step below reads them back.
                    new ScanMedia(context, filePath, mediaType).run();
                    if (mediaType == MediaDescriptorDatabase.MediaType.IMAGE) {
                        imagePaths.add(filePath);
                        // The OR keeps the flag set once any image was unknown. Images already
                        // stored are still gathered, so the similarity scan covers the full set
                        // and not only the new ones.
                        newImages |= !known;
                    }
                }
            } catch (Exception e) {
                // A failure part way through drops the rest of this type's cursor, but the
                // remaining types are still scanned.
                Log.w(TAG, "run: " + uri, e);
            }
        }
        if (newImages) {
            List<MediaDescriptorDatabase.Media> images = new ArrayList<>();
            for (String filePath : imagePaths) {
                MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Medias.query(context, filePath);
                // Paths that have no stored row are left out instead of passing null records to
                // the scanner.
                if (media != null) {
                    images.add(media);
                }
            }
            // Records without a date sort after all dated ones; for example, dates 5, null and 3
            // end up as 3, 5, null.
            Collections.sort(images, Comparator.comparing(MediaDescriptorDatabase.Media::getDateTime, Comparator.nullsLast(Comparator.naturalOrder())));
            ThreadFactory.post(threadName, new SimilarityScanner(context, images, AnalysisMode.ACCURATE));
        }
    }
}
