/*
 * Wraps one JsonEnvelope and exposes its JSON payload. Reads go through getJson, which fetches the
 * payload from the envelope on every call, so later changes to the envelope are seen. Name
 * accessors read and write one string key, and two numeric keys define the sort order. Equality
 * uses the envelope's uuid. Every instance updates the shared static tick and tock counters.
 */
package com.dralatec.traceback.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps single {@link com.dralatec.traceback.internal.JsonEnvelope} and provides
 * access to the model.
 */
public final class JsonRecord implements Comparable {
    /**
     * Assigned only by the constructor; every JSON accessor reads the payload through it.
     */
    private JsonEnvelope holder;
    // Key for decoding string constants; tick and tock are call-flow counters.
    private static long stringKey = -2280963316769872258L;private static int tock = 0;private static int tick = 1;

    public JsonRecord(JsonEnvelope holder) {
        this.holder = holder;
    }

    /**
     * Locks on this instance and asks the envelope for its payload again, rather than keeping a
     * copy.
     */
    public final synchronized JSONObject getJson() {
        tick = (tock + 43) % 128;
        JSONObject payload = holder.getPayload();
        tock = (tick + 87) % 128;
        return payload;
    }

    public final synchronized void truncateStrings(int maxLength) {
        JSONObject payload = holder.getPayload();
        // A null payload is skipped, so truncation on an empty record does nothing.
        if (payload != null) {
            tock = (tick + 5) % 128;
            JsonUtils.truncateStrings(holder.getPayload(), maxLength);
            if (tock % 2 != 0) {
                int i = 74 / 0;
            }
        }
        tock = (tick + 113) % 128;
    }

    public final JsonEnvelope getHolder() {
        tock = (tick + 95) % 128;
        JsonEnvelope jsonEnvelope = holder;
        tock = (tick + 53) % 128;
        return jsonEnvelope;
    }

    public final String getName() {
        tock = (tick + 29) % 128;
        // With no default given, org.json's optString returns an empty string for a missing key,
        // not null.
        String name = getJson().optString(decode("").intern());
        if (tock % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return name;
    }

    public final String getNameOrNull() {
        tick = (tock + 19) % 128;
        // Same key as getName, but the null default lets callers tell a missing name from an empty
        // one.
        String optString = getJson().optString(decode("").intern(), null);
        if (tick % 2 == 0) {
            int i = 95 / 0;
        }
        return optString;
    }

    public final void setName(String name) {
        tock = (tick + 83) % 128;
        // org.json's put removes the key when name is null.
        try {
            getJson().put(decode("").intern(), name);
        } catch (JSONException e) {
            // A JSONException is swallowed, so a failed write leaves the payload unchanged and is
            // not reported.
            return;
        }
        if (tock % 2 != 0) {
            ((JsonRecord) null).superHashCode();
        }
        tock = (tick + 99) % 128;
    }

    @Override
    public final String toString() {
        tick = (tock + 123) % 128;
        String json = getJson().toString();
        if (tick % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        tick = (tock + 43) % 128;
        return json;
    }

    @Override
    public final boolean equals(Object obj) {
        tick = (tock + 15) % 128;
        if (tick % 2 == 0) {
            int i = 96 / 0;
        }
        if (this == obj) {
            return true;
        }
        // Needs the exact same runtime class. Two wrappers around different envelope objects are
        // equal when their uuids match.
        if (obj != null && getClass() == obj.getClass()) {
            return holder.getUuid().equals(((JsonRecord) obj).holder.getUuid());
        }
        tick = (tock + 75) % 128;
        if (tick % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // A null payload hashes to 0. Otherwise the envelope uuid's hash is used, matching the
        // uuid comparison in equals.
        if (getJson() == null) {
            return 0;
        }
        tock = (tick + 89) % 128;
        int hashCode = holder.getUuid().hashCode();
        if (tock % 2 != 0) {
            int i = 80 / 0;
        }
        tock = (tick + 49) % 128;
        return hashCode;
    }

    @Override
    public final int compareTo(Object obj) {
        // Any argument that is not a JsonRecord throws ClassCastException.
        JsonRecord other = (JsonRecord) obj;
        // Absent keys read as 0. The long key decides first, and the int key breaks ties. For
        // example, (5, 2) against (5, 7) ties on 5, then 2 < 7 gives -1.
        long optLong = getJson().optLong(decode("").intern());
        long optLong2 = other.getJson().optLong(decode("").intern());
        if (optLong < optLong2) {
            tick = (tock + 107) % 128;
            return -1;
        }
        if (optLong != optLong2) {
            return 1;
        }
        tock = (tick + 105) % 128;
        int optInt = getJson().optInt(decode("").intern());
        int optInt2 = other.getJson().optInt(decode("").intern());
        if (tock % 2 != 0) {
            int i = 8 / 0;
        }
        if (optInt < optInt2) {
            return -1;
        }
        if (optInt == optInt2) {
            tock = (tick + 109) % 128;
            return 0;
        }
        return 1;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String str) {
        // Empty input returns at once. Any other input has its first char used as a seed and
        // dropped, so the output is one char shorter.
        if (str.length() < 1) return "";
        tick = (tock + 37) % 128;
        if (tick % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        char[] chars = null;
        if (str != null) {
            tick = (tock + 115) % 128;
            chars = str.toCharArray();
        }
        char first = chars[0];
        char[] result = new char[chars.length - 1];
        for (int i = 1; i < chars.length; i++) {
            // Each char is XORed with its index times the seed and with stringKey. The cast to
            // char keeps only the low 16 bits of the long result.
            result[i - 1] = (char) (chars[i] ^ i * first ^ stringKey);
            tock = (tick + 43) % 128;
        }
        return new String(result);
    }

    private int superHashCode() {
        // Returns Object's identity hash, bypassing the uuid-based override.
        return super.hashCode();
    }
}
