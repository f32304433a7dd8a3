package com.dralatec.traceback.internal;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the ads that were shown, by advertiser id, in a KeevaStore of their own, so they are known across
 * starts (getCache) and can be fired again (getAll).
 */
final class AdStore {
    interface ResultCallback {
        void onResult(Map<String, JSONObject> map);
    }

    private static final String STORE_SECRET = "shown_ads";
    private static final String STORE_OBFUSCATION_SECRET = "shown_ads_keys";
    private static final String ALL_KEYS = "%";
    private static final String KEY_TIME = "time";
    private static final String KEY_DATA = "data";

    private final KeevaStore store;
    private final Set<String> cache = Collections.synchronizedSet(new HashSet<String>());

    AdStore(Context context) {
        store = new KeevaStore(context, STORE_SECRET, STORE_OBFUSCATION_SECRET);
        store.getMapAsync(ALL_KEYS, new KeevaStore.MapCallback() {
            @Override
            public void onMapResult(HashMap<String, String> map) {
                cache.addAll(map.keySet());
            }
        });
    }

    // The ids stored so far.
    Set<String> getCache() {
        return cache;
    }

    void put(String id, long timestamp, JSONObject data) {
        cache.add(id);
        JSONObject record = new JSONObject();
        try {
            record.put(KEY_TIME, timestamp);
            record.put(KEY_DATA, JsonUtils.copy(data));
        } catch (JSONException e) {
            return;
        }
        store.putStringAsync(id, record.toString());
    }

    // Hands every stored ad's data to the callback, on the store's thread.
    void getAll(final ResultCallback callback) {
        store.getMapAsync(ALL_KEYS, new KeevaStore.MapCallback() {
            @Override
            public void onMapResult(HashMap<String, String> map) {
                Map<String, JSONObject> result = new HashMap<>();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    try {
                        result.put(entry.getKey(), new JSONObject(entry.getValue()).getJSONObject(KEY_DATA));
                    } catch (JSONException e) {
                        // an unreadable entry is left out
                    }
                }
                callback.onResult(result);
            }
        });
    }
}
