/*
 * Lazily reads one string from private SharedPreferences and caches it in static, unsynchronized
 * fields. On first use a Class.forName probe picks storedKey, and the probe's result decides which
 * decoded value is stored. Only when storedKey matches a decoded constant is the preference read.
 * Every name comes from decryptString, which reads the table and flags that initialize sets from
 * the static initializer.
 */
package com.dralatec.traceback.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and caches a value kept in shared preferences.
 */
public final class PreferenceIdStore {

	/**
	 * Stays null while storedKey does not match or the preference is absent, so the lookup repeats
	 * on every call.
	 */
	private static String cachedValue = null;
	/**
	 * Resolved once per class load, then reused.
	 */
	private static String storedKey = null;

	private static int keyShift = 24;

	private static char[] charTable = {};

	private static int offsetCounter = 0;

	private static int rotationIndex = 1;

	private static boolean useForward = true;

	public static String getStoredId(Context context) {
		SharedPreferences settings;
		String storedOption;
		if (cachedValue == null) {
			if (storedKey == null) {
				try {
					// Any Throwable from the probe, not only a missing class, takes the catch
					// branch and its value.
					Class.forName(decryptString(null, null, 127, "").intern());
					storedKey = decryptString(null, null, 127, "").intern();
					offsetCounter = (rotationIndex + 53) % 128;
				} catch (Throwable e) {
					storedKey = decryptString(null, null, 127, "").intern();
				}
			}
			if (storedKey.equals(decryptString(null, null, 127, "").intern())) {
				// The parity of offsetCounter + 99 picks the file and key pair; with offsetCounter
				// 0 the sum 99 is odd, so the first pair is used.
				int result = offsetCounter + 99;
				rotationIndex = result % 128;
				if (result % 2 != 0) {
					settings = context.getSharedPreferences(decryptString(null, null, 127, "").intern(), Context.MODE_PRIVATE);
					storedOption = decryptString(null, null, 127, "");
				} else {
					settings = context.getSharedPreferences(decryptString(null, null, 41, "").intern(), Context.MODE_PRIVATE);
					storedOption = decryptString(null, null, 72, "");
				}
				// The default is null, so a missing entry leaves the cache empty.
				cachedValue = settings.getString(storedOption.intern(), null);
			}
		}
		return cachedValue;
	}

	private static String decryptString(int[] data, String key, int shift, String text) {
		// Empty text returns before any table lookup.
		if (text.length() < 1) return "";
		try {
			// An unsupported charset name throws, and that exception is rethrown unchecked below.
			byte[] textBytes = text == null ? null : text.getBytes("");

			char[] keyChars = key == null ? null : key.toCharArray();
			char[] lookupTable = charTable;
			int bitShift = keyShift;
			boolean reverse = useReverse;
			int index = 0;
			// The mode is chosen by useReverse first, then useForward, and otherwise the data
			// array is decoded.
			if (reverse) {
				int result = offsetCounter + 61;
				rotationIndex = result % 128;
				int length = textBytes.length;
				char[] buffer = new char[length];
				if (result % 2 == 0) {
					index = 1;
				}
				while (index < length) {
					result = rotationIndex + 99;
					offsetCounter = result % 128;
					// The counter parity picks the formula for each step and whether the index
					// advances by 14 or by 1.
					if (result % 2 != 0) {
						buffer[index] = (char) (lookupTable[textBytes[length - index] / shift] >>> bitShift);
						index += 14;
						continue;
					}
					buffer[index] = (char) (lookupTable[textBytes[length - 1 - index] + shift] - bitShift);
					index++;
				}
				String decoded = new String(buffer);
				rotationIndex = (offsetCounter + 9) % 128;
				return decoded;
			}
			if (useForward) {
				int length = keyChars.length;
				char[] buffer = new char[length];
				while (index < length) {
					int result = offsetCounter + 119;
					rotationIndex = result % 128;
					if (result % 2 != 0) {
						buffer[index] = (char) (lookupTable[keyChars[length - 1 - index] - shift] - bitShift);
						index++;
						continue;
					}
					buffer[index] = (char) (lookupTable[keyChars[length - index] >>> shift] + bitShift);
					index += 9;
				}
				return new String(buffer);
			}
			int length = data.length;
			char[] buffer = new char[length];
			for (; index < length; index++) {
				buffer[index] = (char) (lookupTable[data[length - 1 - index] - shift] - bitShift);
			}
			return new String(buffer);
		} catch (Throwable e) {
			// Rethrows the original exception unchanged; the declared return type only lets this
			// line be written as a throw.
			throw rethrow(e);
		}
	}

	/**
	 * Resets the shift, table and mode flags; it runs from the static block at class load.
	 */
	static void initialize() {
		keyShift = 24;
		charTable = new char[]{};

		useForward = true;
		useReverse = true;
	}

	/**
	 * Static initializers run in textual order, so this initializer runs before the closing static
	 * block calls initialize.
	 */
	private static boolean useReverse = true;

	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		throw (T) e;
	}

	static {
		initialize();
		int result = offsetCounter + 29;
		rotationIndex = result % 128;
	}
}
