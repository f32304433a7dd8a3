package com.dralatec.traceback.internal;

import android.view.Choreographer;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners of each frame the app draws, from the main thread's Choreographer. Frames are followed
 * once the SDK registered the dispatcher at its start, and only while it has listeners.
 */
public final class FrameDispatcher {
    private static FrameDispatcher instance;

    private final List<FrameListener> listeners = new ArrayList<FrameListener>();
    private boolean registered = false;
    private boolean following = false;

    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            List<FrameListener> copy;
            synchronized (FrameDispatcher.this) {
                if (!registered || listeners.isEmpty()) {
                    following = false;
                    return;
                }
                copy = new ArrayList<FrameListener>(listeners);
            }
            for (FrameListener listener : copy) {
                listener.onFrameChanged();
            }
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    public static synchronized FrameDispatcher getInstance() {
        if (instance == null) {
            instance = new FrameDispatcher();
        }
        return instance;
    }

    private FrameDispatcher() {
    }

    public synchronized void register() {
        registered = true;
        follow();
    }

    public synchronized void addListener(FrameListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        follow();
    }

    public synchronized void removeListener(FrameListener listener) {
        listeners.remove(listener);
    }

    // Starts following the frames on the main thread when there is something to tell and it is not done yet.
    private void follow() {
        if (!registered || listeners.isEmpty() || following) {
            return;
        }
        following = true;
        MainThreadPoster.run(new SafeRunnable() {
            @Override
            public void safeRun() {
                Choreographer.getInstance().postFrameCallback(frameCallback);
            }
        });
    }
}
