/*
 * Implements MvCollectionEngine by running one of two collection backends chosen by engineVersion
 * and relaying their progress to a Callback. On completion it queries every collection from
 * CollectionMediaDescriptorDatabase, converts them to MvCollection for getCollectionList and calls
 * onComplete. setContext, setCallback and setEngineVersion must be called before start, because
 * start reads the fields immediately. pause, resume and stop have no effect.
 */
package com.dranoto.internal.as.ai.api.collection;

import android.content.Context;

import com.dranoto.as.ai.api.collection.MvCollectionEngine;
import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.internal.as.ai.api.common.Collection;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ee.EventEngine;
import com.dranoto.v2.ee.service.EventEngineServiceEventsOnlyV3;

import java.util.List;

public class CollectionEngine implements MvCollectionEngine {

    public static final boolean SCOPE_ENABLE_IN_MEMORY_ENGINE = true;

    private static final String TAG = CollectionEngine.class.getCanonicalName();

    private EngineState currentState;
    private Context context;
    private Callback callback;
    private List<MvCollection> collectionList;
    /**
     * Defaults to 100. Only 100 and 200 start a backend. With any other value, start only moves
     * the state to STARTED and reports progress 0.
     */
    private int engineVersion;

    public CollectionEngine() {
        currentState = EngineState.INIT;
        engineVersion = 100;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public CollectionEngine setEngineVersion(int engineVersion) {
        this.engineVersion = engineVersion;
        return this;
    }

    @Override
    public void start() {
        currentState = EngineState.STARTED;
        int percent = 0;
        if (callback != null) {
            callback.onStart();
        }

        // percent = 0, query if any job had finished?
        if (engineVersion == 100) {
            // Starts the event-only album engine with the save parameters and this trigger string.
            EventEngine.startAlbumEngineEventsOnly(
                    context,
                    EngineUtils.getSpecialCaseProcessorSaveExParams(context),
                    "ALBUM_STORY_DEMO_TRIGGER");

            // The first getCurrentProgress result becomes the initial percent. The Runnable passes
            // itself (this) back to getCurrentProgress on every run, the same way it is registered
            // here.
            percent = EventEngineServiceEventsOnlyV3.getCurrentProgress(context, new Runnable() {
                @Override
                public void run() {
                    int currentProgress = EventEngineServiceEventsOnlyV3.getCurrentProgress(context, this);
                    // Writes to whichever shared state object is current, which is STARTED until
                    // completion.
                    currentState.setProgress(currentProgress);
                    if (callback != null) {
                        callback.onProgressUpdate(currentProgress);
                    }

                    // Completion is reached once progress is at least 100. The collections are
                    // loaded and getCollectionList filled, and then a callback set is told.
                    if (currentProgress >= 100) {
                        currentState = EngineState.COMPLETED;
                        List<CollectionMediaDescriptorDatabase.Collection> queryResultCollectionList = CollectionMediaDescriptorDatabase.Collections.queryAll(context);
                        collectionList = Collection.fromCollectionList(queryResultCollectionList);
                        if (callback != null) {
                            callback.onComplete(collectionList);
                        }
                    }
                }
            });
        } else if (engineVersion == 200) {
            // Creates a new v3 engine on every start, and its progress reaches the caller only
            // through onProgress.
            com.dranoto.v3.collection.CollectionEngine collectionEngine = new com.dranoto.v3.collection.CollectionEngine();
            collectionEngine.perform(context, new com.dranoto.v3.collection.CollectionEngine.Callback() {
                @Override
                public void onProgress(int progress) {
                    currentState.setProgress(progress);
                    if (callback != null) {
                        callback.onProgressUpdate(progress);
                    }

                    // Here completion needs progress above 100, so a report of exactly 100 only
                    // updates the progress.
                    if (progress > 100) {
                        currentState = EngineState.COMPLETED;
                        List<CollectionMediaDescriptorDatabase.Collection> queryResultCollectionList = CollectionMediaDescriptorDatabase.Collections.queryAll(context);
                        collectionList = Collection.fromCollectionList(queryResultCollectionList);
                        if (callback != null) {
                            callback.onComplete(collectionList);
                        }
                    }
                }
            });
        }
        // With version 200, percent is still 0 here. With version 100, it is the value first
        // returned by getCurrentProgress.
        currentState.setProgress(percent);
        if (callback != null) {
            callback.onProgressUpdate(percent);
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {

    }

    @Override
    public State getCurrentState() {
        return currentState;
    }

    @Override
    public List<MvCollection> getCollectionList() {
        // Null until a completion callback has loaded the collections.
        return collectionList;
    }

    /**
     * The three states are static, so every CollectionEngine shares the same objects and the
     * progress stored on them. All three have id 0, so only the name tells them apart.
     */
    private static class EngineState implements State {
        private final static EngineState INIT = new EngineState(0, "INIT");
        private final static EngineState STARTED = new EngineState(0, "STARTED");
        private final static EngineState COMPLETED = new EngineState(0, "COMPLETED");
        private int id;
        private String name;
        private float progress;

        public EngineState(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public float getProgress() {
            return progress;
        }

        public EngineState setProgress(float progress) {
            this.progress = progress;
            return this;
        }
    }
}
