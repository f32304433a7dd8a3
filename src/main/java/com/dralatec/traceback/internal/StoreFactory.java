package com.dralatec.traceback.internal;

import android.content.Context;

public final class StoreFactory {
    public static JsonExtras create(Context context, SessionManager callback) {
        return DirectAccess.isEnabled() ? new JsonExtras.SharedPreferenceStore(context, callback) : new JsonExtras.LegacyPreferenceStore(context, callback);
    }
}
