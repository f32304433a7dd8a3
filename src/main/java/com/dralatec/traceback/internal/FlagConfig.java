/*
 * Exposes two boolean flags read from the base class's JSON, each defaulting to true when its key
 * is missing or not readable as a boolean; the constructor passes the remote config to applyConfig
 * before any flag is read.
 */
package com.dralatec.traceback.internal;

public final class FlagConfig extends ConfigBase {

    private final boolean enabled = true;
    private final boolean active = true;

    public FlagConfig(RemoteConfig remote) {
        applyConfig(remote);
    }

    public final boolean isEnabled() {
        int step = guardCounter + 53;
        // Counters start at 0 and 1 and only grow by positive steps before the modulo, so they
        // stay within 0..127.
        guardIndex = step % 128;
        return getJson().optBoolean(decodeKey("").intern(), enabled);
    }

    public final boolean isActive() {
        int step = guardCounter + 121;
        guardIndex = step % 128;
        boolean value = getJson().optBoolean(decodeKey("").intern(), active);
        step = guardIndex + 83;
        guardCounter = step % 128;
        if (step % 2 != 0) {
            int fault = 63 / 0;
        }
        return value;
    }

    private static long keyMask = -5495293271533047646L;

    // Counters driving the obfuscated control flow.
    private static int guardCounter = 0;
    private static int guardIndex = 1;

    // The first char of the encoded string is the key for the rest.
    private static String decodeKey(String encoded) {
        // Returning early on empty input keeps chars[0] from being read on an empty array.
        if (encoded.length() < 1) return "";
        int step = guardIndex + 101;
        guardCounter = step % 128;
        char[] chars = encoded != null ? encoded.toCharArray() : null;
        char key = chars[0];
        // The result is one char shorter because the first char is the key, not output.
        char[] decoded = new char[chars.length - 1];
        step = guardCounter + 57;
        guardIndex = step % 128;

        for (int i = 1; i < chars.length; i++) {
            // Example at i=1: chars[1] is XORed with the key and then with keyMask, and the cast
            // keeps only the low 16 bits.
            decoded[i - 1] = (char)(chars[i] ^ (i * key) ^ keyMask);
        }

        return new String(decoded);
    }

}
