/*
 * Fills a Media record with an image's width, height and MIME type read from the file header, and
 * saves it. The instance scan builds the record from the file path, fills it through the static
 * scan and stores it with insertOrUpdate; the static scan can fill any record in place.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;

public class BitmapFactoryScanner extends SingleFileScanner
{
    public static final String ANALYZER_NAME = "bitmap.factory.scanner";
    private static final String ANALYZER_VERSION = "1.0.0";
    private static final String ANALYZER_EXTRA = "widthheight";
    private static final String THREAD_NAME = "thread.name.bitmap.factory";


    public BitmapFactoryScanner(Context context, String imageFilePath) {
        super(context, imageFilePath);
    }

    @Override
    protected void scan() {
        MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromFile(getFilePath(),MediaDescriptorDatabase.MediaType.IMAGE);
        scan(media);
        // The record is saved even when decoding failed, since the static scan catches every
        // Throwable.
        MediaDescriptorDatabase.Medias.insertOrUpdate(getContext(),media);
    }

    public static void scan(MediaDescriptorDatabase.Media media)
    {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills the out
            // fields; on a file it cannot decode, outWidth and outHeight are -1.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(media.getFilePath(), options);
            media.setWidth(options.outWidth);
            media.setHeight(options.outHeight);
            media.setMimeType(options.outMimeType);
        }catch (Throwable t)
        {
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
    protected String getThreadName()
    {
        return THREAD_NAME;
    }

}
