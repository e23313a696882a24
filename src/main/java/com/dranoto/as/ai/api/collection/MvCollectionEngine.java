/*
 * Declares a photo-collection job that is set up with a context, a callback and an engine version,
 * then driven by start, pause, resume and stop. Its state and found collections can be read at any
 * time.
 */
package com.dranoto.as.ai.api.collection;

import android.content.Context;

import com.dranoto.as.ai.api.common.MvCollection;

import java.util.List;

/** A job that finds the photo collections on the device and reports its progress. */
public interface MvCollectionEngine {
    void setContext(Context context);

    void setCallback(Callback callback);

    MvCollectionEngine setEngineVersion(int engineVersion);

    void start();

    void pause();

    void resume();

    void stop();

    State getCurrentState();

    List<MvCollection> getCollectionList();

    /**
     * Gets the start, whole-number progress and the final collection list.
     */
    interface Callback {
        void onStart();

        void onProgressUpdate(int progress);

        void onComplete(List<MvCollection> collectionList);
    }

    interface State {
        int getId();

        String getName();

        float getProgress();
    }
}
