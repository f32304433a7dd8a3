package com.dralatec.traceback.internal;

import com.youappi.sdk.YouAPPi;

import lombok.SneakyThrows;

/**
 * Describes the YouAppi SDK class: getClassName returns an interned name from decode, and
 * getAdapterClass returns the YouAPPi class literal. decode reverses its input and maps each unit
 * through the static char table minus key, with useBytes and reverseOrder choosing the source. The
 * shared static counters, kept modulo 128, set the table offset that getClassName passes.
 */
public final class YouAppiRef implements SdkDescriptor {

    private static boolean useBytes = true;

    private static char table[] = {};

    private static int key = 140;

    private static boolean reverseOrder = true;

    private static int obfuscationCounter = 1;
    private static int obfuscationState;

    @Override
    public String getClassName() {
        int step = obfuscationCounter + 57;
        obfuscationState = step % 128;

        String className = decode(null, null,
                (step % 2 != 0 ? 124 : 127), "").intern();
        int nextStep = obfuscationCounter + 45;
        obfuscationState = nextStep % 128;
        if (nextStep % 2 != 0) {
            // deliberately throws when reached
            ((YouAppiRef) null).superHashCode();
        }
        return className;
    }

    @Override
    public Class getAdapterClass() {
        int step = obfuscationState + 47;
        obfuscationCounter = step % 128;
        Class<YouAPPi> adapterClass = YouAPPi.class;
        int nextStep = obfuscationState + 25;
        obfuscationCounter = nextStep % 128;
        return adapterClass;
    }

    @SneakyThrows
    private static String decode(int byteArray[], String intArray, int offset, String charArray) {
        Object bytesSource = charArray;
        Object charsSource = intArray;
        int step = obfuscationState + 73;
        obfuscationCounter = step % 128;
        if (charArray != null) {
            // ISO-8859-1 maps each char to one signed byte, so chars above 127 give negative
            // values before offset is added.
            bytesSource = charArray.getBytes("ISO-8859-1");
            int nextStep = obfuscationCounter + 85;
            obfuscationState = nextStep % 128;
        }
        byte bytes[] = (byte[]) bytesSource;
        char[] chars = (char[]) (intArray != null ?
                intArray.toCharArray() : charsSource);
        char table[] = YouAppiRef.table;
        int k = key;
        int index = 0;
        if (useBytes) {
            int branchStep = obfuscationCounter + 75;
            obfuscationState = branchStep % 128;
            int length = bytes.length;
            char[] decoded = new char[length];
            for (; index < length; index++) {
                int loopStep = obfuscationState + 47;
                obfuscationCounter = loopStep % 128;
                // Units are read last to first; with offset 127 a byte of 1 reads table[128], and
                // key is subtracted from that entry.
                decoded[index] = (char) (table[bytes[(length - 1 - index)] + offset] - k);
            }
            return new String(decoded);
        }
        if (!reverseOrder) {
            int length = byteArray.length;
            char[] decoded = new char[length];
            for (; index < length; index++) {
                decoded[index] = (char) (table[byteArray[(length - 1 - index)] - offset] - k);
            }
            return new String(decoded);
        }
        int branchStep = obfuscationCounter + 81;
        obfuscationState = branchStep % 128;
        int length = chars.length;
        char[] decoded = new char[length];
        // Same reversed table lookup as the int-array path, applied to the chars of intArray; a
        // null intArray leaves chars null here.
        for (int i = 0; i < length; i++) {
            decoded[i] = (char) (table[chars[(length - 1 - i)] - offset] - k);
        }
        return new String(decoded);
    }

    private int superHashCode() {
        return super.hashCode();
    }

}
