package com.dralatec.keeva;

/** Settings of the key-value store. */
public final class KeevaConfig {
    /** When on, the store logs what it does. */
    public static boolean logDebug = false;

    private KeevaConfig() {
    }
}
