package com.dralatec.traceback.internal;

/**
 * Whether this build refers to the classes it works with directly: then the attribution tracker uses the class
 * literals and the extras store the current preference form, else their reflective and legacy forms.
 */
public final class DirectAccess {
    private static final boolean ENABLED = true;

    private DirectAccess() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}
