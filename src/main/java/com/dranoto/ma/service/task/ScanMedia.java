package com.dranoto.ma.service.task;

import android.content.Context;

import com.dranoto.mddb.MediaDescriptorDatabase;

/**
 * Runs, in turn, every scanner that supports the file's type: size and EXIF for an image, the
 * metadata of a video or an audio file.
 */
public class ScanMedia implements Runnable {
    private static final String THREAD_NAME = "thread.name.scan.media";

    private final Context context;
    private final String filePath;
    private final MediaDescriptorDatabase.MediaType mediaType;

    public ScanMedia(Context context, String filePath, MediaDescriptorDatabase.MediaType mediaType) {
        this.context = context;
        this.filePath = filePath;
        this.mediaType = mediaType;
    }

    public String getThreadName() {
        return THREAD_NAME;
    }

    @Override
    public void run() {
        SingleFileScanner[] scanners = {
                new BitmapFactoryScanner(context, filePath),
                new ExifScanner(context, filePath),
                new MediaMetadataRetrieverScanner(context, filePath),
                new MediaMetadataRetrieverAudioScanner(context, filePath)};
        for (SingleFileScanner scanner : scanners) {
            if (scanner.isSupported(mediaType)) {
                scanner.run();
            }
        }
    }
}
