/*
 * Keeps a list of the window views that WindowUtils reports and tells registered ViewListeners
 * when one appears or disappears. The single shared instance hooks a FrameListener into
 * FrameDispatcher. On each frame change it compares the current window views with the remembered
 * list, reporting additions in window order and then removals. A newly added listener is also
 * sent, by a post to the main thread, every view already in the list.
 */
package com.dralatec.traceback.internal;

import android.support.annotation.MainThread;
import android.view.View;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.List;

public final class ViewTracker {
    private List<ViewListener> listeners;
    private FrameListener frameListener;
    private List<View> visibleViews;
    /**
     * Scratch list used only inside onFrameChanged to collect views that have left the window.
     */
    private List<View> oldWindowViews;
    private static ViewTracker instance;

    public static synchronized ViewTracker getInstance() {
        if (instance == null) {
            instance = new ViewTracker();
        }
        return instance;
    }

    private ViewTracker() {
        visibleViews = new ArrayList<>();
        listeners = new ArrayList<>();
        oldWindowViews = new ArrayList<>();
        frameListener = new FrameListener() {
            public final void onFrameChanged() {
                // oldWindowViews starts as a copy of the previous visible set and each view still
                // present is struck out, leaving the departed ones; e.g. visible [A,B] and window
                // [B,C] report C added and A removed, leaving visible [B,C].
                List<View> windowViews = WindowUtils.getWindowViews();
                oldWindowViews.clear();
                oldWindowViews.addAll(visibleViews);
                for (int i = 0; i < windowViews.size(); i++) {
                    View currentView = windowViews.get(i);
                    oldWindowViews.remove(currentView);
                    if (!visibleViews.contains(currentView)) {
                        visibleViews.add(currentView);
                        notifyViewAdded(currentView);
                    }
                }
                for (int i = 0; i < oldWindowViews.size(); i++) {
                    View removableView = oldWindowViews.get(i);
                    visibleViews.remove(removableView);
                    notifyViewRemoved(removableView);
                }
                // Cleared so the scratch list keeps no view references between frames.
                oldWindowViews.clear();
            }
        };
    }

    public final void addListener(final ViewListener listener) {
        // Only the list add is locked; the replay of visibleViews runs on the main thread, the
        // thread notifyViewAdded and notifyViewRemoved are marked for.
        synchronized (this) {
            listeners.add(listener);
        }
        FrameDispatcher.getInstance().addListener(frameListener);
        MainThreadPoster.post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                for (View target : visibleViews) {
                    listener.onViewAdded(target);
                }
            }
        });
    }

    public final synchronized void removeListener(ViewListener listener) {
        listeners.remove(listener);
        // FrameDispatcher stops calling the tracker once the last listener is gone.
        if (listeners.size() == 0) {
            FrameDispatcher.getInstance().removeListener(frameListener);
        }
    }

    /**
     * Synchronized with addListener and removeListener so the listener list cannot change during
     * the loop.
     */
    @MainThread
    private synchronized void notifyViewAdded(View view) {
        for (ViewListener listener : listeners) {
            listener.onViewAdded(view);
        }
    }

    @MainThread
    private synchronized void notifyViewRemoved(View view) {
        for (ViewListener listener : listeners) {
            listener.onViewRemoved(view);
        }
    }
}
