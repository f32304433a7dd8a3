package com.dralatec.traceback.internal;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.dralatec.traceback.UidReadyCallback;

import java.util.UUID;

/**
 * Finds the device's advertising id on a background thread and hands it to the callback; where the device offers
 * none (no Google Play services), the fallback: the device's Android id, else a random id. Never null.
 */
final class GaidTask implements Runnable {
    private final Context context;
    private final UidReadyCallback callback;

    GaidTask(TracebackImpl impl, Context context, UidReadyCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        String id = readAdvertisingId();
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
        }
        callback.onUidReady(id);
    }

    // The id from Google Play services' advertising id client, when the app has it and the device offers it.
    private String readAdvertisingId() {
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            return (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Exception e) {
            return null;
        }
    }
}
