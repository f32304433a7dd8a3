package com.dralatec.traceback.internal;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the session's tasks (SessionEventTask) one after another on a background thread, in the order they come.
 */
final class PackageChecker implements Executor {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // the context is not needed to run the tasks
    PackageChecker(Context context) {
    }

    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
