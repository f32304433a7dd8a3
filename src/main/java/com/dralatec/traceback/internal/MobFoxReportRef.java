package com.dralatec.traceback.internal;

import com.mobfox.sdk.logging.MobFoxReport;

/**
 * Describes the MobFox report SDK class: getClassName returns an interned name built by decode,
 * and getAdapterClass returns the MobFoxReport class literal. Every method, decode included,
 * rewrites the two static counters modulo 128, so their values after a call depend on all earlier
 * calls into this class.
 */
public final class MobFoxReportRef implements SdkDescriptor {

    /**
     * Long key passed to CharPermuter.permute and also multiplied by position in the XOR pass of
     * decode.
     */
    private static long key = 4321817592642656112L;

    private static int obfuscationCounter = 1;
    private static int obfuscationState;

    @Override
    public String getClassName() {
        int step = obfuscationCounter + 63;
        obfuscationState = step % 128;
        String className = decode("").intern();
        int nextStep = obfuscationCounter + 57;
        obfuscationState = nextStep % 128;
        if (nextStep % 2 != 0) {
            // deliberately throws when reached
            int length = ((Object[]) null).length;
        }
        return className;
    }

    @Override
    public Class getAdapterClass() {
        int step = obfuscationCounter + 49;
        obfuscationState = step % 128;
        Class<MobFoxReport> adapterClass = MobFoxReport.class;
        int nextStep = obfuscationState + 3;
        obfuscationCounter = nextStep % 128;
        return adapterClass;
    }

    private static String decode(String source) {
        // Inputs under four chars give an empty string, since the first four chars serve only as
        // key.
        if (source.length() < 4) return "";
        Object obj = source;
        int step = obfuscationState + 51;
        obfuscationCounter = step % 128;
        if (source != null) {
            int nextStep = obfuscationState + 45;
            obfuscationCounter = nextStep % 128;
            obj = source.toCharArray();
        }
        char chars[] = (char[]) obj;
        char result[] = CharPermuter.permute(key, chars);
        // Each char after the four-char prefix is XORed with prefix char i % 4 and with the low 16
        // bits of (i - 4) * key; at i = 6 that is result[2] and 2 * key.
        for (int i = 4; i < result.length; i++) {
            result[i] = (char) (result[i] ^ result[i % 4] ^
                    ((i - 4) * key));
        }
        return new String(result, 4, result.length - 4);
    }
}
