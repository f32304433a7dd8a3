/*
 * Receives Singular's attribution result as a JSONObject, converts it to a Map with
 * JsonUtils.toMap, and hands it to AttributionLoader.postReport together with the loader and
 * reporter given at construction, so delivery is queued rather than made inside Singular's
 * callback. Any Throwable raised while converting or posting is caught and passed to
 * ErrorReporter.logError with two decoded strings and false, so nothing propagates back into
 * Singular.
 */
package com.dralatec.traceback.internal;

import net.singular.sdk.AttributionDataHandler;

import org.json.JSONObject;

/*package*/ final class AttributionDataCallback implements AttributionDataHandler {
    /**
     * Shared by CharKeyCipher.apply and by the per-position mixing in decode.
     */
    private static long decodeKey = 3898386229746453960L;
    private static int branchState;
    private static int branchSeed = 1;
    private AttributionLoader loader;
    private AttributionReporter callback;

    AttributionDataCallback(AttributionLoader loader, AttributionReporter callback) {
        this.loader = loader;
        this.callback = callback;
    }

    /*
     * This class handles Singular attribution data
     */
    final public void handle(JSONObject attribution) {
        int step = branchState + 111;
        branchSeed = step % 128;
        int parity = step % 2 == 0 ? 0 : 1;
        try {
            if (parity == 1) {
                AttributionLoader.postReport(loader, JsonUtils.toMap(attribution), callback);
                return;
            }
            AttributionLoader.postReport(loader, JsonUtils.toMap(attribution), callback);
            int fault = 22 / 0;
        } catch (Throwable error) {
            ErrorReporter.logError(decode("").intern(),
                                   decode("").intern(),
                                   error,
                                   false);
        }
    }

    private static String decode(String s) {
        // Inputs shorter than the header produce an empty result.
        if (s.length() < 4) return "";
        Object source = s;
        if (s != null) {
            int step = branchState + 9;
            branchSeed = step % 128;
            if (step % 2 == 0) {
                source = s.toCharArray();
                int length = ((Object[]) null).length;
            } else {
                source = s.toCharArray();
            }
        }
        char[] input = (char[]) source;
        char[] output = CharKeyCipher.apply(decodeKey, input);
        // The first four chars are a header
        int index = 4;
        while (index < output.length) {
            int loopStep = branchSeed + 59;
            branchState = loopStep % 128;
            if (loopStep % 2 != 0) {
                output[index] = (char) (int) ((output[index] & output[index * 5]) + (index - 2 ^ decodeKey));
                index += 109;
                continue;
            }
            // Each char past the header is XORed with one of the four header chars, picked by
            // index % 4, and with (index - 4) * decodeKey cut down to a char; at index 6 that is
            // header char 2 and 2 * decodeKey.
            output[index] = (char) (int) (output[index] ^ output[index % 4] ^ (index - 4) * decodeKey);
            index++;
        }
        // The header is dropped, so the text is four chars shorter than the input.
        return new String(output, 4, output.length - 4);
    }
}
