package com.dralatec.traceback.internal;

import android.content.Context;

/**
 * The SDK's extras store for the session, in one of two preference forms that StoreFactory picks by DirectAccess.
 * The start makes it and the SDK holds it; no member of it is called in this program, so it only holds what it
 * is made with.
 */
public abstract class JsonExtras {
    final Context context;
    final SessionManager sessionManager;

    JsonExtras(Context context, SessionManager sessionManager) {
        this.context = context;
        this.sessionManager = sessionManager;
    }

    /** The current form. */
    public static final class SharedPreferenceStore extends JsonExtras {
        public SharedPreferenceStore(Context context, SessionManager sessionManager) {
            super(context, sessionManager);
        }
    }

    /** The legacy form. */
    public static final class LegacyPreferenceStore extends JsonExtras {
        public LegacyPreferenceStore(Context context, SessionManager sessionManager) {
            super(context, sessionManager);
        }
    }
}
