package com.dralatec.traceback.internal;

/**
 * The clock ad requests are timed by (AdEventReporter.onAdRequested).
 */
public final class TimeSource {
    /** Gives the current time in milliseconds. */
    public interface Clock {
        long getTime();
    }

    private static final TimeSource instance = new TimeSource();

    private final Clock clock = new Clock() {
        @Override
        public long getTime() {
            return TracebackUtils.getCalendarMillis();
        }
    };

    public static TimeSource getInstance() {
        return instance;
    }

    public Clock getClock() {
        return clock;
    }
}
