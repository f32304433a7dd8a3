/*
 * Picks the store for extras: SharedPreferenceStore when DirectAccess.isEnabled(), otherwise
 * LegacyPreferenceStore, each built with the same context and session manager.
 */
package com.dralatec.traceback.internal;

import android.content.Context;

public final class StoreFactory {
    public static JsonExtras create(Context context, SessionManager sessionManager) {
        return DirectAccess.isEnabled() ? new JsonExtras.SharedPreferenceStore(context, sessionManager) : new JsonExtras.LegacyPreferenceStore(context, sessionManager);
    }
}
