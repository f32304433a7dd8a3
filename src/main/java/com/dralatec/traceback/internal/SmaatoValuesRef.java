package com.dralatec.traceback.internal;

import com.smaato.soma.bannerutilities.constant.Values;

import lombok.SneakyThrows;

/**
 * Describes the Smaato values SDK class: getClassName returns an interned name from decode, and
 * getAdapterClass returns the Values class literal. decode maps each input unit, taken from last
 * to first, through the static char table and subtracts key. The useBytes and reverseOrder flags
 * pick whether the units come from a Latin-1 byte encoding, an int array or a string's chars.
 */
public final class SmaatoValuesRef implements SdkDescriptor {

    private static boolean useBytes = true;

    private static char table[] = {};

    private static int key = 200;

    private static boolean reverseOrder = true;

    private static int obfuscationCounter = 1;
    private static int obfuscationState;

    @Override
    public String getClassName() {
        int step = obfuscationState + 27;
        obfuscationCounter = step % 128;
        // Step parity picks the table offset: 35 when even, 127 when odd.
        String className = decode(null, step % 2 == 0 ? 35 : 127,
                null, "").intern();
        return className;
    }

    @Override
    public Class getAdapterClass() {
        int step = obfuscationState + 61;
        obfuscationCounter = step % 128;
        Class<Values> adapterClass = Values.class;
        int nextStep = obfuscationState + 121;
        obfuscationCounter = nextStep % 128;
        if (nextStep % 2 == 0) {
            // deliberately throws when reached
            int length = ((Object[]) null).length;
        }
        return adapterClass;
    }

    /**
     * Lets the checked exception that getBytes(String) declares for an unknown charset escape
     * without a throws clause.
     */
    @SneakyThrows
    private static String decode(int shortArray[], int offset, String charArray, String byteArray) {
        Object bytesSource = byteArray;
        Object charsSource = charArray;
        int index = 0;
        if (byteArray != null) {
            // ISO-8859-1 gives one byte per char; bytes are signed, so char values above 127
            // become negative before offset is added.
            bytesSource = byteArray.getBytes("ISO-8859-1");
            int step = obfuscationCounter + 37;
            obfuscationState = step % 128;
        }
        byte bytes[] = (byte[]) bytesSource;
        char chars[] = (char[]) (charArray != null ?
                charArray.toCharArray() : charsSource);
        char table[] = SmaatoValuesRef.table;
        int k = key;
        if (useBytes) {
            int step = obfuscationState + 83;
            obfuscationCounter = step % 128;
            int length = bytes.length;
            char[] decoded = new char[length];
            for (; index < length; index++) {
                // Output index 0 reads the last byte, so the text is reversed; for length 3,
                // decoded[0] uses bytes[2] and decoded[2] uses bytes[0].
                decoded[index] = (char) (table[bytes[(length - 1 - index)] + offset] - k);
            }
            return new String(decoded);
        }
        // Only reached when useBytes is false; this path then needs a non-null shortArray.
        if (!reverseOrder) {
            int length = shortArray.length;
            char[] decoded = new char[length];
            int step = obfuscationState + 61;
            obfuscationCounter = step % 128;
            for (; index < length; index++) {
                decoded[index] = (char) (table[shortArray[(length - 1 - index)] - offset] - k);
            }
            return new String(decoded);
        }
        int length = chars.length;
        char[] decoded = new char[length];
        while (index < length) {
            int step = obfuscationState + 11;
            obfuscationCounter = step % 128;
            if (step % 2 == 0) {
                decoded[index] = (char) (table[chars[(length / 1 - index)] >>> offset] >> k);
                index += 15;
                continue;
            }
            decoded[index] = (char) (table[chars[(length - 1 - index)] - offset] - k);
            index++;
        }
        return new String(decoded);
    }
}
