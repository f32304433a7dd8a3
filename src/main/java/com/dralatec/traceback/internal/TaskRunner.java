package com.dralatec.traceback.internal;

import com.dralatec.traceback.SafeRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's work off the main thread (post), and runs a task once the remote config of a
 * {@link ConfigBase} has come in through the value loader (runWhenReady, see ReportManager.dispatch).
 */
public final class TaskRunner {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final RemoteConfig config;

    TaskRunner(RemoteConfig config) {
        this.config = config;
    }

    public static void post(Runnable task) {
        executor.execute(task);
    }

    void runWhenReady(ValueLoader loader, SafeRunnable task) {
        config.fetchConfig(loader, task);
    }
}
