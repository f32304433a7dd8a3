package com.dralatec.traceback.internal;

import com.mopub.common.MoPub;

/**
 * Decodes its name with a digraph table and reports the MoPub SDK class.
 */
public final class MoPubDecoder implements SdkDescriptor {

    private static char mask = '\u0004';
    private static int idx;
    private static int idx2 = 1;
    private static char[] table = {};

    @Override public final String getClassName() {
        int sum = idx + 67;
        idx2 = sum % 128;
        int len;
        int ofs;
        if (sum % 2 == 0) {
            len = 115;
            ofs = 98;
        } else {
            len = 22;
            ofs = 19;
        }
        return parse("", len, (byte) ofs).intern();
    }

    @Override public final Class getAdapterClass() {
        int sum = idx2 + 7;
        idx = sum % 128;
        Class<MoPub> c;
        if (sum % 2 == 0) {
            c = MoPub.class;
        } else {
            c = MoPub.class;
            // deliberately faults on this branch
            try {
                int trap = 63 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        int next = idx2 + 37;
        idx = next % 128;
        int nextParity = next % 2;
        return c;
    }

    private static String parse(String src, int len, byte ofs) {
        if (src.length() < len) return "";
        char[] inp = (src != null) ? src.toCharArray() : null;
        char[] tbl = table;
        char k = mask;
        char[] out = new char[len];
        // an odd trailing character is shifted on its own
        if (len % 2 != 0) {
            int sum = idx2 + 97;
            idx = sum % 128;
            int parity = sum % 2;
            len--;
            out[len] = (char) (inp[len] - ofs);
        }
        if (len > 1) {
            int sum = idx2 + 119;
            idx = sum % 128;
            int parity = sum % 2;
            for (int i = 0; i < len; i += 2) {
                int step = idx + 15;
                idx2 = step % 128;
                char c1, c2;
                if (step % 2 == 0) {
                    c1 = inp[i];
                    c2 = inp[i << 1];
                } else {
                    c1 = inp[i];
                    c2 = inp[i + 1];
                }
                if (c1 == c2) {
                    int same = idx2 + 51;
                    idx = same % 128;
                    if (same % 2 != 0) {
                        out[i] = (char) (c1 % ofs);
                        out[i - 1] = (char) (c2 - ofs);
                    } else {
                        out[i] = (char) (c1 - ofs);
                        out[i + 1] = (char) (c2 - ofs);
                    }
                } else {
                    int r1 = CharIndexer.row(c1, k);
                    int cl1 = CharIndexer.col(c1, k);
                    int r2 = CharIndexer.row(c2, k);
                    int cl2 = CharIndexer.col(c2, k);
                    if (cl1 == cl2) {
                        int rr1 = CharIndexer.wrap(r1, k);
                        int rr2 = CharIndexer.wrap(r2, k);
                        int ni1 = CharIndexer.at(rr1, cl1, k);
                        int ni2 = CharIndexer.at(rr2, cl2, k);
                        out[i] = tbl[ni1];
                        out[i + 1] = tbl[ni2];
                    } else if (r1 == r2) {
                        int cc1 = CharIndexer.wrap(cl1, k);
                        int cc2 = CharIndexer.wrap(cl2, k);
                        int ni1 = CharIndexer.at(r1, cc1, k);
                        int ni2 = CharIndexer.at(r2, cc2, k);
                        out[i] = tbl[ni1];
                        out[i + 1] = tbl[ni2];
                    } else {
                        int ni1 = CharIndexer.at(r1, cl2, k);
                        int ni2 = CharIndexer.at(r2, cl1, k);
                        out[i] = tbl[ni1];
                        out[i + 1] = tbl[ni2];
                    }
                }
            }
        }
        return new String(out);
    }
}
