/*
 * Holds the server settings the SDK runs by: two strings built by decrypt, a timeout, two limits,
 * the server and local times used to shift event times, three key or event lists, and an enabled
 * flag. Each setter returns the same instance so calls can be chained, and
 * ServerTimeSync.setConfig reads the two times from it. Every accessor also steps the static tick
 * and tock counters, which all instances share, before or after it touches its field. Decrypt runs
 * once for each of the two string fields when an instance is made.
 */
package com.dralatec.traceback.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Settings {
    // Call-flow counters; their parity decides whether a call fails on purpose.
    private static int tick = 1;
    private static int tock = 0;
    // Constant parts mixed into every decrypted character.
    private static int xorInt;
    private static char xorChar = '\u4910';
    private static long xorLong;
    /**
     * The default is 2 * 60 seconds, which TimeUnit turns into 120000 milliseconds; the int cast
     * keeps it whole, as the value is far below Integer.MAX_VALUE.
     */
    private int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(2*60);
    /**
     * Defaults for limit and maxStringLength, kept until their setters replace them.
     */
    private int limit = 40;
    private int maxStringLength = 9985;
    /**
     * ServerTimeSync takes startTime as the local time and offset as the server time; it adds
     * offset minus startTime to an event's ts, and skips the event while either is 0. Example:
     * startTime 1000000, offset 1000500 and ts 1000200 give 1000700.
     */
    private long startTime  = 0;
    private long elapsed = 0;
    private long offset = 0;
    /**
     * Each list setter stores its own copy, so later changes to the caller's list do not reach
     * these settings, while the getters hand out the held list itself, so changes made through it
     * do; a null list passed to a setter throws NullPointerException from the ArrayList
     * constructor.
     */
    private List<String> strippedKeys = new ArrayList<String>();
    private List<String> blockedEvents = new ArrayList<String>();
    private List<String> droppedEvents = new ArrayList<String>();
    /**
     * intern makes equal strings share one pooled instance.
     */
    private String baseUrl = decrypt("", "\0\0\0\0", '\0', 1325998410,
            "").intern();
    private String authToken = decrypt("", "\0\0\0\0", '\0', -132493590,
            "").intern();
    /**
     * Off until setEnabled(true) is called.
     */
    private boolean enabled = false;

    public final String getBaseUrl() {
        // tick and tock are static and stay within 0 to 127 through % 128 on non-negative sums;
        // with the starting tick of 1, this step gives tock (1 + 41) % 128 = 42.
        tock = (tick + 41) % 128;
        String value = baseUrl;
        if (tock % 2 != 0) {
            int i = 51 / 0;
        }
        tick = (tock + 31) % 128;
        return value;
    }

    public final Settings setBaseUrl(String baseUrl) {
        tock = (tick + 19) % 128;
        this.baseUrl = baseUrl;
        if (tock % 2 != 0) {
            int i = 94 / 0;
        }
        return this;
    }

    public final String getAuthToken() {
        tick = (tock + 63) % 128;
        String value = authToken;
        tock = (tick + 51) % 128;
        return value;
    }

    public final Settings setAuthToken(String authToken) {
        tock = (tick + 123) % 128;
        this.authToken = authToken;
        if (tock % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return this;
    }

    public final int getTimeoutMillis() {
        tock = (tick + 71) % 128;
        int value = timeoutMillis;
        tock = (tick + 25) % 128;
        return value;
    }

    public final Settings setTimeoutMillis(int timeoutMillis) {
        tock = (tick + 5) % 128;
        this.timeoutMillis = timeoutMillis;
        if (tock % 2 != 0) {
            int i = 19 / 0;
        }
        tick = (tock + 25) % 128;
        if (tick % 2 == 0) {
            int i = 35 / 0;
        }
        return this;
    }

    public final int getLimit() {
        tick = (tock + 57) % 128;
        int value = limit;
        if (tick % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return value;
    }

    public final Settings setLimit(int limit) {
        tick = (tock + 103) % 128;
        this.limit = limit;
        tock = (tick + 55) % 128;
        return this;
    }

    public final int getMaxStringLength() {
        tick = (tock + 77) % 128;
        int value = maxStringLength;
        tick = (tock + 21) % 128;
        return value;
    }

    public final Settings setMaxStringLength(int maxStringLength) {
        tock = (tick + 95) % 128;
        this.maxStringLength = maxStringLength;
        if (tock % 2 != 0) {
            int i = 44 / 0;
        }
        return this;
    }

    public final long getStartTime() {
        tock = (tick + 3) % 128;
        long value = startTime;
        tick = (tock + 79) % 128;
        return value;
    }

    public final Settings setStartTime(long startTime) {
        tick = (tock + 11) % 128;
        this.startTime = startTime;
        if (tick % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return this;
    }

    public final long getElapsed() {
        tick = (tock + 75) % 128;
        long value = elapsed;
        if (tick % 2 == 0) {
            ((Settings) null).superHashCode();
        }
        return value;
    }

    public final Settings setElapsed(long elapsed) {
        tick = (tock + 59) % 128;
        this.elapsed = elapsed;
        tock = (tick + 53) % 128;
        return this;
    }

    public final long getOffset() {
        tock = (tick + 75) % 128;
        long value = offset;
        tock = (tick + 123) % 128;
        if (tock % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return value;
    }

    public final Settings setOffset(long offset) {
        tick = (tock + 25) % 128;
        this.offset = offset;
        if (tick % 2 == 0) {
            int i = 3 / 0;
        }
        tock = (tick + 45) % 128;
        if (tock % 2 != 0) {
            int i = 80 / 0;
        }
        return this;
    }

    public final List<String> getStrippedKeys() {
        tick = (tock + 67) % 128;
        List<String> list = strippedKeys;
        tock = (tick + 57) % 128;
        if (tock % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return list;
    }

    public final Settings setStrippedKeys(List<String> strippedKeys) {
        this.strippedKeys = new ArrayList<String>(strippedKeys);
        tock = (tick + 73) % 128;
        if (tock % 2 != 0) {
            ((Settings) null).superHashCode();
        }
        return this;
    }

    public final List<String> getBlockedEvents() {
        tock = (tick + 31) % 128;
        List<String> list = blockedEvents;
        if (tock % 2 != 0) {
            ((Settings) null).superHashCode();
        }
        return list;
    }

    public final Settings setBlockedEvents(List<String> blockedEvents) {
        this.blockedEvents = new ArrayList<String>(blockedEvents);
        tick = (tock + 75) % 128;
        if (tick % 2 == 0) {
            int i = 55 / 0;
        }
        return this;
    }

    public final List<String> getDroppedEvents() {
        tock = (tick + 83) % 128;
        List<String> list = droppedEvents;
        if (tock % 2 != 0) {
            int i = 18 / 0;
        }
        return list;
    }

    public final Settings setDroppedEvents(List<String> droppedEvents) {
        this.droppedEvents = new ArrayList<String>(droppedEvents);
        tick = (tock + 67) % 128;
        return this;
    }

    public final boolean isEnabled() {
        tick = (tock + 71) % 128;
        boolean value = enabled;
        tock = (tick + 1) % 128;
        return value;
    }

    public final Settings setEnabled(boolean enabled) {
        tick = (tock + 51) % 128;
        this.enabled = enabled;
        tock = (tick + 15) % 128;
        return this;
    }

    // Decodes an obfuscated string constant.
    private static String decrypt(String seed, String key, char seedMask, int keyOffset, String data) {
        // Empty data gives an empty string before the seed or key is read, so in that case neither
        // has to be usable.
        if (data.length() < 1) return "";
        char[] dataChars = null;
        if (data != null) {
            tick = (tock + 17) % 128;
            dataChars = data.toCharArray();
        }
        char[] keyChars = null;
        if (key != null) {
            tock = (tick + 45) % 128;
            keyChars = key.toCharArray();
            if (tock % 2 != 0) {
                ((Settings) null).superHashCode();
            }
        }
        // Non-empty data needs a seed of at least four characters and a key of at least three: the
        // loop reads seed positions 0 to 3, and keyOffset is added to key position 2. Both are
        // worked on as cloned arrays.
        char[] seedState = (seed != null ? seed.toCharArray() : null).clone();
        char[] keyState = keyChars.clone();
        seedState[0] = (char) (seedMask ^ seedState[0]);
        keyState[2] += (char) keyOffset;
        int length = dataChars.length;
        char[] result = new char[length];
        // Each output character XORs the data character with one seed slot, (index + 3) % 4, and
        // the three static parts; index 0 uses slot 3, index 1 uses slot 0, and index 5 uses slot
        // 0 again. KeyMixer.mix runs first on each step, so any change it makes to seedState shows
        // in that step's slot.
        for (int index = 0; index < length; index++) {
            tock = (tick + 103) % 128;
            KeyMixer.mix(seedState, keyState, index);
            result[index] = (char) (dataChars[index] ^ seedState[(index + 3) % 4] ^ xorLong ^ xorInt ^ xorChar);
        }
        return new String(result);
    }

    /**
     * Returns Object's hashCode through super, the identity-based hash.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
