/*
 * Keeps a static map from thread name to a Handler on its own HandlerThread. post builds the
 * thread and handler on first use of a name, or again once the old thread has died, then queues
 * the runnable on it.
 */
package com.dranoto.os;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

/** One background thread per name: work posted under the same name runs in order. */
public class ThreadFactory {

    private static final Map<String, Handler> HANDLERS = new HashMap<>();

    public static void post(String threadName, Runnable runnable) {
        Handler handler;
        // The lookup and creation share one lock, so two callers with a new name end up with one
        // thread; the post itself runs outside the lock.
        synchronized (HANDLERS) {
            handler = HANDLERS.get(threadName);
            if (handler == null || !handler.getLooper().getThread().isAlive()) {
                HandlerThread thread = new HandlerThread(threadName);
                thread.start();
                handler = new Handler(thread.getLooper());
                HANDLERS.put(threadName, handler);
            }
        }
        handler.post(runnable);
    }
}
