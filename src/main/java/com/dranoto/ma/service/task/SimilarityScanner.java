/*
 * Computes image similarity along a list of Media records in list order. Each image is compared
 * only with the nearest earlier image; non-images are skipped without breaking that chain. The
 * score goes into both records' maps, keyed by the other's file path, and both are saved at once.
 * The analysis mode chooses between a segmented comparison on a 3 by 3 grid and a central
 * comparison with a 0.3 factor, and run just calls scan so the work can be posted to a thread.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mvimageanalyser.MVImageAnalyser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SimilarityScanner implements Runnable
{
    private static final String TAG = SimilarityScanner.class.getSimpleName();

    private List<MediaDescriptorDatabase.Media> mediaList = new ArrayList<>();
    private Context context;
    private AnalysisMode analysisMode = AnalysisMode.ACCURATE;
    private int GRID_X = 3;
    private int GRID_Y = 3;

    public SimilarityScanner(Context context, List<MediaDescriptorDatabase.Media> mediaList, AnalysisMode analysisMode)
    {
        this.context = context;
        this.mediaList = mediaList;
        this.analysisMode = analysisMode;
    }

    /**
     * Scores each image against the previous image in the list and stores the score on both.
     */
    public void scan()
    {
        // The catch is outside the loop, so a Throwable from one image stops the scan for the rest
        // of the list; pairs already saved stay saved.
        try
        {
            MVImageAnalyser imageAnalyser = new MVImageAnalyser(this.context);
            MediaDescriptorDatabase.Media anchorMedia = null;
            Bitmap anchorMediaBitmap = null;
            // For images A, video V, B, C the pairs are A with B and B with C: A's map gets B, B's
            // gets A and C, C's gets B.
            for(int i=0; i<this.mediaList.size(); i++)
            {
                long time = System.currentTimeMillis();
                MediaDescriptorDatabase.Media media = this.mediaList.get(i);

                if (media.getMediaType() == MediaDescriptorDatabase.MediaType.IMAGE) {
                    Bitmap mediaBitmap = MediaUtils.getImage(this.context, media.getFilePath());
                    Log.d(TAG, "scan: " + anchorMedia);
                    Log.d(TAG, "scan: " + anchorMediaBitmap);
                    Log.d(TAG, "scan: " + media);
                    Log.d(TAG, "scan: " + mediaBitmap);
                    // A null bitmap still becomes the anchor below, so the next image is not
                    // compared with anything.
                    if (anchorMedia != null && anchorMediaBitmap != null) {
                        Log.d(TAG, "scan: ++");
                        // A mode other than ACCURATE and FAST stores a score of 0.
                        double similarityScore = 0d;
                        switch (this.analysisMode) {
                            case ACCURATE:
                                similarityScore = imageAnalyser.getSegmentedSimilarityScore(anchorMediaBitmap, mediaBitmap, this.GRID_X, this.GRID_Y);
                                break;
                            case FAST:
                                similarityScore = imageAnalyser.getCentralSimilarityScore(anchorMediaBitmap, mediaBitmap, 0.3F);
                                break;
                        }
                        if (anchorMedia.getSimilarityScore() == null) {
                            anchorMedia.setSimilarityScore(new HashMap<String, Double>());
                        }
                        anchorMedia.getSimilarityScore().put(media.getFilePath(), similarityScore);

                        if (media.getSimilarityScore() == null) {
                            media.setSimilarityScore(new HashMap<String, Double>());
                        }
                        media.getSimilarityScore().put(anchorMedia.getFilePath(), similarityScore);

                        // An image in the middle of the chain is written twice, once as the
                        // current record and once as the next anchor.
                        MediaDescriptorDatabase.Medias.insertOrUpdate(this.context, anchorMedia);
                        MediaDescriptorDatabase.Medias.insertOrUpdate(this.context, media);
                        Log.d(TAG, "scan: --");
                    }
                    anchorMedia = media;
                    anchorMediaBitmap = mediaBitmap;

                    // Time and count cover every image, including the first, which is loaded but
                    // not compared.
                    JobLogger.similarityScanTime += (System.currentTimeMillis() - time);
                    JobLogger.numOfSimilarityScan += 1;
                }
            }
        } catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    @Override
    public void run()
    {
        scan();
    }
}
