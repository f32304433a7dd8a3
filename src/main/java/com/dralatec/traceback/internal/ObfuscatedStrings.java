/*
 * Holds two SdkDescriptor implementations that each report an InneractiveAdManager class, from two
 * different packages, and decode a name at call time. InneractiveDecoder XORs a char table with a
 * salt and a multiple of a long key; SubstitutionDecoder maps bytes or chars through a lookup
 * table, subtracts a shift and reverses their order. Within each class, the decoding and reporting
 * methods step the static counters seed and counter modulo 128, and their parity picks branches,
 * some of which end in an exception.
 */
package com.dralatec.traceback.internal;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;

/**
 * Descriptors that decode their SDK name at call time and report the SDK's class.
 */
public final class ObfuscatedStrings {

    // -------------------------------------------------------------------------
    // InneractiveDecoder
    // -------------------------------------------------------------------------
    public static final class InneractiveDecoder implements SdkDescriptor {
        private static int seed;
        private static int counter = 1;
        private static char[] enc = new char[55];
        private static long xk = 8161997322138796587L;

        /**
         * From the initial state, sum is 11, decrypt leaves counter at 123, next is 232 and even,
         * and the result is returned without the fault.
         */
        @Override public final String getClassName() {
            int sum = seed + 11;
            counter = sum % 128;
            int parity = sum % 2;
            String result = decrypt((char) 0, 0, 55).intern();
            int next = counter + 109;
            seed = next % 128;
            if (next % 2 == 0) {
                return result;
            }
            // deliberately faults on this branch
            try {
                ((InneractiveDecoder) null).superHashCode();
                return result;
            } catch (Throwable e) {
                throw e;
            }
        }

        @Override public final Class getAdapterClass() {
            // counter is 1 initially and 123 after one getClassName call, giving sums of 38 and
            // 160, both even, so both return the class.
            int sum = counter + 37;
            seed = sum % 128;
            Class<InneractiveAdManager> c;
            if (sum % 2 != 0) {
                c = InneractiveAdManager.class;
                try {
                    int trap = 42 / 0;
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                c = InneractiveAdManager.class;
            }
            return c;
        }

        /**
         * offset + len must not exceed enc.length; getClassName passes 0 and 55, which matches the
         * 55-entry table.
         */
        private static String decrypt(char salt, int offset, int len) {
            int sum = counter + 3;
            seed = sum % 128;
            int parity = sum % 2;
            char[] buf = new char[len];
            int next = counter + 19;
            seed = next % 128;
            if (next % 2 != 0) {}
            int i = 0;
            while (i < len) {
                int step = seed + 103;
                counter = step % 128;
                int stepParity = step % 2;
                // i * xk is long arithmetic, and the cast keeps only the low 16 bits of the XOR;
                // at i = 0 the product is 0, so the first char is enc[offset] ^ salt.
                buf[i] = (char) (int) (enc[offset + i] ^ i * xk ^ salt);
                i++;
                int after = seed + 93;
                counter = after % 128;
                if (after % 2 == 0) {}
            }
            return new String(buf);
        }

        /**
         * Only called on a null reference, so the call throws NullPointerException before the body
         * runs.
         */
        private int superHashCode() {
            return super.hashCode();
        }
    }

    // -------------------------------------------------------------------------
    // SubstitutionDecoder
    // -------------------------------------------------------------------------
    public static final class SubstitutionDecoder implements SdkDescriptor {
        private static int counter = 1;
        private static int seed;
        private static int shift = 12;
        private static char[] alpha = {};
        private static boolean useCharSource = true;
        private static boolean useByteSource = true;

        @Override public final String getClassName() {
            int sum = counter + 105;
            seed = sum % 128;
            // counter starts at 1, so sum is 106, even, and the first call passes 127.
            int sel = (sum % 2 != 0) ? 114 : 127;
            return decode(null, sel, null, "").intern();
        }

        @Override public final Class getAdapterClass() {
            int sum = seed + 93;
            counter = sum % 128;
            int parity = sum % 2;
            Class<com.inneractive.api.ads.sdk.InneractiveAdManager> c = com.inneractive.api.ads.sdk.InneractiveAdManager.class;
            int next = seed + 87;
            counter = next % 128;
            int nextParity = next % 2;
            return c;
        }

        private static String decode(int[] codes, int off, String charSource, String byteSource) {
            try {
                int sum = seed + 117;
                counter = sum % 128;
                int parity = sum % 2;
                // getBytes with a charset name can throw the checked UnsupportedEncodingException,
                // which is why the body sits in a try whose catch goes through rethrow.
                byte[] raw = (byteSource != null) ? byteSource.getBytes("ISO-8859-1") : null;
                char[] strChars = null;
                if (charSource != null) {
                    strChars = charSource.toCharArray();
                    int next = counter + 107;
                    seed = next % 128;
                    int nextParity = next % 2;
                }
                char[] table = alpha;
                int sh = shift;
                // Sources are tried in a fixed order: bytes first, then the string's chars, then
                // the int codes; the first enabled one ends the method.
                if (useByteSource) {
                    int next = counter + 55;
                    seed = next % 128;
                    int nextParity = next % 2;
                    int len = raw.length;
                    char[] out = new char[len];
                    for (int i = 0; i < len; i++) {
                        // Bytes are signed, so the table index is the byte value plus off, from
                        // off - 128 to off + 127; reading raw from the end reverses the output.
                        out[i] = (char) (table[raw[len - 1 - i] + off] - sh);
                    }
                    return new String(out);
                }
                if (useCharSource) {
                    int len = strChars.length;
                    char[] out = new char[len];
                    int next = counter + 9;
                    seed = next % 128;
                    if (next % 2 != 0) {}
                    for (int i = 0; i < len; i++) {
                        int step = counter + 3;
                        seed = step % 128;
                        int stepParity = step % 2;
                        // Unlike the byte path, off is subtracted from each char here.
                        out[i] = (char) (table[strChars[len - 1 - i] - off] - sh);
                    }
                    return new String(out);
                }
                int len = codes.length;
                char[] out = new char[len];
                for (int i = 0; i < len; i++) {
                    int step = counter + 69;
                    seed = step % 128;
                    int stepParity = step % 2;
                    out[i] = (char) (table[codes[len - 1 - i] - off] - sh);
                }
                String result = new String(out);
                int last = counter + 59;
                seed = last % 128;
                if (last % 2 != 0) {
                    // deliberately faults on this branch
                    try {
                        int trap = 4 / 0;
                        return result;
                    } catch (Throwable e) {
                        throw e;
                    }
                }
                return result;
            } catch (Throwable thrown) {
                // Wrapping the call in throw lets the compiler see that this path ends, though
                // rethrow itself never returns.
                throw rethrow(thrown);
            }
        }

        // Rethrows any throwable, checked or not, without declaring it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // T is inferred as RuntimeException at the call site, so the unchecked cast passes the
            // compiler while the original throwable is thrown unchanged.
            throw (T) thrown;
        }
    }
}
