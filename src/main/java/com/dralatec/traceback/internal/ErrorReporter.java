/*
 * Logs errors through LogUtils and passes them on to one EventDispatcher held in a shared static
 * weak reference. The public entry points read a caller line number from the current thread's
 * stack trace at a fixed depth. They then funnel into dispatchLog, which can log and then calls
 * the listener's dispatchError. reportRemote instead calls the listener's sendEvent directly.
 * setListener must run before any dispatch, or the listener lookup fails inside a catch that
 * swallows every Throwable. Most methods also advance the shared counters rotationCounter and
 * rotationIndex modulo 128.
 */
package com.dralatec.traceback.internal;

import android.text.TextUtils;
import android.util.Log;

import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * A simple log manager.
 */
final public class ErrorReporter {

    /**
     * Weak, so the reporter does not keep the listener alive; get() may return null once it is
     * collected, which both dispatch paths check.
     */
    private static WeakReference<EventDispatcher> listenerRef;

	/**
	 * Kept in 0..127 by the modulo 128 applied on every update.
	 */
	private static int rotationCounter;

	/**
	 * Starts at 1, so the first setListener computes 1 + 55 = 56, stores 56 in rotationCounter and
	 * takes the even early return.
	 */
	private static int rotationIndex = 1;

	public static void setListener(EventDispatcher listener) {
		// Replaces any earlier listener; only the newest one receives events.
		listenerRef = new WeakReference<>(listener);
		int result;
		result = rotationIndex + 55;
		rotationCounter = result % 128;
		if (result % 2 == 0) {
			return;
		}
		((ErrorReporter) null).superHashCode();
	}

	/**
	 * Returns the root cause of this <code>throwable</code> object.
	 * <p/>
	 * This method is short for the following piece of code:
	 * <pre>
	 * while (throwable.getCause() != null) {
	 * 	throwable = throwable.getCause();
	 * }
	 * </pre>
	 *
	 * @return {@link java.lang.Throwable} root cause
	 */
	static public Throwable rootCause(Throwable t) {
		// Walks getCause() until it returns null and returns that last throwable; t must not be
		// null.
		while (true) {
			int result;
			if (t.getCause() == null) {
				result = rotationCounter + 27;
				rotationIndex = result % 128;
				return t;
			}
			result = rotationIndex + 81;
			rotationCounter = result % 128;
			t = t.getCause();
			if (result % 2 != 0) {
				((ErrorReporter) null).superHashCode();
			}
			result = rotationIndex + 69;
			rotationCounter = result % 128;
		}
	}

	/**
	 * Log and send error log event.
	 *
	 * @param tag     Tag for <code>android.util.Log</code>
	 * @param message Message print in <code>android.util.Log</code>
	 * @param e       Error cause
	 */
	public static void logError(String tag, String message, Throwable e, boolean ext) {
		int result;
		result = rotationIndex + 5;
		rotationCounter = result % 128;
		try {
			// The parity of rotationIndex + 5 picks the traced flag; with rotationIndex 1 the sum
			// is 6, which is even, so traced is false.
			if (result % 2 == 0) {
				logErrorWithTrace(tag, message, e, ext, false);
			} else {
				logErrorWithTrace(tag, message, e, ext, true);
			}
		} catch (Throwable ignored) {
		}
	}

    public static void logErrorWithTrace(String tag, String message, Throwable e, boolean ext, boolean traced) {
    	int result;
		try {
			// Frame index 4 is a fixed depth above this method, so calling it directly rather than
			// through logError reports a different caller's line; a shorter stack throws into the
			// catch and nothing is logged.
			int lineNumber = Thread.currentThread().getStackTrace()[4].getLineNumber();
			// The ext path logs the message with ExtLogError and logs the throwable separately
			// only when it is non-null; the other path first logs a line-number prefix, then the
			// message together with e.
			if (ext) {
				LogUtils.ExtLogError(tag, message);
				if (e != null) {
					result = rotationIndex + 117;
					rotationCounter = result % 128;
					LogUtils.LogError(tag, decodeString(new int[]{}, 8).intern(), e);
					result = rotationIndex + 41;
					rotationCounter = result % 128;
				}
			} else {
				LogUtils.LogError(tag, decodeString(new int[]{}, 19).intern() + lineNumber);
				LogUtils.LogError(tag, message, e);
				result = rotationIndex + 35;
				rotationCounter = result % 128;
			}
			// logIt is false so dispatchLog does not log a second time; traced becomes the
			// listener's forErrorTracker flag.
			dispatchLog(tag, message, decodeString(new int[]{}, 10).intern() + lineNumber, lineNumber, e, null, false, traced);
		} catch (Throwable ignored) {
			return;
		}
		result = rotationCounter + 37;
		rotationIndex = result % 128;
		if (result % 2 == 0) {
			int index = 74 / 0;
		}
	}
	
	public static void logJsonError(String tag, String message, String stacktrace, Throwable e, JSONObject json) {
		int result;
		result = rotationCounter + 117;
		rotationIndex = result % 128;
		try {
			// Uses frame index 5, one deeper than the other entry points; logIt is true, so
			// dispatchLog writes the log lines before dispatching.
			dispatchLog(tag, message, stacktrace, Thread.currentThread().getStackTrace()[5].getLineNumber(), e, json, true, false);
		} catch (Throwable ignored) {
			return;
		}
		result = rotationIndex + 81;
		rotationCounter = result % 128;
        if (result % 2 != 0) {
            int length = ((Object[]) null).length;
        }
	}

	public static void logTraced(String tag, String message, String traceKey, Throwable e) {
		int result;
		result = rotationIndex + 119;
		rotationCounter = result % 128;
		try {
			// The traceKey is passed unchanged and logIt is false, so only the listener receives
			// this error and nothing is written to the log here.
			dispatchLog(tag, message, traceKey, Thread.currentThread().getStackTrace()[4].getLineNumber(), e, null, false, false);
		} catch (Throwable ignored) {
			return;
		}
		result = rotationCounter + 73;
		rotationIndex = result % 128;
	}

	/**
	 * Optionally logs the error, then hands it with its stack trace to the registered listener.
	 */
	private static void dispatchLog(String tag,
									final String message,
									String traceKey,
									int lineNumber,
									Throwable e, JSONObject json, boolean logIt, boolean forErrorTracker) {
		int result;
		try {
			if (logIt) {
				// The line number is appended to traceKey before logging, so the listener receives
				// the extended key only on this path.
				traceKey = traceKey + decodeString(new int[]{}, 1).intern() + lineNumber;
				LogUtils.LogError(tag, decodeString(new int[]{}, 11).intern() + traceKey + decodeString(new int[]{}, 13).intern());
				LogUtils.LogError(tag, message, e);
				result = rotationCounter + 55;
				rotationIndex = result % 128;
			}

			// A collected or never-set listener ends dispatch here, after any logging above.
			EventDispatcher listener = listenerRef.get();
			if (listener == null) {
				return;
			}
			result = rotationIndex + 55;
			rotationCounter = result % 128;
			if (result % 2 == 0) {
				// Both branches make the same call; the parity only decides which return is taken.
				// Log.getStackTraceString gives an empty string for a null e.
				listener.dispatchError(tag, message, traceKey, Log.getStackTraceString(e), json, forErrorTracker);
				return;
			}
			listener.dispatchError(tag, message, traceKey, Log.getStackTraceString(e), json, forErrorTracker);
		} catch (Throwable ignored) {
			return;
		}
		try {
			int index = 37 / 0;
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Send the error manually.
	 */
	public static void reportRemote(String tag, String message, String traceKey, String remoteMessage) {
		int result;
		try {
			int lineNumber = Thread.currentThread().getStackTrace()[4].getLineNumber();
			// A null or empty traceKey returns before any logging or sending.
			if (TextUtils.isEmpty(traceKey)) {
				return;
			}
	        String fullTraceKey = traceKey + decodeString(new int[]{}, 1).intern() + lineNumber;
			LogUtils.LogError(tag, decodeString(new int[]{}, 11).intern() + fullTraceKey + decodeString(new int[]{}, 13).intern());
			String suffix;
			// Without a remote message no suffix is logged, and the listener still receives null
			// as remoteMessage.
			if (remoteMessage == null) {
				suffix = "";
			} else {
				suffix = decodeString(new int[]{}, 1).intern() + remoteMessage;
				result = rotationCounter + 57;
				rotationIndex = result % 128;
			}
			LogUtils.LogError(tag, message + suffix);
	        EventDispatcher listener = listenerRef.get();
	        if (listener != null) {
	            result = rotationCounter + 119;
	            rotationIndex = result % 128;
	            // Uses sendEvent rather than dispatchError and passes the line-extended key.
	            listener.sendEvent(tag, message, fullTraceKey, remoteMessage);
	        }
		} catch (Throwable ignored) {
			return;
		}
		result = rotationCounter + 41;
		rotationIndex = result % 128;
		if (result % 2 == 0) {
			((ErrorReporter) null).superHashCode();
		}
	}

    /**
     * Decode string.
     *
     * @param encoded encoded integer array.
     */
    private static String decodeString(int[] encoded, int len) {
    	// Each int yields two chars, so fewer than len chars available returns early.
    	if (encoded.length << 1 < len) return "";
    	rotationCounter = (rotationIndex + 113) % 128;
    	char[] tempData = new char[4];
    	char[] out = new char[encoded.length << 1];
    	// Copied so that any change processBlock makes to the key does not reach the shared
    	// keyWords.
    	int[] key = keyWords.clone();
    	rotationCounter = (rotationIndex + 77) % 128;
        int outIdx = 0;
        // Each pair of ints becomes four chars, the high and low 16 bits of each int. That block
        // goes through XteaCipher.processBlock, and the output is cut to len chars.
        for (int idx = 0; idx < encoded.length; idx += 2) {
            tempData[0] = (char) (encoded[idx] >> 16);
            tempData[1] = (char) encoded[idx];
            tempData[2] = (char) (encoded[idx + 1] >> 16);
            tempData[3] = (char) encoded[idx + 1];
            XteaCipher.processBlock(tempData, key, false);
            out[outIdx++] = tempData[0];
            out[outIdx++] = tempData[1];
            out[outIdx++] = tempData[2];
            out[outIdx++] = tempData[3];
        }
        return new String(out, 0, len);
    }

    private static int[] keyWords = {};

    /**
     * Returns Object's identity-based hash code.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
