package com.dralatec.traceback.internal;

import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ListReporter {
    private static long key = -8404706210460800862L;
    private static int salt = 0;
    private static int phase = 1;
    private static int slot = 0;
    private static char mask = '\u0000';

    public static void reportList(List<String> list, SessionManager sessionManager) {
        try {
            List<String> result = new ArrayList<>();
            Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()) {
                int counter = phase + 9;
                slot = counter % 128;
                String s = iterator.next();
                // the accepted length depends on the counter parity
                int maxLength = counter % 2 != 0 ? 125 : 50;
                if (s.length() > maxLength) {
                    LogUtils.ExtLogError(decode("", 2058126728, '\0', "", "").intern(),
                            decode("", -1544830766, '\ud4cf', "", "").intern() + s
                                    + decode("", 0, '\0', "", "").intern());
                    continue;
                }
                result.add(s);
                slot = (phase + 25) % 128;
            }
            String newEventName = decode("", 0, '\0', "", "").intern();
            if (result.size() > 0) {
                sessionManager.trackEvent(newEventName, buildJson(result));
                slot = (phase + 81) % 128;
            }
        } catch (Exception e) {
            ErrorReporter.logError(decode("", 2058126728, '\0', "", "").intern(),
                    decode("", 0, '\ue7ce', "", "").intern() + list, e, true);
        }
    }

    public static void sendReport(List<String> list, SessionManager sessionManager) {
        int counter = slot + 125;
        phase = counter % 128;
        try {
            String eventName = decode("", 356215176, '\0', "", "").intern();
            if (counter % 2 == 0) {
                // throws ArithmeticException, handled by the catch below
                int trap = 78 / 0;
            }
            if (list != null && list.size() > 0) {
                int next = slot + 73;
                phase = next % 128;
                sessionManager.trackEvent(eventName, buildJson(list));
                if (next % 2 == 0) {
                    // throws ArithmeticException, handled by the catch below
                    int trap = 50 / 0;
                }
            }
        } catch (Exception e) {
            ErrorReporter.logError(decode("", 2058126728, '\0', "", "").intern(),
                    decode("", 0, '\0', "", "").intern() + list, e, true);
            return;
        }
        slot = (phase + 115) % 128;
    }

    private static JSONObject buildJson(List<String> list) {
        JSONObject json = new JSONObject();
        if (list == null || list.size() == 0) {
            return json;
        }

        JSONArray itemList = new JSONArray();
        slot = (phase + 27) % 128;
        for (String item : list) {
            itemList.put(item);
            phase = (slot + 121) % 128;
        }

        try {
            json.put(decode("", 0, '\u1938', "", "").intern(), itemList);
        } catch (JSONException e) {
            LogUtils.ExtLogError(decode("", 2058126728, '\0', "", "").intern(),
                    decode("", 2005636299, '\ub95f', "", "").intern() + e.getLocalizedMessage());
        }
        return json;
    }

    private static String decode(
        String source,
        int shift,
        char depth,
        String state,
        String tree) {
        if (source.length() < 1) return "";
        char[] roll = null;
        if (tree != null) {
            int counter = slot + 69;
            phase = counter % 128;
            roll = tree.toCharArray();
            if (counter % 2 == 0) {
                // throws NullPointerException
                int trap = ((Object[]) null).length;
            }
        }
        char[] stateChars = state != null ? state.toCharArray() : null;
        char[] sourceChars = source != null ? source.toCharArray() : null;
        char[] mixState = stateChars.clone();
        char[] mixRoll = roll.clone();
        mixState[0] = (char) (depth ^ mixState[0]);
        mixRoll[2] += (char) shift;
        int produce = sourceChars.length;
        char[] h = new char[produce];
        phase = (slot + 27) % 128;
        for (int i = 0; i < produce; i++) {
            slot = (phase + 109) % 128;
            CharMixer.mix(mixState, mixRoll, i);
            h[i] = (char) (sourceChars[i] ^ mixState[(i + 3) % 4] ^ key ^ salt ^ mask);
        }
        return new String(h);
    }
}
