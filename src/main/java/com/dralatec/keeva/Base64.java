package com.dralatec.keeva;

/** Base64 over {@link android.util.Base64}. */
public final class Base64 {
    private Base64() {
    }

    /** The standard Base64 text of the bytes, padded, on one line. */
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
