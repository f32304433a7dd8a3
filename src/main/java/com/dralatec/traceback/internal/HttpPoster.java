/*
 * Sends JSON payloads over HTTP and fetches URLs, returning body, status code, status message and
 * elapsed milliseconds as an HttpResponse, or null after logging when any step throws. post signs
 * the serialized payload and splices the signature into the JSON text before its closing brace. It
 * gzips the result when it exceeds 256 characters. Header names, values and log text come from
 * decodeText, which reads a shared character table.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public final class HttpPoster {
  public static HttpResponse post(JSONObject payload, String url) {
    try {
      int code;
      String responseBody;
      long start;

      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setRequestMethod(decodeText(95, '\0', 4).intern());
      conn.setRequestProperty(decodeText(99, '\uf715', 12).intern(), decodeText(111, '\0', 31).intern());
      conn.setUseCaches(false);
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setConnectTimeout(1000 * 60); // 60 seconds
      conn.setReadTimeout(1000 * 60); // 60 seconds

      byte[] rawData;
      String payloadString =
              payload.toString();

      // append the signature to the data
      String checksum = TracebackUtils.hmacSign(payloadString);
      // Cuts off the outer closing brace so the checksum can be appended inside the object; the
      // suffix added below closes it again. For "{}" this leaves "{".
      String pl = payloadString.substring(0, payloadString.lastIndexOf('}'));
      String checksumData =
              new StringBuilder()
                      .append(pl)
                      .append(decodeText(167, '\0', 7).intern())
                      .append(checksum)
                      .append(decodeText(174, '\ud253', 2).intern())
                      .toString();
      rawData = checksumData.getBytes(decodeText(70, '\u5f7e', 5).intern());

      // gzip the body if the text is longer than 256 characters
      if (checksumData.length() > 256) {
        conn.setRequestProperty(decodeText(75, '\0', 16).intern(), decodeText(91, '\0', 4).intern());
        rawData = gzip(rawData);
      }

      // Timing starts after the body is built, so the elapsed value covers connecting, writing and
      // reading the response.
      start = TracebackUtils.getElapsedMillis();
      DataOutputStream wr = null;
      try {
        conn.connect();
        wr = new DataOutputStream(conn.getOutputStream());
        wr.write(rawData);
        wr.flush();
      } catch (Exception ex) {
        throw ex;
      } catch (Throwable t) {
        if (wr != null) {
          try {
            wr.close();
          } catch (Exception ex) {
            // ignore
          }
        }
        throw t;
      }
      try {
        wr.close();
      } catch (Exception ex) {
        // ignore
      }

      // HttpURLConnection.getInputStream throws for error statuses, so readResponse yields null
      // and the body is null for those responses. The status code is still read afterwards.
      responseBody = readResponse(conn);
      code = conn.getResponseCode();
      final String message = conn.getResponseMessage();
      // The connection is released only for codes of 400 and above.
      if (code >= 400) {
        conn.disconnect();
      }

      return new HttpResponse(responseBody, code, message,
                                TracebackUtils.getElapsedMillis() - start);
    } catch (Exception ex) {
      LogUtils.LogError(decodeText(0, '\uf34d', 15).intern(),
                        decodeText(15, '\0', 28).intern() + ex.getLocalizedMessage(), ex);
      return null;
    }
  }

  /**
   * No timeouts are set here, so the connection defaults apply. The request is sent implicitly
   * when readResponse opens the input stream.
   */
  public static HttpResponse get(String urlSpec) {
    try {
      HttpURLConnection conn = (HttpURLConnection)((new URL(urlSpec)).openConnection());
      conn.setRequestMethod(decodeText(142, '\0', 3).intern());
      long start = TracebackUtils.getElapsedMillis();
      String data = readResponse(conn);
      int code = conn.getResponseCode();
      String message = conn.getResponseMessage();
      if (code >= 400) {
        conn.disconnect();
      }
      return new HttpResponse(data, code, message, TracebackUtils.getElapsedMillis() - start);
    } catch (Exception ex) {
      LogUtils.LogError(decodeText(0, '\uf34d', 15).intern(),
              decodeText(43, '\uf994', 27).intern() + ex.getLocalizedMessage(), ex);
      return null;
    }
  }

  /**
   * Joins lines with a single '\r' and drops the original terminators, so "a\nb\n" becomes "a\rb".
   * It uses the platform default charset and returns null after logging if reading fails.
   */
  private static String readResponse(HttpURLConnection conn) {
    InputStream inStream = null;
    BufferedReader br = null;
    try {
      inStream = conn.getInputStream();
      br = new BufferedReader(new InputStreamReader(inStream));
      String line;
      StringBuffer buffer = new StringBuffer();

      while ((line = br.readLine()) != null) {
        if (buffer.length() > 0) {
          buffer.append('\r');
        }
        buffer.append(line);
      }
      return buffer.toString();
    } catch (Exception ex) {
      LogUtils.LogError(decodeText(0, '\uf34d', 15).intern(), decodeText(145, '\0', 22).intern(), ex);
    } finally {
      if (inStream != null) {
        try {
          inStream.close();
        } catch (Exception ex) {
          // ignore
        }
      }
      if (br != null) {
        try {
          br.close();
        } catch (Exception ex) {
          // ignore
        }
      }
    }
    return null;
  }

  private static byte[] gzip(byte[] bytes) {
    ByteArrayOutputStream baos;
    GZIPOutputStream gos = null;
    try {
      baos = new ByteArrayOutputStream();
      gos = new GZIPOutputStream(baos);
      gos.write(bytes);
      gos.flush();
      // Closing before toByteArray writes the gzip trailer; without it the output would be
      // truncated.
      gos.close();
      return baos.toByteArray();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      if (gos != null) {
        try {
          gos.close();
        } catch (Exception ex) {
          // ignore
        }
      }
    }
  }

  /**
   * Null-safe accessor, so a failed post or get gives a null body instead of an exception.
   */
  public static String extractBody(HttpResponse resp) {
    if (resp == null) return null;
    return resp.getBody();
  }

  /**
   * Shared by every decodeText call; each call reads length characters starting at offset.
   */
  private static char[] encodedChars = new char[176];
  private static long decodeKey = 1128345561320737970L;

  // Decodes a string stored in the encoded character table
  private static String decodeText(int offset, char extra, int length) {
    // Each output character is the table character XORed with i * decodeKey, truncated to a char,
    // and with extra. At i = 0 the key term is zero.
    char[] res = new char[length];
    for(int i = 0; i < length; i++) {
      res[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ extra);
    }
    return new String(res);
  }
}
