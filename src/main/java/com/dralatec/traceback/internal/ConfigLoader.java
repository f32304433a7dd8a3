/*
 * Carries one string from an Intent through SharedPreferences into an attribution report.
 * saveIntentExtra copies a string extra into preferences only while nothing is stored. start later
 * reads that value and, on the main thread, reports it together with the key/value pairs that
 * parseEntries splits out of it, then clears it. Every key, separator and log text comes from
 * decodeString, which shares the static rotation counters with the other methods.
 */
package com.dralatec.traceback.internal;

import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance state; its only fields are the static key table and the counters shared by all
 * its methods.
 */
public final class ConfigLoader implements AttributionSource {

    @Override
    public final void start(final Context context, final AttributionReporter reporter) {

        // Read on the calling thread before posting, so the task sees the value as it was when
        // start ran; a null makes the posted task return without reporting.
        final String referer = TracebackUtils.getPreferences(context).getString(decodeString(new int[]{67210448, -1112473384, 1281373936, 221978425}, 8).intern(), null);
        MainThreadPoster.post(new SafeRunnable() {
            // Tables and offsets read only by decodeKey; shortTable stays null because byteTable
            // is set, so the byte branches are the ones used.
            private byte[] byteTable = { 71, -63, 82, 71, -75, 83, -63, -75, 0, 0 };
            private short[] shortTable;
            private int offset = 41, seed = -820603848, charBase = -595265327, stepIndex = 1, stepCounter;

            @Override
            public final void safeRun() {
                stepCounter = ((stepIndex + 89) % 128);
                if ((stepIndex + 89) % 2 != 0) {
                    // stepIndex always stays odd, so this branch is never taken
                    ((SafeRunnable) null).hashCode();
                    if (referer == null) {
                        return;
                    }
                } else if (referer == null) {
                    return;
                }
                // The raw string goes in under its own key before the parsed pairs are added, so a
                // parsed key equal to that key would replace the raw entry.
                Map<String, Object> extras = new HashMap<>();
                extras.put(decodeKey(-33, 820603848, (byte) -50, (short) 124, 595265441).intern(), referer);
                extras.putAll(parseEntries(referer));
                // The report carries the event name, the merged extras map and null as its third
                // argument.
                reporter.report(decodeKey(-39, 820603855, (byte) -91, (short) -9, 595265430).intern(), extras, null);
                // Clearing after the report means a later start finds null and reports nothing
                // until saveIntentExtra stores a new value.
                TracebackUtils.getPreferences(context).edit().putString(decodeString(new int[]{67210448, -1112473384, 1281373936, 221978425}, 8 )
                                                    .intern(), null).apply();
                stepIndex = ((stepCounter + 3) % 128);
            }

            // Each char is the previous one plus a table entry, read backwards from the cursor
            private String decodeKey(int n0, int n1, byte n2, short n3, int n4) {
                StringBuilder builder = new StringBuilder();
                // The length is n0 + offset: n0 = -33 gives 8 chars and n0 = -39 gives 2, while
                // only n0 = -42 (len -1) makes the length come from the table.
                int cursor, len = n0 + offset;
                boolean lengthFromTable = len == -1;
                if (lengthFromTable) {
                    if (byteTable == null) {
                        len = (short) (shortTable[seed + n1] + offset);
                    } else {
                        len = (byte) (byteTable[seed + n1] + offset);
                    }
                }
        
                if (len > 0) {
                    // The cursor starts at the last table entry to use: for the first call
                    // 820603848 + 8 - 2 - 820603848 = 6, so the seven later chars read
                    // byteTable[6] down to byteTable[0]; the second call starts at 7 and reads one
                    // entry.
                    cursor = n1 + len - 2 + seed + (lengthFromTable ? 1 : 0);
                    char current = (char) (n4 + charBase);
                    builder.append(current);
                    for (int i = 1; i < len; i++) {
                        stepCounter = ((stepIndex + 63) % 128);
                        if (byteTable != null) {
                            stepCounter = ((stepIndex + 13) % 128);
                            // Each step adds (entry + n3) XOR n2 to the running char, so a wrong
                            // table entry shifts every char after it.
                            current += (byte) (byteTable[cursor] + n3) ^ n2;
                        } else {
                            current += (short) (shortTable[cursor] + n3) ^ n2;
                        }
                        cursor--;
                        builder.append(current);
                        stepIndex = ((stepCounter + 117) % 128);
                    }
                }
        
                return builder.toString();
            }
        });
        // Advances the shared static counters after posting; the posted task itself runs later.
        rotationIndex = ((rotationCounter + 75) % 128);
        if ((rotationCounter + 75) % 2 == 0) {
            // rotationCounter always stays even, so this branch is never taken
            int length = ((Object[]) null).length;
        }
    }

    static Map<String, String> parseEntries(String referrer) {
        Map<String, String> map = new HashMap<>();
        // An empty input splits into one empty piece, which has no value and so is logged rather
        // than stored.
        String[] vars = referrer.split(decodeString(new int[]{130693719, 1651022486}, 1).intern());
        for (int i = 0, count = vars.length; i < count; ++i) {
            rotationIndex = ((rotationCounter + 39) % 128);
            try {
                String[] matchers = vars[i].split(decodeString(new int[]{-1134710647, -1807082571}, (rotationCounter + 39) % 2 != 0 ? 1 : 0).intern());
                // A piece with more than two parts keeps only the first two, and a repeated key
                // keeps the value of its last piece.
                map.put(matchers[0], matchers[1]);
            } catch (Exception exception) {
                // A piece without a value throws on matchers[1], is logged with the piece
                // appended, and the loop continues with the next piece.
                LogUtils.LogError(decodeString(new int[]{173600797, 1502295461, -1960157975, -676021815, -751703164, -1117151691, -108672153, -1314852282, -348200410, 844326867, -1537521748, -940129419, -234803752, -802361047, 1391895538, -1875687999, -1277671319, 1728020807}, 33).intern(), decodeString(new int[]{-217865791, -562811822, -78957757, 1143991780, 1037402831, -413335640, 162389084, -1511222325, 748173627, -449921273, 299467623, 1692374147}, 23).intern() + vars[i], exception);
            }
            rotationIndex = ((rotationCounter + 7) % 128);
        }
        rotationIndex = ((rotationCounter + 115) % 128);
        return map;
    }

    public static void saveIntentExtra(final Context context, final Intent intent) {
        // A null intent is ignored without touching preferences.
        if (intent != null) {
            rotationIndex = ((rotationCounter + 109) % 128);
            try {
                // Both parity branches return when a value is already stored, so a saved string
                // stays until start clears it.
                if ((((rotationCounter + 109) % 2 == 0 ? !(TracebackUtils.getPreferences(context).getString(decodeString(new int[]{67210448, -1112473384, 1281373936, 221978425}, 94).intern(), null) != null)
                        : TracebackUtils.getPreferences(context).getString(decodeString(new int[]{67210448, -1112473384, 1281373936, 221978425}, 8).intern(), null) == null)
                != true)) {
                    rotationIndex = ((rotationCounter + 1) % 128);
                    return;
                }
                rotationIndex = ((rotationCounter + 37) % 128);
                String referer = intent.getStringExtra(decodeString(new int[]{67210448, -1112473384, 1281373936, 221978425}, 8 ).intern());
                if ((referer == null ? true : false)) return;
                // apply writes without returning a result; any failure in this block is caught
                // below instead of reaching the caller.
                rotationIndex = ((rotationCounter + 39) % 128);
                (((rotationCounter + 39) % 2 == 0 ? TracebackUtils.getPreferences(context).edit().putString(decodeString(new int[]{67210448, -1112473384, 1281373936, 221978425}, 55 )
                        .intern(), referer) : TracebackUtils.getPreferences(context).edit().putString(decodeString(new int[]{67210448, -1112473384, 1281373936, 221978425}, 8 ).intern(), referer))).apply();
            } catch (Throwable err) {
                // Logs two entries under the same tag: a fixed message, then a second one that
                // carries the throwable.
                LogUtils.LogError(decodeString(new int[]{173600797, 1502295461, -1960157975, -676021815, -751703164, -1117151691, -108672153, -1314852282, -348200410, 844326867, -1537521748, -940129419, -234803752, -802361047, 1391895538, -1875687999, -1277671319, 1728020807}, 33).intern(), decodeString(new int[]{-217865791, -562811822, -985879240, -1538524747, -299514867, 1977488007, -759512798, 85481961, -53299345, 1129512224, 1060625676, 1681384328, -401303763, -1342921307, 737669618, -562601417, -1277671319, 1728020807}, 33).intern());
                LogUtils.LogError(decodeString(new int[]{173600797, 1502295461, -1960157975, -676021815, -751703164, -1117151691, -108672153, -1314852282, -348200410, 844326867, -1537521748, -940129419, -234803752, -802361047, 1391895538, -1875687999, -1277671319, 1728020807}, 33).intern(), decodeString(new int[]{-1801536851, -1512070219, 654225349, 1214658025}, 8 ).intern(), err);
            }
        }
    }

    /**
     * Cloned by every decodeString call, so no call sees key words altered by an earlier one.
     */
    private static int keyTable[] = {182361817, -1983641634, -1132926091, 937779078, 2123974668, 335219797, -554856800,
            1431774080, -941194202, 2011454579, 226774623, 116831701, 1654037703, -1070668206, 2123690956, -1485489074,
            1391995217, 651372845};
    /**
     * Shared by start and every static method; each update wraps modulo 128, and the parity of
     * rotationCounter picks between branch variants.
     */
    static int rotationIndex = 1, rotationCounter;

    // Every two ints hold four chars, deciphered in place with a copy of the key table
    static String decodeString(int values[], int length) {
        rotationCounter = ((rotationIndex + 65) % 128);
        char result[] = new char[4];
        char outArray[] = new char[values.length << 1];
        int consts[] = keyTable.clone();
        // Takes two ints per pass while i < values.length, so values must hold an even count of
        // ints.
        for (int i = 0; ((i < values.length) ? 49 : 9) != 9; ) {
            // Each int yields its high 16 bits then its low 16 bits as chars: 0x00410042 gives
            // 0x0041 then 0x0042.
            result[0] = (char) (values[i] >> 16);
            result[1] = (char) values[i];
            result[2] = (char) (values[i + 1] >> 16);
            result[3] = (char) values[i + 1];
            XteaCipher.processBlock(result, consts, false);
            outArray[i << 1] = result[0];
            outArray[(i << 1) + 1] = result[1];
            outArray[(i << 1) + 2] = result[2];
            outArray[(i << 1) + 3] = result[3];
            i += 2;
            rotationCounter = ((rotationIndex + 93) % 128);
        }
        // length trims the output and must not exceed twice values.length; four ints give at most
        // 8 chars.
        return new String(outArray, 0, length);
    }
}
