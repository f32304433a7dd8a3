package com.dralatec.traceback.internal;

/** The last touch on the app's screens, as TouchMonitor saw it: which touch it was, its motion events and times. */
public final class ProviderConfig {
    private final int index;
    private final int count;
    private final long startMillis;
    private final long endMillis;

    ProviderConfig(int index, int count, long startMillis, long endMillis) {
        this.index = index;
        this.count = count;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    /** The number of the touch since the monitor was attached (0: no touch yet). */
    public int getIndex() {
        return index;
    }

    /** The number of motion events the touch was made of. */
    public int getCount() {
        return count;
    }

    /** When the finger went down. */
    public long getStartMillis() {
        return startMillis;
    }

    /** When the finger went up (0 while it is still down). */
    public long getEndMillis() {
        return endMillis;
    }
}
