/*
 * Sends a user-id tracking event: sendJson puts the caller's id into a one-entry JSON object under
 * a key from decryptString, then passes it to the session manager's trackEvent under another
 * decoded name. A JSONException is logged through LogUtils, not rethrown.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonMessenger {
		private static char stateChar;
		private static long cachedChars = -2038880121493053558L;
		private static int keyValue;

		public static void sendJson(String extraUserId, SessionManager sessionManager) {
			JSONObject jsonPayload = new JSONObject();
			try {
				jsonPayload.put(decryptString("", 0, '\ued21', "",
						"").intern(), extraUserId);
				sessionManager.trackEvent(decryptString("", 1375959673, '\0', "",
						"").intern(), jsonPayload);
			} catch (JSONException ex) {
				LogUtils.LogError(decryptString("",
						-1458007280, '\u86cd', "", "").intern(),
						decryptString("",
						126396436, '\u724c', "", "").intern(), ex);
			}
		}

		private static String decryptString(String field, int hash, char offset, String key, String data) {
			// Empty input returns here, before any key array is touched.
			if (field.length() < 1) return "";
			char[] dataArr = (data != null) ? data.toCharArray() : null;
			char[] encrypted = (key != null) ? key.toCharArray() : null;
			char[] decrypted = (field != null) ? field.toCharArray() : null;
			char[] keys = encrypted.clone();
			char[] keys2 = dataArr.clone();
			// The offset seeds the first key slot and the hash the third slot of the second array,
			// so different values give different key streams.
			keys[0] = (char) (offset ^ keys[0]);
			keys2[2] += (char) hash;
			int len = decrypted.length;
			char[] result = new char[len];
			for (int j = 0; j < len; j++) {
				KeyStream.advance(keys, keys2, j);
				// The key slot cycles 3, 0, 1, 2 for j = 0..3. The long XOR is cut to its low 16
				// bits by the char cast.
				result[j] = (char) (decrypted[j] ^ keys[(j + 3) % 4] ^ cachedChars ^ keyValue ^ stateChar);
			}
			return new String(result);
		}
	}
