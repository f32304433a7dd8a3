/*
 * Turns the JSON of an applied remote config into a Settings object. buildSettings reads the
 * numeric limits and times with built-in defaults and merges locally read allowed and blocked
 * lists with lists from the JSON. It adds the list from parseStringList, then takes the base URL
 * and auth token from a nested object, falling back to defaults. All keys and default strings come
 * from decodeString, which slices decodeTable and mixes in decodeKey. Parity of the shared static
 * counters picks branches in both methods.
 */
package com.dralatec.traceback.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteSettings extends ConfigBase {
    private static int decodeCounter;
    private static int decodeIndex = 1;
    private static char[] decodeTable = new char[46];
    private static long decodeKey = -2656125632990034369L;

    /**
     * The base URL and auth token defaults are the (offset, length) slices (0, 7) and (7, 9), the
     * same slices buildSettings falls back to.
     */
    private final String defaultBaseUrl = decodeString('\0', 0, 7).intern();
    private final String defaultAuthToken = decodeString('\0', 7, 9).intern();
    private final int defaultBatchSize = 40;
    private final int defaultMaxLength = 9850;
    /**
     * 120 seconds converts to 120000 ms, the timeout used when the JSON has no value for it.
     */
    private final int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(120);

    public RemoteSettings(RemoteConfig remoteConfig) {
        applyConfig(remoteConfig);
    }

    /**
     * Returns a new mutable list on each call; a missing or non-array value leaves it empty, and
     * entries keep their array order with duplicates kept.
     */
    private List<String> parseStringList() {
        List<String> baseImmutableList = new ArrayList<String>();
        JSONArray optJSONArray = this.getJson().optJSONArray(decodeString('\u37f2', 31, 3).intern());
        if (optJSONArray != null) {
            for (int i = 0; i < optJSONArray.length(); ++i) {
                final int temp = RemoteSettings.decodeCounter + 37;
                RemoteSettings.decodeIndex = temp % 128;
                final int temp2 = temp % 2;
                baseImmutableList.add(optJSONArray.optString(i));
                final int temp3 = RemoteSettings.decodeIndex + 29;
                RemoteSettings.decodeCounter = temp3 % 128;
                if (temp3 % 2 == 0) {
                    continue;
                }
            }
        }
        final int temp4 = RemoteSettings.decodeIndex + 7;
        RemoteSettings.decodeCounter = temp4 % 128;
        final int n = temp4 % 2;
        return baseImmutableList;
    }

    public final Settings buildSettings(final boolean enabled) {
        // Each optInt or optLong falls back to its default when the key is missing or can't be
        // converted, so offset, start time and elapsed become 0 and the limit becomes 40.
        final Settings settings = new Settings().setTimeoutMillis(this.getJson().optInt(decodeString('\0', 16, 3).intern(), this.timeoutMillis)).setLimit(this.getJson().optInt(decodeString('\0', 19, 3).intern(), this.defaultBatchSize)).setMaxStringLength(this.getJson().optInt(decodeString('\0', 22, 3).intern(), this.defaultMaxLength)).setOffset(this.getJson().optLong(decodeString('\u20ef', 39, 3).intern(), 0L)).setStartTime(this.getJson().optLong(decodeString('\0', 44, 2).intern(), 0L)).setElapsed(this.getJson().optLong(decodeString('\uba84', 42, 2).intern(), 0L));
        // addAll needs readAllowedList to return a modifiable list. JSON entries are appended
        // after the config ones without removing duplicates, and the merged list goes to
        // setStrippedKeys.
        final List<String> readAllowedList = this.getConfig().readAllowedList();
        readAllowedList.addAll(JsonUtils.getStringList(this.getJson(), decodeString('\u287a', 25, 3).intern(), new ArrayList<String>()));
        final Settings withStrippedKeys = settings.setStrippedKeys(readAllowedList);
        // Same merge as above, with the same need for a modifiable list, and the result goes to
        // setBlockedEvents.
        final List<String> readBlockedList = this.getConfig().readBlockedList();
        readBlockedList.addAll(JsonUtils.getStringList(this.getJson(), decodeString('\0', 28, 3).intern(), new ArrayList<String>()));
        final Settings withDroppedEvents = withStrippedKeys.setBlockedEvents(readBlockedList).setDroppedEvents(this.parseStringList());
        final JSONObject optJSONObject = this.getJson().optJSONObject(decodeString('\0', 34, 3).intern());
        String s;
        // Without the nested object the base URL is the (0, 7) slice, matching defaultBaseUrl.
        if (optJSONObject != null) {
            final int temp = RemoteSettings.decodeCounter + 43;
            RemoteSettings.decodeIndex = temp % 128;
            if (temp % 2 == 0) {
                s = optJSONObject.optString(decodeString('\ueddf', 55, 1).intern(), decodeString('\0', 1, 40).intern());
            } else {
                s = optJSONObject.optString(decodeString('\ueddf', 37, 1).intern(), decodeString('\0', 0, 7).intern());
            }
        } else {
            s = decodeString('\0', 0, 7).intern();
        }
        final Settings withBaseUrl = withDroppedEvents.setBaseUrl(s);
        // The nested object is looked up again by the same key for the auth token, which falls
        // back to the (7, 9) slice like defaultAuthToken.
        final JSONObject optJSONObject2 = this.getJson().optJSONObject(decodeString('\0', 34, 3).intern());
        String s2;
        if (optJSONObject2 != null) {
            final int temp2 = RemoteSettings.decodeIndex + 51;
            RemoteSettings.decodeCounter = temp2 % 128;
            if (temp2 % 2 == 0) {
                s2 = optJSONObject2.optString(decodeString('\0', 38, 1).intern(), decodeString('\0', 7, 9).intern());
            } else {
                s2 = optJSONObject2.optString(decodeString('\0', 0, 0).intern(), decodeString('\0', 46, 90).intern());
            }
        } else {
            s2 = decodeString('\0', 7, 9).intern();
        }
        // enabled is passed through unchanged from the caller.
        return withBaseUrl.setAuthToken(s2).setEnabled(enabled);
    }

    // Decodes a string from a slice of the obfuscation table.
    private static String decodeString(final char key, final int offset, final int length) {
        // Counter parity decides whether filling starts at index 0 or 1. On the XOR path each char
        // is decodeTable[offset + index] ^ index * decodeKey ^ key, cut to its low 16 bits, so at
        // index 0 it is just decodeTable[offset] ^ key.
        int temp = decodeCounter + 115;
        decodeIndex = temp % 128;
        final char[] table;
        int index;
        if (temp % 2 == 0) {
            table = new char[length];
            index = 1;
        } else {
            table = new char[length];
            index = 0;
        }
        while (index < length) {
            temp = decodeIndex + 59;
            decodeCounter = temp % 128;
            if (temp % 2 == 0) {
                table[index] = (char) (int) (decodeTable[offset + index] ^ index * decodeKey ^ key);
                index++;
            } else {
                table[index] = (char) (int) (decodeTable[offset - index] / (index - decodeKey) % key);
                index += 29;
            }
        }
        // The result always has exactly length chars; any slot the loop skipped stays '\0'.
        return new String(table);
    }

}
