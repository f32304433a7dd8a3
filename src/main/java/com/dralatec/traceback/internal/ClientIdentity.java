/*
 * Gives each instance a client id made of a decoded prefix plus a random UUID with a decoded
 * substring removed. buildClientInfo returns a SessionIdHolder whose session id comes from the
 * config JSON, falling back to that generated id. The only constructor applies a RemoteConfig, so
 * the JSON lookup always sees the config passed in. Literal text comes from decodeString, and the
 * static counters it and buildClientInfo update are shared by every instance.
 */
package com.dralatec.traceback.internal;

import java.util.UUID;

public final class ClientIdentity extends ConfigBase {
    private static int decodeCounter = 1;
    private static int decodeIndex;
    private static short[] shortTable;
    private static byte[] byteTable = {};
    private static int decodeSeedA = 2048125931;
    private static int decodeShift = 45;
    private static int decodeSeedB = 2023083600;
    /**
     * Computed once per instance, so repeated buildClientInfo calls on one object fall back to the
     * same id, while each new instance gets a fresh UUID.
     */
    private final String clientId = decodeString(-46, -2048125816, (short) 0, (byte) 0, -2023083600).intern() + UUID.randomUUID().toString().replace(decodeString(-46, -2048125886, (short) 0, (byte) 0, -2023083599).intern(), "");

    public ClientIdentity(RemoteConfig remoteConfig) {
        applyConfig(remoteConfig);
    }

    public final SessionIdHolder buildClientInfo() {
        // optString returns the configured value when the key is present and otherwise this
        // instance's generated clientId.
        final SessionIdHolder clientInfo = new SessionIdHolder().setSessionId(this.getJson().optString(decodeString(-46, -2048125825, (short) 0, (byte) 0, -2023083598).intern(), this.clientId));
        final int temp = decodeCounter + 17;
        decodeIndex = temp % 128;
        if (temp % 2 != 0) {
            // Dereferences null on purpose, so this path throws a NullPointerException
            ((ClientIdentity) null).superHashCode();
            return clientInfo;
        }
        return clientInfo;
    }

    /**
     * Returns an empty result at once when byteTable has no entries. Otherwise the length is
     * lengthBase + decodeShift; every call here passes -46, and -46 + 45 = -1 selects reading the
     * length from the table at decodeSeedB + tableIndex, e.g. -2023083600 + 2023083600 = index 0.
     */
    private static String decodeString(int lengthBase, int charBase, short shift, byte mask, int tableIndex) {
        if (byteTable.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        int length = lengthBase + decodeShift;
        int step = 0;
        boolean fromTable;
        if (length == -1) {
            int temp = decodeIndex + 21;
            decodeCounter = temp % 128;
            fromTable = true;
        } else {
            fromTable = false;
        }
        if (fromTable) {
            if (byteTable == null) {
                length = (short) (shortTable[decodeSeedB + tableIndex] + decodeShift);
                int temp = decodeIndex + 17;
                decodeCounter = temp % 128;
            } else {
                length = (byte) (byteTable[decodeSeedB + tableIndex] + decodeShift);
            }
        }
        if (length > 0) {
            // Reading starts at the slice's last entry and walks backwards: with a base index of 0
            // and length 3, position is 0 + 3 - 2 + 1 = 2, then 1.
            int position = tableIndex + length - 2 + decodeSeedB;
            if (fromTable) {
                step = 1;
            } else {
                int temp = decodeCounter + 19;
                decodeIndex = temp % 128;
            }
            position += step;
            // The first char is charBase + decodeSeedA, and each later char adds (entry + shift)
            // XOR mask to the previous one, so the output is a running sum.
            char ch = (char) (charBase + decodeSeedA);
            sb.append(ch);
            for (int i = 1; i < length; i++) {
                int temp = decodeIndex + 97;
                decodeCounter = temp % 128;
                if (byteTable != null) {
                    ch += (byte) (byteTable[position] + shift) ^ mask;
                } else {
                    ch += (short) (shortTable[position] + shift) ^ mask;
                }
                position--;
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
