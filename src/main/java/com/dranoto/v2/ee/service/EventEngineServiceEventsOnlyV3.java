package com.dranoto.v2.ee.service;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.v3.collection.CollectionEngine;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The events-only job: finds the event collections of the media on a background thread (with the
 * v3 collection engine's scan) and keeps its progress. The progress reaches 100 only once the
 * collections are stored.
 */
public class EventEngineServiceEventsOnlyV3 {
    private static final String TAG = "EventEngineEventsOnlyV3";
    private static final long POLL_INTERVAL_MS = 100;

    private static volatile int currentProgress = 100;
    private static final Set<Runnable> POLLERS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Runnable, Boolean>()));

    public static synchronized void start(final Context context, Bundle params, String trigger) {
        Log.i(TAG, "start: trigger: " + trigger);
        final Uri uri = params.getParcelable(EngineUtils.KEY_COLLECTION_URI);
        final String[] mimeTypes = params.getStringArray(EngineUtils.KEY_MIME_TYPES);
        currentProgress = 0;
        final HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                CollectionEngine.addMedias(context, uri, mimeTypes, new CollectionEngine.Callback() {
                    @Override
                    public void onProgress(int progress) {
                        // 100 comes when the last photo is read, 101 once the collections exist.
                        currentProgress = progress > 100 ? 100 : Math.min(progress, 99);
                    }
                });
                thread.quit();
            }
        });
    }

    /**
     * The job's progress in percent. The runnable is posted to the main thread to ask again: on
     * its first call, and while the job runs.
     */
    public static int getCurrentProgress(Context context, Runnable nextCheck) {
        int progress = currentProgress;
        if (POLLERS.add(nextCheck) || progress < 100) {
            new Handler(Looper.getMainLooper()).postDelayed(nextCheck, POLL_INTERVAL_MS);
        }
        return progress;
    }
}
