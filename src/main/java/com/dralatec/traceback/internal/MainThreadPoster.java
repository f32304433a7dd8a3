package com.dralatec.traceback.internal;

import android.os.Handler;
import android.os.Looper;

/** Runs the SDK's tasks on the app's main thread. */
public final class MainThreadPoster {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private MainThreadPoster() {
    }

    /** Queues the task on the main thread. */
    public static void post(Runnable task) {
        handler.post(task);
    }

    /** Queues the task on the main thread, to run once the delay has passed. */
    public static void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    /** Queues the task behind those already queued, so that tasks enqueued one after another run in that order. */
    public static void enqueue(Runnable task) {
        handler.post(task);
    }

    /** Runs the task now when called on the main thread, else queues it there. */
    public static void run(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}
