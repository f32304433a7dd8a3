/*
 * Wraps a JSON payload with an identifier; the one-argument constructor assigns a random UUID.
 * toJson nests the payload and uuid under two keys taken from decodeText.
 */
package com.dralatec.traceback.internal;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonEnvelope {
  private JSONObject payload;
  private boolean stored;
  private String uuid;

  JsonEnvelope(JSONObject object) {
    this(object, false, UUID.randomUUID().toString());
  }

  JsonEnvelope(JSONObject obj, boolean stored, String uuid) {
    this.payload = obj;
    this.stored = stored;
    this.uuid = uuid;
  }

  /**
   * A new object is built on each call; the payload is inserted by reference, so later changes to
   * it appear in the result.
   */
  public final JSONObject toJson() throws JSONException {
    JSONObject obj = new JSONObject();
    obj.put(decodeText(0, '\uf75b', 8).intern(), this.payload);
    obj.put(decodeText(8, '\0', 4).intern(), this.uuid);
    return obj;
  }

  public final JSONObject getPayload() {
    return this.payload;
  }

  public final String getUuid() {
    return this.uuid;
  }

  private static char[] encodedChars = new char[12];
  private static long decodeKey = -1326510587625423616L;

  // Decodes a string stored in the encoded character table
  private static String decodeText(int n, char c, int n2) {
    char[] res = new char[n2];
    for(int i = 0; i < n2; i++) {
      // Each character is XORed with decodeKey * i, truncated to a char, and with c.
      res[i] = (char)(encodedChars[n + i] ^ decodeKey * i ^ c);
    }
    return new String(res);
  }
}
