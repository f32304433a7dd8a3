package com.dralatec.traceback;

/** Told each time a new frame was drawn. */
public interface FrameListener {
    void onFrameChanged();
}
