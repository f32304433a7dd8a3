package com.dralatec.traceback.internal;

import android.view.View;

/** Told by {@link ViewTracker} when a window's root view appears or goes away. */
public interface ViewListener {
    void onViewAdded(View view);

    void onViewRemoved(View view);
}
