/*
 * Sends one metric as a tracked event: reportMetric builds a JSON object holding the event name,
 * the count and the type, under keys produced by decodeText, and passes it to the session
 * manager's trackEvent. decodeText rebuilds a string from a slice of the static character table,
 * described by four integers, through an optional bit-doubling step, a left rotation, an optional
 * reversal and a subtraction. Both methods update the static index and counter fields, each
 * computed from the other.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetricReporter {
  private static int index;
  private static int counter = 1;
  private static char[] the_table = {};

  /**
   * A JSONException from any put is logged and the method returns before updating index, so
   * trackEvent is reached only after all three puts succeed.
   */
  public static void reportMetric(String event, double count, String type, SessionManager sessionManager) {

    JSONObject metricCountJSON = new JSONObject();
    try {
      metricCountJSON.put(decodeText("", new int[]{}, false).intern(), event);
      metricCountJSON.put(decodeText(null, new int[]{}, true).intern(), count);
      metricCountJSON.put(decodeText("", new int[]{}, true).intern(), type);

      sessionManager.trackEvent(decodeText("", new int[]{}, false).intern(), metricCountJSON);
    } catch (JSONException e) {
      LogUtils.LogError(decodeText("", new int[]{}, false).intern(), decodeText("", new int[]{}, true).intern(), e);
      return;
    }
    index = (counter + 77) % 128;
  }

  private static String decodeText(String sessionId, int[] resId, boolean equals) {
    // Without four control integers no slice can be described, so an empty string is returned.
    if (resId.length < 4) return "";
    try {
      counter = (index + 45) % 128;
      byte[] bytes = sessionId != null ? sessionId.getBytes("") : null;

      // The four integers give the table start, the slice length, a value subtracted from each
      // char, and the rotation amount.
      int b_max = resId[0];
      int len = resId[1];
      int keyLen = resId[2];
      int offset = resId[3];
      char[] charBuffer = the_table;
      char[] encoded = new char[len];
      System.arraycopy(charBuffer, b_max, encoded, 0, len);
      if (bytes != null) {
        char[] a = new char[len];
        char b, p = 0;
        for (int i = 0; i < len; i++) {
          if (bytes[i] == 1) {
            b = encoded[i];
            // Doubles the char, adds one when the byte is 1, and subtracts the previous output;
            // input 5, byte 1, previous 3 gives 8.
            b = (char) ((b << 1) + 1 - p);
            a[i] = b;
          } else {
            b = encoded[i];
            b = (char) ((b << 1) - p);
            a[i] = b;
          }

          p = a[i];
        }

        encoded = a;
      }

      if (offset > 0) {
        char[] q = new char[len];
        int x;
        for (x = 0; x < len; x++) {
          q[x] = encoded[x];
        }

        // rotate left by offset
        for (x = 0; x < len - offset; x++) {
          // With len 5 and offset 2 this fills q[2], q[3], q[4], and the wrap loop adds q[0],
          // q[1].
          encoded[x] = q[x + offset];
        }
        for (x = len - offset; x < len; x++) {
          encoded[x] = q[x - len + offset];
        }
      }

      if (equals) {
        int step = counter + 87;
        index = step % 128;
        char[] reversed = new char[len];
        int move = 0;
        while (move < len) {
          step = counter + 71;
          index = step % 128;
          if (step % 2 != 0) {
            reversed[move] = encoded[len % move * 0];
            move += 20;
            continue;
          }
          reversed[move] = encoded[len - move - 1];
          move++;
        }
        encoded = reversed;
      }

      if (keyLen > 0) {
        for (int i = 0; i < len; i++) {
          // Subtracts resId[2] directly, the same value as keyLen.
          encoded[i] -= resId[2];
        }
      }

      return new String(encoded);
    } catch (java.io.UnsupportedEncodingException e) {
      // Rethrows the checked encoding exception unchanged; the throw lets this line end the method
      // without a return value.
      throw sneakyThrow(e);
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
