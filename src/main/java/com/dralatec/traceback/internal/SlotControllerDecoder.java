/*
 * Reports SlotController.class and a name produced by unhex, which passes a fixed string and a
 * long key to CipherTables.get and then unmasks every character after the first four. Each method
 * steps the shared counters idx and idx2 modulo 128, and an odd or even sum sends some calls into
 * an exception.
 */
package com.dralatec.traceback.internal;

import com.lifestreet.android.lsmsdk.SlotController;

/**
 * Decodes its name with a keyed XOR and reports the LifeStreet SlotController class.
 */
public final class SlotControllerDecoder implements SdkDescriptor {

    private static long key = -8260846747844136419L;
    private static int idx;
    private static int idx2 = 1;

    @Override public final String getClassName() {
        int sum = idx + 51;
        idx2 = sum % 128;
        String result;
        if (sum % 2 == 0) {
            result = unhex("").intern();
            // deliberately faults on this branch
            try {
                int trap = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            result = unhex("").intern();
        }
        return result;
    }

    @Override public final Class getAdapterClass() {
        // Called first, idx2 is 1, so sum is 62, even, and the class is returned.
        int sum = idx2 + 61;
        idx = sum % 128;
        Class<SlotController> c;
        if (sum % 2 != 0) {
            c = SlotController.class;
            try {
                int trap = 85 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            c = SlotController.class;
        }
        return c;
    }

    private static String unhex(String src) {
        if (src.length() < 4) return "";
        char[] inp = null;
        if (src != null) {
            int sum = idx + 63;
            idx2 = sum % 128;
            int parity = sum % 2;
            inp = src.toCharArray();
        }
        char[] out = CipherTables.get(key, inp);
        int sum = idx2 + 111;
        idx = sum % 128;
        int parity = sum % 2;
        // the first four characters are the per-position mask
        for (int i = 4; i < out.length; i++) {
            // The first four chars are never rewritten, so the mask stays fixed; at i = 4 the key
            // term is 0, and at i = 5 it is the low 16 bits of key.
            out[i] = (char) (out[i] ^ out[i % 4] ^ key * (i - 4));
        }
        return new String(out, 4, out.length - 4);
    }
}
