package com.dranoto.asset.ixritra.ui.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dranoto.ma.service.ScannerService;
import com.dranoto.ma.service.task.AccurateLabelScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.os.ThreadFactory;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The analysis of the photos of the engine's current collection, while the cover screen is open: each photo is
 * label-scanned in turn on a background thread, with the status and progress stored on the collection and told to
 * the engine's {@link IxriTraUiEngine.CoverPhotoEditAdapter}. At the end the number of selected photos is stored on
 * the collection and its book. Stopped before the end, the collection is STOPPED and the next start goes on from
 * its progress.
 */
public class CollectionAnalysis {
    /** Two photos whose stored similarity score is at least this are near-duplicates. */
    private static final double NEAR_DUPLICATE_SCORE = 0.9;
    private static final String THREAD_NAME = "thread.name.collection.analysis";

    private static volatile Runnable current;

    /**
     * Starts the analysis of the current collection; one that runs stops after its photo and this one goes on from
     * there. A complete collection is left as it is.
     */
    public static void start(Context context) {
        final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = IxriTraUiEngine.getInstance().getCollectionWithIxriTra();
        if (collection == null) {
            return;
        }
        final Context app = context.getApplicationContext();
        current = new Runnable() {
            @Override
            public void run() {
                analyse(app, collection, this);
            }
        };
        ThreadFactory.post(THREAD_NAME, current);
    }

    /** Stops the running analysis after the photo it is on. */
    public static void stop() {
        current = null;
    }

    /** Stops the running analysis, then runs the job on the analysis thread once that has stored its state. */
    public static void stop(Runnable stored) {
        stop();
        ThreadFactory.post(THREAD_NAME, stored);
    }

    // Runs after any earlier analysis has stored its state, so the stored status and progress are the latest.
    private static void analyse(final Context context, final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection, Runnable job) {
        CollectionMediaDescriptorDatabase.CollectionWithIxriTra stored = CollectionMediaDescriptorDatabase.Collections.query(context, collection.getCollectionId(), false);
        // ON_PROGRESS here is left from an analysis that ended with its process: it goes on too.
        if (stored == null || stored.getCurrentStatus() == CollectionMediaDescriptorDatabase.CollectionStatus.COMPLETED
                || stored.getCurrentStatus() == CollectionMediaDescriptorDatabase.CollectionStatus.REJECTED) {
            return;
        }
        List<CollectionMediaDescriptorDatabase.Media> photos = stored.getMediaList();
        double progress = stored.getCurrentProgress();
        collection.editor().updateAnalysis(context, CollectionMediaDescriptorDatabase.CollectionStatus.ON_PROGRESS, progress, 0);
        Handler main = new Handler(Looper.getMainLooper());
        for (int i = (int) Math.round(progress * photos.size() / 100); i < photos.size(); i++) {
            if (current != job) {
                collection.editor().updateAnalysis(context, CollectionMediaDescriptorDatabase.CollectionStatus.STOPPED, progress, 0);
                return;
            }
            ScannerService.post(context, photos.get(i).getFilePath());
            progress = (i + 1) * 100d / photos.size();
            collection.editor().updateAnalysis(context, CollectionMediaDescriptorDatabase.CollectionStatus.ON_PROGRESS, progress, 0);
            final int percent = (int) progress;
            main.post(new Runnable() {
                @Override
                public void run() {
                    IxriTraUiEngine.CoverPhotoEditAdapter adapter = IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter();
                    if (adapter != null) {
                        adapter.onAnalysisUpdate(percent);
                    }
                }
            });
        }
        final int selected = getSelectedPhotos(context, stored).size();
        collection.editor().updateAnalysis(context, CollectionMediaDescriptorDatabase.CollectionStatus.COMPLETED, 100, selected);
        main.post(new Runnable() {
            @Override
            public void run() {
                // The book on the cover screen, which a later edit saves whole, takes the count too.
                CollectionMediaDescriptorDatabase.IxriTra book = IxriTraUiEngine.getInstance().getIxriTra();
                if (book != null && collection.getCollectionId().equals(book.getSourceCollectionId())) {
                    book.setSelectedPhotoCount(selected);
                    CollectionMediaDescriptorDatabase.PhotoBooks.insertOrUpdate(context, book);
                }
                IxriTraUiEngine.CoverPhotoEditAdapter adapter = IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter();
                if (adapter != null) {
                    adapter.onAnalysisComplete();
                }
            }
        });
    }

    /**
     * The collection's photos less its memo pictures and the near-duplicates of the photo just before them (so a
     * burst keeps its first shot), as the label scan and the similarity scan stored them; a photo not scanned yet
     * is selected.
     */
    public static List<CollectionMediaDescriptorDatabase.Media> getSelectedPhotos(Context context, CollectionMediaDescriptorDatabase.Collection collection) {
        List<CollectionMediaDescriptorDatabase.Media> selected = new ArrayList<>();
        MediaDescriptorDatabase.Media previous = null;
        for (CollectionMediaDescriptorDatabase.Media photo : collection.getMediaList()) {
            MediaDescriptorDatabase.Media media = photo.getMedia(context);
            Double score = previous == null || media.getSimilarityScore() == null ? null : media.getSimilarityScore().get(previous.getFilePath());
            previous = media;
            if (Integer.valueOf(AccurateLabelScanner.MEMO_PIC).equals(media.getMemoPicState())) {
                continue;
            }
            if (score != null && score >= NEAR_DUPLICATE_SCORE) {
                continue;
            }
            selected.add(photo);
        }
        return selected;
    }
}
