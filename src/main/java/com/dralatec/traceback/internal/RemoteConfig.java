package com.dralatec.traceback.internal;

import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteConfig {

    private final List<String> pendingKeys = new ArrayList<>();
    private final List<String> keyNames = Arrays.asList(
            unscramble('\u0000', 0, 20).intern(), 
            unscramble('\u0000', 20, 15).intern(), 
            "");
    private final int batchSize = 2;
    private final int maxRetries = 7;

    private JSONObject config = new JSONObject();

    final void fetchConfig(final ValueLoader loader, final Runnable callback) {
        final RemoteConfig self = this;
        String raw = loader.loadValueChecked(unscramble('\uce62', 35, 9).intern(), unscramble('\u0000', 44, 3).intern(), new OnValueReceivedListener() {
            @Override
            public final void onValueReceived(String key, String value) {
                applyConfig(self, value);
                callback.run();
            }
        });

        if (!TextUtils.isEmpty(raw)) {
            try {
                config = new JSONObject(raw);
            } catch (JSONException e) {
                return;
            }
            int step = guardCounter + 33;
            guardIndex = step % 128;
        }
    }

    final List<String> readKeyList() {
        int step = guardIndex + 25;
        guardCounter = step % 128;
        List<String> list = JsonUtils.getStringList(config, unscramble('\u0000', 47, 3).intern(), keyNames);
        step = guardCounter + 53;
        guardIndex = step % 128;
        if (step % 2 == 0) {
            return list;
        }
        int fault = 81 / 0;
        return list;
    }

    final int readRetryLimit() {
        int step = guardIndex + 119;
        guardCounter = step % 128;
        String key;
        int fallback;
        if (step % 2 != 0) {
            key = unscramble('\u9c95', 50, 4).intern();
            fallback = 7;
        } else {
            key = unscramble('\u9c95', 35, 2).intern();
            fallback = 72;
        }
        int value = config.optInt(key, fallback);
        step = guardIndex + 125;
        guardCounter = step % 128;
        return value;
    }

    final List<String> readPending() {
        int step = guardIndex + 111;
        guardCounter = step % 128;
        List<String> list = JsonUtils.getStringList(config, unscramble('\u0b57', 54, 3).intern(), pendingKeys);
        step = guardIndex + 3;
        guardCounter = step % 128;
        if (step % 2 != 0) {
            return list;
        }
        ((RemoteConfig) null).superHashCode();
        return list;
    }

    final int readBatchSize() {
        int step = guardIndex + 13;
        guardCounter = step % 128;
        if (step % 2 == 0) {
            return config.optInt(unscramble('\u0000', 79, 3).intern(), 4);
        }
        return config.optInt(unscramble('\u0000', 57, 4).intern(), batchSize);
    }

    public final List<String> readAllowedList() {
        List<String> list = JsonUtils.getStringList(config, unscramble('\u936f', 61, 3).intern(), new ArrayList());
        int step = guardCounter + 95;
        guardIndex = step % 128;
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return list;
    }

    public final List<String> readBlockedList() {
        List<String> list = JsonUtils.getStringList(config, unscramble('\u0000', 64, 3).intern(), new ArrayList());
        int step = guardCounter + 83;
        guardIndex = step % 128;
        return list;
    }

    public final JSONObject getSubConfig() {
        int step = guardIndex + 75;
        guardCounter = step % 128;
        JSONObject obj;
        if (step % 2 == 0) {
            obj = config.optJSONObject(unscramble('\u0000', 93, 74).intern());
        } else {
            obj = config.optJSONObject(unscramble('\u0000', 67, 6).intern());
        }
        if (obj == null) {
            obj = new JSONObject();
        }
        step = guardIndex + 31;
        guardCounter = step % 128;
        if (step % 2 == 0) {
            int fault = 11 / 0;
        }
        return obj;
    }

    static void applyConfig(RemoteConfig target, String raw) {
        int step = guardIndex + 115;
        guardCounter = step % 128;
        if (!TextUtils.isEmpty(raw)) {
            try {
                target.config = new JSONObject(raw);
            } catch (JSONException e) {
                return;
            }
            step = guardCounter + 73;
            guardIndex = step % 128;
            if (step % 2 != 0) {
                int length = ((Object[]) null).length;
            }
        }
    }

    private static char[] keyChars = new char[73];
    private static long keyMask = 3592367662428687944L;

    // Counters driving the obfuscated control flow.
    private static int guardCounter = 1;
    private static int guardIndex = 0;

    // Decodes a string stored in keyChars.
    private static String unscramble(char prefix, int offset, int length) {
        int step = guardIndex + 15;
        guardCounter = step % 128;
        int i = (step % 2 != 0) ? 0 : 1;
        char[] result = new char[length];
        step = guardIndex + 85;
        guardCounter = step % 128;

        while (i < length) {
            step = guardIndex + 35;
            guardCounter = step % 128;
            if (step % 2 != 0) {
                result[i] = (char)(keyChars[offset + i] ^ (i * keyMask) ^ prefix);
                i++;
            } else {
                result[i] = (char)(keyChars[offset + i] % (i * keyMask) ^ prefix);
                i += 81;
            }
        }
        return new String(result);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
