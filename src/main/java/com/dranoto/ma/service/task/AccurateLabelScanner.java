/*
 * A SingleFileScanner for images: scan decodes the file, classifies its pixels with
 * getMemoPicState and stores the result as the media's memoPicState. setAnalyzerInfo supplies the
 * name, version and extra that key this scanner's rows in the status table, and isSupported limits
 * it to images.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.graphics.Bitmap;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;

/**
 * Tells memo and document shots from ordinary photos and stores the answer as the media's
 * memoPicState: MEMO_PIC (1) for a picture that is nearly all colourless, mostly light paper with
 * some dark strokes; NOT_MEMO_PIC (0) otherwise.
 */
public class AccurateLabelScanner extends SingleFileScanner {
    /**
     * Together with the version and extra, this forms the status key; changing the version means
     * old status rows no longer match.
     */
    public static final String ANALYZER_NAME = "accurate.label.scanner";
    private static final String ANALYZER_VERSION = "1.0.0";
    private static final String ANALYZER_EXTRA = "memopic";
    private static final String THREAD_NAME = "thread.name.accurate.label";
    public static final int NOT_MEMO_PIC = 0;
    public static final int MEMO_PIC = 1;

    public AccurateLabelScanner(Context context, String imageFilePath) {
        super(context, imageFilePath);
    }

    @Override
    protected void scan() {
        Bitmap bitmap = MediaUtils.getImage(getContext(), getFilePath());
        // A file that cannot be decoded leaves nothing stored.
        if (bitmap == null) {
            return;
        }
        MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromFile(getFilePath(), MediaDescriptorDatabase.MediaType.IMAGE);
        media.setMemoPicState(getMemoPicState(bitmap));
        MediaDescriptorDatabase.Medias.insertOrUpdate(getContext(), media);
    }

    static int getMemoPicState(Bitmap bitmap) {
        // Copies every pixel into one int array, so memory grows with the bitmap's width times its
        // height.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int grey = 0;
        int paper = 0;
        int ink = 0;
        for (int pixel : pixels) {
            // Only the colour channels are extracted; alpha is ignored.
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = pixel & 0xff;
            // Counts a pixel as colourless when its channels spread by less than 40; for example,
            // 200,190,180 spreads by 20.
            if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 40) {
                grey++;
            }
            // Integer luma with weights 0.299, 0.587 and 0.114. For 200,190,180 this gives 191850
            // / 1000 = 191, which counts as paper; values from 100 to 170 count as neither paper
            // nor ink.
            int luma = (r * 299 + g * 587 + b * 114) / 1000;
            if (luma > 170) {
                paper++;
            } else if (luma < 100) {
                ink++;
            }
        }
        float total = pixels.length;
        // A memo needs at least 90% colourless pixels and at least half paper, with ink between
        // 0.5% and 35% of the pixels.
        boolean memo = grey / total >= 0.9f && paper / total >= 0.5f && ink / total >= 0.005f && ink / total <= 0.35f;
        return memo ? MEMO_PIC : NOT_MEMO_PIC;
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
