package com.dralatec.traceback.internal;

import com.openx.view.plugplay.sdk.OXSettings;

/**
 * Describes the OpenX settings SDK class: getClassName returns an interned name from decode, and
 * getAdapterClass returns the OXSettings class literal. The methods share two static counters kept
 * modulo 128, and decode picks its branches from their parity.
 */
public final class OpenXSettingsRef implements SdkDescriptor {

    private static int obfuscationState;
    private static int obfuscationCounter = 1;

    /**
     * Passed to CharPermuter.permute and mixed into each char by the decode loop.
     */
    private static long key = 3548341385164022225L;

    @Override
    public String getClassName() {
        int step = obfuscationCounter + 35;
        obfuscationState = step % 128;
        String className = decode("").intern();
        int nextStep = obfuscationCounter + 23;
        obfuscationState = nextStep % 128;
        return className;
    }

    @Override
    public Class getAdapterClass() {
        int step = obfuscationState + 119;
        obfuscationCounter = step % 128;
        Class<OXSettings> adapterClass = OXSettings.class;
        int nextStep = obfuscationState + 63;
        obfuscationCounter = nextStep % 128;
        if (nextStep % 2 == 0) {
            // deliberately throws when reached
            int unreachable = 78 / 0;
        }
        return adapterClass;
    }

    private static String decode(String source) {
        // Inputs under four chars give an empty string, as the four-char prefix is only key.
        if (source.length() < 4) return "";
        Object obj = source;
        int step = obfuscationState + 27;
        obfuscationCounter = step % 128;
        if (step % 2 == 0) {
            // deliberately throws when reached
            int length = ((Object[]) null).length;
            if (source != null) {
                obj = source.toCharArray();
            }
        } else if (source != null) {
            obj = source.toCharArray();
        }
        char chars[] = (char[]) obj;
        char result[] = CharPermuter.permute(key, chars);
        int i = 4;
        while (i < result.length) {
            int loopStep = obfuscationCounter + 35;
            obfuscationState = loopStep % 128;
            if (loopStep % 2 == 0) {
                // Even branch XORs with prefix char i % 4 and the low 16 bits of (i - 4) * key;
                // the prefix is dropped on return.
                result[i] = (char) (result[i] ^ result[i % 4] ^
                        ((i - 4) * key));
                i++;
            } else {
                int quotient = i / 5;
                result[i] = (char) (result[i] & result[i - 3] ^
                        (quotient & key));
                i += 18;
            }
        }
        return new String(result, 4, result.length - 4);
    }
}
