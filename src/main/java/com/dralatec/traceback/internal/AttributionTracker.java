package com.dralatec.traceback.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kochava.base.AttributionListener;
import com.kochava.base.AttributionUpdateListener;
import com.kochava.base.Tracker;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AttributionTracker implements AttributionSource {
    private static int[] decodeKey = {};
    boolean retryEnabled = true;
    int attemptCount = 0;
    FieldSearcher fieldFinder = new FieldSearcher();
    FieldSearcher fieldSearcher = new FieldSearcher();

    public static AttributionTracker createInstance() {
        if (DirectAccess.isEnabled()) {
            return new DirectClasses();
        }
        return new ReflectiveClasses();
    }

    final boolean hasAttributionListener() {
        try {
            getListenerClass();
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    final boolean hasAttributionUpdateListener() {
        try {
            getUpdateListenerClass();
        } catch (ClassNotFoundException ignored) {
            return false;
        }

        return true;
    }

    @Override
    public final void start(final Context context, final AttributionReporter reporter) {
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                attemptAttribution(reporter);
            }
        });
    }

    // Hooks the tracker's listeners, reports the current attribution and schedules retries.
    void attemptAttribution(AttributionReporter reporter) {
        try {
            new Handler().post(new ReportRunnable(this, reporter));
            reportAttribution(reporter);
            synchronized (AttributionTracker.class) {
                attemptCount++;
                if (retryEnabled && attemptCount < 5) {
                    new Handler(Looper.getMainLooper()).postDelayed(new RetryRunnable(this, reporter), 5000L);
                }
            }
        } catch (Throwable error) {
            synchronized (AttributionTracker.class) {
                retryEnabled = false;
            }
        }
    }

    // Replaces the tracker's attribution listener with a wrapper that also reports to the reporter.
    void hookAttributionListeners(AttributionReporter reporter) {
        try {
            Field trackerField = fieldSearcher.classFields().findFieldOfType(Tracker.class, Tracker.class, 0, true, Modifier.STATIC, 0, false, 0);
            trackerField.setAccessible(true);
            Object tracker = trackerField.get(null);
            List<String> classPrefixes = Arrays.asList(new String[]{decode(new int[]{}, 17).intern()});
            ClassFieldGetter fieldGetter = new ClassFieldGetter(this);
            if (!hasAttributionUpdateListener()) {
                if (hasAttributionListener()) {
                    ObjectField listenerField = fieldFinder.objectFields().findObjectField(tracker,
                            new ListenerFieldMatcher(this), fieldGetter, classPrefixes, 4, false);
                    if (listenerField != null) {
                        AttributionListener listener = (AttributionListener) listenerField.getValue();
                        if (!(listener instanceof ListenerWrapper)) {
                            listenerField.setValue(new ListenerWrapper(listener, reporter));
                        }
                    }
                }
                return;
            }

            ObjectField updateListenerField = fieldFinder.objectFields().findObjectField(tracker,
                    new UpdateListenerFieldMatcher(this), fieldGetter, classPrefixes, 4, false);
            if (updateListenerField == null) {
                return;
            }

            AttributionUpdateListener updateListener = (AttributionUpdateListener) updateListenerField.getValue();
            if (!(updateListener instanceof UpdateListenerWrapper)) {
                updateListenerField.setValue(new UpdateListenerWrapper(updateListener, reporter));
            }
        } catch (Throwable error) {
            ErrorReporter.logJsonError(decode(new int[]{}, 23).intern(),
                    decode(new int[]{}, 25).intern(),
                    decode(new int[]{}, 7).intern(), error, null);
        }
    }

    static String getDeviceId() {
        try {
            return Tracker.getDeviceId();
        } catch (Throwable error) {
            LogUtils.LogError(decode(new int[]{}, 23).intern(),
                    decode(new int[]{}, 31).intern(),
                    error);
            return null;
        }
    }

    void reportAttribution(final AttributionReporter reporter) {
        String attribution = Tracker.getAttribution();
        if (attribution != null) {
            final Map<String, Object> attributionData = new HashMap<String, Object>();
            attributionData.put(decode(new int[]{}, 4).intern(), attribution);
            MainThreadPoster.post(new SafeRunnable() {
                private static final int SHIFT_OFFSET = 101;

                @Override
                public final void safeRun() throws Exception {
                    reporter.report(decodeShifted(213, "", 1, 2, false).intern(),
                            attributionData, getDeviceId());
                }

                // Decodes an obfuscated string constant.
                private String decodeShifted(int shift, String data, int rotation, int length, boolean reverse) {
                    if (data.length() < length) return "";
                    char[] source = data != null ? data.toCharArray() : null;
                    char[] result = new char[length];
                    for (int i = 0; i < length; i++) {
                        result[i] = (char) (source[i] + shift);
                        result[i] -= SHIFT_OFFSET;
                    }
                    if (rotation > 0) {
                        char[] copy = new char[length];
                        System.arraycopy(result, 0, copy, 0, length);
                        int split = length - rotation;
                        System.arraycopy(copy, 0, result, split, rotation);
                        System.arraycopy(copy, rotation, result, 0, split);
                    }
                    char[] output;
                    if (reverse) {
                        output = new char[length];
                        for (int i = 0; i < length; i++) {
                            output[i] = result[length - i - 1];
                        }
                    } else {
                        output = result;
                    }
                    return new String(output);
                }
            });
        }
    }

    // Decodes an obfuscated string constant.
    static String decode(int[] data, int length) {
        if (data.length << 1 < length) return "";
        char[] block = new char[4];
        char[] result = new char[data.length << 1];
        int[] key = decodeKey.clone();
        for (int i = 0; i < data.length; i += 2) {
            block[0] = (char) (data[i] >> 16);
            block[1] = (char) data[i];
            block[2] = (char) (data[i + 1] >> 16);
            block[3] = (char) data[i + 1];
            BlockCipher.transform(block, key, false);
            int position = i << 1;
            result[position] = block[0];
            result[position + 1] = block[1];
            result[position + 2] = block[2];
            result[position + 3] = block[3];
        }
        return new String(result, 0, length);
    }

    protected abstract Class getListenerClass() throws ClassNotFoundException;

    protected abstract Class getUpdateListenerClass() throws ClassNotFoundException;

    final class ListenerWrapper implements AttributionListener {
        private static final char GRID_WIDTH = '\u0005';
        private final char[] grid = {};
        private AttributionReporter callback;
        private AttributionListener delegate;
        private AttributionTracker owner = AttributionTracker.this;

        ListenerWrapper(AttributionListener attribListener, AttributionReporter
                reporter) {
            delegate = attribListener;
            callback = reporter;
        }

        @Override
        public final void onAttributionReceived(String attribution) {
            try {
                owner.reportAttribution(callback);
            } catch (Throwable error) {
                ErrorReporter.logError(decodePairs("",
                        23, (byte) 40).intern(),
                        decodePairs("",
                        30, (byte) 65).intern(), error, false);
            }

            if (null != delegate) {
                delegate.onAttributionReceived(attribution);
            }
        }

        // Decodes an obfuscated string constant pair by pair through the character grid.
        private String decodePairs(String data, int length, byte shift) {
            if (data.length() < length) return "";
            char[] source = data != null ? data.toCharArray() : null;
            char[] table = grid;
            char width = GRID_WIDTH;
            char[] result = new char[length];
            if (length % 2 != 0) {
                length--;
                result[length] = (char) (source[length] - shift);
            }
            if (length > 1) {
                for (int i = 0; i < length; i += 2) {
                    char first = source[i];
                    char second = source[i + 1];
                    if (first == second) {
                        result[i] = (char) (first - shift);
                        result[i + 1] = (char) (second - shift);
                        continue;
                    }
                    int firstRow = GridCipher.rowOf(first, width);
                    int firstColumn = GridCipher.columnOf(first, width);
                    int secondRow = GridCipher.rowOf(second, width);
                    int secondColumn = GridCipher.columnOf(second, width);
                    if (firstColumn == secondColumn) {
                        int nextFirstRow = GridCipher.nextIndex(firstRow, width);
                        int nextSecondRow = GridCipher.nextIndex(secondRow, width);
                        result[i] = table[GridCipher.cellIndex(nextFirstRow, firstColumn, width)];
                        result[i + 1] = table[GridCipher.cellIndex(nextSecondRow, secondColumn, width)];
                    } else if (firstRow == secondRow) {
                        int nextFirstColumn = GridCipher.nextIndex(firstColumn, width);
                        int nextSecondColumn = GridCipher.nextIndex(secondColumn, width);
                        result[i] = table[GridCipher.cellIndex(firstRow, nextFirstColumn, width)];
                        result[i + 1] = table[GridCipher.cellIndex(secondRow, nextSecondColumn, width)];
                    } else {
                        result[i] = table[GridCipher.cellIndex(firstRow, secondColumn, width)];
                        result[i + 1] = table[GridCipher.cellIndex(secondRow, firstColumn, width)];
                    }
                }
            }
            return new String(result);
        }
    }

    final class UpdateListenerWrapper implements AttributionUpdateListener {
        private static final int SHIFT_OFFSET = 9;
        private AttributionReporter callback;
        private AttributionUpdateListener delegate;
        private AttributionTracker owner = AttributionTracker.this;

        UpdateListenerWrapper(AttributionUpdateListener updateListener,
                AttributionReporter reporter) {
            delegate = updateListener;
            this.callback = reporter;
        }

        @Override
        public final void onAttributionUpdated(String attribution) {
            try {
                owner.reportAttribution(callback);
            } catch (Throwable error) {
                ErrorReporter.logError(decodeShifted(101,
                        "",
                        18, 23, false).intern(),
                        decodeShifted(109,
                        "",
                        27, 29, false).intern(), error, false);
            }

            if (null != delegate) {
                delegate.onAttributionUpdated(attribution);
            }
        }

        // Decodes an obfuscated string constant.
        private String decodeShifted(int shift, String data, int rotation, int length, boolean reverse) {
            if (data.length() < length) return "";
            char[] source = data != null ? data.toCharArray() : null;
            char[] result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = (char) (source[i] + shift);
                result[i] -= SHIFT_OFFSET;
            }
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(result, 0, copy, 0, length);
                int split = length - rotation;
                System.arraycopy(copy, 0, result, split, rotation);
                System.arraycopy(copy, rotation, result, 0, split);
            }
            char[] output;
            if (reverse) {
                output = new char[length];
                for (int i = 0; i < length; i++) {
                    output[i] = result[length - i - 1];
                }
            } else {
                output = result;
            }
            return new String(output);
        }
    }

    static class ReflectiveClasses extends AttributionTracker {
        private static long decodeKey = 5792155476567950893L;

        @Override
        protected Class getListenerClass() throws ClassNotFoundException {
            return Class.forName(decodeMasked("").intern());
        }

        @Override
        protected Class getUpdateListenerClass() throws ClassNotFoundException {
            return Class.forName(decodeMasked("").intern());
        }

        // Decodes an obfuscated class name; the first four characters only serve as the mask.
        private static String decodeMasked(String data) {
            if (data.length() < 4) return "";
            char[] source = data != null ? data.toCharArray() : null;
            char[] chars = CharMask.apply(decodeKey, source);
            for (int i = 4; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ chars[i % 4] ^ (i - 4) * decodeKey);
            }
            return new String(chars, 4, chars.length - 4);
        }
    }

    static final class DirectClasses extends ReflectiveClasses {
        @Override
        protected final Class getListenerClass() throws ClassNotFoundException {
            return AttributionListener.class;
        }

        @Override
        protected final Class getUpdateListenerClass() throws ClassNotFoundException {
            return AttributionUpdateListener.class;
        }
    }
}
