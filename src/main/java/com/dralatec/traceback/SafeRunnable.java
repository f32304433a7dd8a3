package com.dralatec.traceback;

import com.dralatec.traceback.internal.ErrorReporter;

public abstract class SafeRunnable implements Runnable {

  @Override
  public final void run() {
    try {
      safeRun();
    } catch (Throwable throwable) {
      try {
        onThrowableCaught(throwable);
      } catch (Throwable someOtherThrowable) {
        // If we get a Throwable in error handler, then we
        // have no choice but to ignore it.
      }
    }
  }

  public abstract void safeRun() throws Exception;

  /**
   * Override this to handle Throwable if it occurs.
   * <br/><br/>
   * Default implementation will send message to ErrorReporter.
   *
   * @param throwable the caught Throwable.
   */
  public void onThrowableCaught(Throwable throwable) {
    ErrorReporter.logTraced(decodeText("").intern(), new StringBuilder().append(decodeText("").intern()).append(getClass().getName()).toString(), new StringBuilder().append(decodeText("").intern()).append(getClass().getName()).append(decodeText("").intern()).toString(), throwable);
    LogUtils.LogError(decodeText("").intern(), new StringBuilder().append(decodeText("").intern()).append(getClass().getName()).toString());
    LogUtils.LogError(decodeText("").intern(), decodeText("").intern(), throwable);
  }

  private static long decodeKey = 8667977335815890068L;

  // Decodes an encoded string whose first character is the key
  private static String decodeText(String encoded) {
    if (encoded.length() < 1) return "";
    char[] chars = encoded.toCharArray();
    char key = chars[0];
    char[] res = new char[chars.length - 1];
    for (int i = 1; i < chars.length; i++) {
      res[i - 1] = (char) (chars[i] ^ i * key ^ decodeKey);
    }
    return new String(res);
  }
}
