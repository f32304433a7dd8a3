/*
 * Static helpers for URL parsing, version comparison, JSON key filtering, preferences, message
 * signing, AES decryption, regex extraction and main-thread alerts. Most string constants are
 * built at run time by decodeString from a character table that the static initializer fills
 * through initTables, so that table must exist before any helper runs. URL helpers feed each
 * other: getHost runs unwrapNestedUrl first, extractIdFromUrl and extractFirstCapture run
 * decodeFully first, and findMatches, collectMatches and findFirstMatch all go through matchAll.
 * The JSON helpers share the key list from getKnownKeys, and showAlert hands an AlertRunnable to
 * MainThreadPoster.
 */
package com.dralatec.traceback.internal;

import android.app.AlertDialog;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dralatec.keeva.Base64;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TracebackUtils {

    /**
     * Used as a concatenation prefix in hmacSign, so a null app key becomes the text "null" rather
     * than a null reference.
     */
    private static final String emptyString = "";

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void executeAsync(AsyncTask<Object, Object, Object> task, Object... params) {
        // From Honeycomb on, plain execute() runs tasks one at a time on a single background
        // thread, so the thread pool executor is chosen to let tasks run in parallel; older
        // versions use execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    /**
     * Returns null both when the parameter is absent and when anything throws, including a null
     * url, so callers cannot tell a missing value from bad input.
     */
    public static String getQueryParam(String url, String param) {
        try {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url.replace(decodeString(0, '\ue1a8', 5).intern(), decodeString(5, '\udde9', 1).intern()));
            if (!sanitizer.hasParameter(param)) {
                return null;
            } else {
                return sanitizer.getValue(param);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps only the text after each delimiter: the piece before the first delimiter is skipped
     * because the loop starts at 1, and each later piece gets the delimiter put back in front and
     * is cut at the first match of a second pattern.
     */
    public static List<String> splitWithDelimiter (String inputString, String delimiterString) {
        List<String> outputList = new ArrayList<>();
        try {
            // The delimiter is a regular expression here, but the text put back in front is the
            // literal delimiterString, so metacharacters such as a dot change what is split
            // without changing the prefix.
            String[] splitString = inputString.split(delimiterString);

            for (int i = 1; i < splitString.length; i++) {
                outputList.add(delimiterString + splitString[i].split(decodeString(6, '\u2e9b', 5).intern())[0]);
            }
        } catch (Exception e) {
            // On failure the pieces collected so far are still returned.
            ErrorReporter.logError(decodeString(11, '\0', 21).intern(), decodeString(32, '\0', 14).intern() + delimiterString
                    + decodeString(46, '\0', 15).intern(), e, false);
        }
        return outputList;
    }

    /**
     * Looks in the query part for a parameter whose URL-decoded value starts with either of two
     * prefixes and recurses into that value, so a link wrapped inside another link resolves to the
     * innermost one; the first such parameter wins and any error returns the input unchanged.
     */
    static String unwrapNestedUrl(String url) {
        if (!url.contains(decodeString(61, '\u525b', 1).intern())) return url;

        try {
            String queryPart = url.substring(url.indexOf(decodeString(61, '\u525b', 1).intern()) + 1);
            String[] params = queryPart.split(decodeString(5, '\udde9', 1).intern());
            for (String param : params) {
                String[] keyValue = param.split(decodeString(62, '\0', 1).intern());
                // A parameter with no value part is skipped, and only the piece after the first
                // separator is used, so a value containing the separator again is cut there.
                if (keyValue.length > 1) {
                    String decodedValue = URLDecoder.decode(keyValue[1], decodeString(63, '\u1ee2', 5).intern());
                    if (decodedValue.startsWith(decodeString(68, '\0', 7).intern()) || decodedValue.startsWith(decodeString(75, '\0', 8).intern())) {
                        return unwrapNestedUrl(decodedValue);
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.logError(decodeString(11, '\0', 21).intern(), decodeString(83, '\0', 29).intern() + url, e, false);
        }
        return url;
    }

    /**
     * Returns -1, 0 or 1 after removing characters that match one pattern and splitting on
     * another, comparing components as integers. When one list is a prefix of the other, the
     * longer one is greater: components [1,2] against [1,2,0] give signum(2 - 3) = -1.
     */
    public static int compareVersions(String version1, String version2) {
        String[] v1 = version1.replaceAll(decodeString(112, '\0', 7).intern(), "").split(decodeString(119, '\u96ec', 2).intern());
        String[] v2 = version2.replaceAll(decodeString(112, '\0', 7).intern(), "").split(decodeString(119, '\u96ec', 2).intern());

        for (int i = 0; i < v1.length || i < v2.length; i++) {
            if (i < v1.length && i < v2.length) {
                // Equal component strings are skipped without parsing; a differing non-numeric
                // component makes Integer.valueOf throw NumberFormatException, which is not caught
                // here.
                if (!v1[i].equals(v2[i])) {
                    return Integer.signum(Integer.valueOf(v1[i]).compareTo(Integer.valueOf(v2[i])));
                }
            } else {
                return Integer.signum(v1.length - v2.length);
            }
        }
        return 0;
    }

    /**
     * Wall-clock time, which can jump when the user or network changes the clock.
     */
    public static long getCalendarMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Time since boot including deep sleep; it never goes backwards, so it suits measuring
     * intervals.
     */
    public static long getElapsedMillis() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Removes the seven shared keys plus KEY_1 and KEY_2; appending to the list is safe because
     * getKnownKeys builds a new one each call.
     */
    public static void removeKeys (JSONObject jsonObject) {
        List<String> knownKeys = getKnownKeys();
        knownKeys.add(JsonKeys.KEY_1);
        knownKeys.add(JsonKeys.KEY_2);

        for (String key : knownKeys)
            jsonObject.remove(key);
    }

    public static JSONObject copyKnownKeys (JSONObject source) {
        List<String> knownKeys = getKnownKeys();
        knownKeys.add(JsonKeys.KEY_1);
        knownKeys.add(JsonKeys.KEY_2);

        JSONObject result = new JSONObject();
        for (String key : knownKeys) {
            try {
                // opt gives null for a missing key, and org.json put with a null value removes the
                // mapping, so missing keys stay absent from the copy instead of being stored as
                // null.
                result.put(key, source.opt(key));
            } catch (JSONException ignore) {

            }
        }
        return result;
    }

    /**
     * Only the seven shared keys are checked, not KEY_1 or KEY_2; optString returns an empty
     * string for a missing key, so missing and empty count the same.
     */
    public static boolean hasNonEmptyValue (JSONObject jsonObject) {
        for (String key : getKnownKeys()) {
            if (!TextUtils.isEmpty(jsonObject.optString(key))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a fresh mutable list on each call so callers can add their own extra keys.
     */
    private static List<String> getKnownKeys() {
        List<String> knownKeys = new ArrayList<>();
        knownKeys.add(JsonKeys.KEY_3);
        knownKeys.add(JsonKeys.KEY_4);
        knownKeys.add(JsonKeys.KEY_5);
        knownKeys.add(JsonKeys.KEY_6);
        knownKeys.add(JsonKeys.KEY_7);
        knownKeys.add(JsonKeys.KEY_8);
        knownKeys.add(JsonKeys.KEY_9);
        return knownKeys;
    }

    public static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE limits the preference file to this app.
        return context.getSharedPreferences(decodeString(121, '\ud52f', 16).intern(), Context.MODE_PRIVATE);
    }

    /**
     * Computes a MAC over value after stripping matches of two patterns, keyed with text cut from
     * an embedded char table and from the app key, and returns it Base64-encoded, or null when a
     * table is too short or any step fails.
     */
    public static String hmacSign(String value) {
        int[] papa = new int[]{};
        char[] alpa = new char[]{};
        // The slicing below reads index positions up to papa[17] and alpa[20], so shorter tables
        // return null before any index is touched.
        if (papa.length < 18 || alpa.length < 21) return null;
        decodeString(137, '\u36df', 6).intern();

        for (int i = 0; i < 21; i++) {
            if (alpa[i] % 2 == 0) {
                decodeString(143, '\0', 7).intern();
                break;
            }
        }

        String o = new String(alpa);

        for (int i = 0; i < 21; i++) {
            if (alpa[i] % 3 == 0) {
                decodeString(150, '\u75a7', 7).intern();
                break;
            }
        }

        String appKey = ExtraIds.getAppKey();
        String at = emptyString + appKey;
        String da = new String(new char[]{}) + o;
        // The signing key is assembled from slices of the embedded table and of the app key
        String sig = da.substring(papa[papa[3]], papa[papa[3]] + papa[2]) +
                (da.substring(papa[papa[14]], papa[papa[14]] + papa[papa[16]])) +
                (da.substring(papa[5] + papa[papa[17]], papa[5] + papa[papa[17]] + 4)) +
                (da.substring(papa[papa[13]], papa[papa[13]] + papa[2])) +
                (da.substring(papa[papa[4]], papa[papa[4]] + papa[10])) + decodeString(157, '\u00c7', 1).intern() +
                (at.substring(papa[7] - (papa[5] + papa[papa[17]]), papa[7] - (papa[5] + papa[papa[17]]) + papa[2] - papa[1])) +
                (at.substring(papa[papa[7] - 2], papa[papa[7] - 2] + papa[6] - papa[5])) +
                (at.substring(papa[papa[7] - 2] << 1, (papa[papa[7] - 2] << 1) + papa[16] - papa[13])) +
                (at.substring(papa[12] - (papa[7] - 2), papa[12] - (papa[7] - 2) + 1)) +
                (at.substring(papa[12] - (papa[7] - papa[6] / 2) - 2, papa[12] - (papa[7] - papa[6] / 2) - 2 + papa[2]));

        try {
            String algorithm = new String(new char[]{});
            Mac mac = Mac.getInstance(algorithm);
            // The key spec takes its algorithm name from the Mac itself, so key and Mac always
            // agree.
            mac.init(new SecretKeySpec(sig.getBytes(decodeString(63, '\u1ee2', 5).intern()), mac.getAlgorithm()));
            byte [] data = mac.doFinal(value.replaceAll(decodeString(158, '\0', 1).intern(), "").replaceAll(decodeString(159, '\u68fa', 1).intern(), "").getBytes(decodeString(63, '\u1ee2', 5).intern()));

            return Base64.encode(data);
        } catch (Exception e) {
            LogUtils.LogError(decodeString(11, '\0', 21).intern(), decodeString(160, '\0', 7).intern() + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Base64-decodes the input, drops its first 16 bytes, derives a 256-bit key from the password
     * and hex salt in a single iteration, and decrypts with the hex IV, returning the plain text
     * as a string.
     */
    public static String decryptAes(String cipherText, String password, String iv, String salt) {
        byte[] decodedBytes = android.util.Base64.decode(cipherText.getBytes(), android.util.Base64.DEFAULT);
        // This runs outside the try block, so input shorter than 16 decoded bytes makes
        // copyOfRange throw to the caller instead of being logged.
        byte[] actualCipherText = java.util.Arrays.copyOfRange(decodedBytes, 16, decodedBytes.length);
        InputStream inputStream = null;
        StringBuilder result = new StringBuilder();

        try {
            byte[] ivBytes = hexToBytes(iv);
            byte[] saltBytes = hexToBytes(salt);

            Cipher cipher = Cipher.getInstance(decodeString(167, '\0', 20).intern());
            KeySpec keySpec = new PBEKeySpec(password.toCharArray(), saltBytes, 1, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(decodeString(187, '\0', 34).intern(), decodeString(221, '\0', 2).intern());
            SecretKey actualKey = factory.generateSecret(keySpec);

            // Only the first block-size bytes of the IV are used; a shorter IV makes the
            // constructor throw inside the try.
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes, 0, cipher.getBlockSize());
            cipher.init(Cipher.DECRYPT_MODE, actualKey, ivSpec);

            inputStream = new CipherInputStream(new java.io.ByteArrayInputStream(actualCipherText), cipher);

            decodeString(63, '\u1ee2', 5).intern();
            byte[] buf = new byte[8192];
            int numRead = 0;
            // read returns -1 at end of stream, which ends the loop; reads of zero bytes just
            // continue.
            while ((numRead = inputStream.read(buf)) >= 0) {
                result.append(new String(buf, 0, numRead, decodeString(63, '\u1ee2', 5).intern()));
            }
        } catch (Exception e) {
            ErrorReporter.logError(decodeString(11, '\0', 21).intern(), decodeString(223, '\u2ce0', 23).intern(), e, false);
        } finally {
            // Closing happens in finally so the stream is released on both success and failure.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return result.toString();
    }

    /**
     * Turns each pair of hex digits into one byte: "0aff" gives (0 << 4) + 10 = 0x0A and (15 << 4)
     * + 15 = 255, stored as (byte) -1. Odd length throws on the missing second digit, and a
     * non-hex character counts as -1 and yields a wrong byte without error.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }

        return data;
    }

    public static String extractIdFromUrl(String url) {
        if (url == null){
            return null;
        }
        // Decoding fully first lets patterns match links that were percent-encoded more than once.
        url = decodeFully(url);
        String[] patterns = {
                decodeString(246, '\0', 67).intern(),
                decodeString(313, '\uc4b6', 34).intern(),
                decodeString(347, '\0', 32).intern(),
                decodeString(379, '\ufea9', 36).intern(),
                decodeString(415, '\0', 43).intern(),
                decodeString(458, '\ud991', 49).intern()
        };

        for (int i = 0; i < patterns.length; i++) {
            // Patterns are tried in array order and must match the whole string, since matches()
            // is used rather than find(); the first hit returns its first capture group.
            Matcher matcher = Pattern.compile(patterns[i]).matcher(url);
            if (!matcher.matches()) {
                continue;
            }
            return matcher.group(1);
        }
        return null;
    }

    public static String extractFirstCapture(String url) {
        if (url == null){
            return null;
        }
        url = decodeFully(url);

        // A single pattern that must match the whole decoded string; null when it does not.
        String pattern = decodeString(507, '\u95d3', 38).intern();
        Matcher matcher = Pattern.compile(pattern).matcher(url);
        if (!matcher.matches()) {
            return null;
        }
        return matcher.group(1);
    }

    public static String getHost(String url) {
        // Unwrapping first means the host of the innermost link is reported.
        url = unwrapNestedUrl(url);
        try {
            URI uri = new URI(url);
            return uri.getHost();
        } catch (URISyntaxException ignore) {
            // When the full string is not a valid URI, the text before the first of two
            // separators, checked in that order, is parsed instead; null if neither is present or
            // that retry also fails.
            try {
                if (url.contains(decodeString(5, '\udde9', 1).intern())) {
                    URI uri = new URI(url.substring(0, url.indexOf(decodeString(5, '\udde9', 1).intern())));
                    return uri.getHost();
                } else if (url.contains(decodeString(61, '\u525b', 1).intern())) {
                    URI uri = new URI(url.substring(0, url.indexOf(decodeString(61, '\u525b', 1).intern())));
                    return uri.getHost();
                }
            } catch (URISyntaxException e) {
                LogUtils.LogError(decodeString(11, '\0', 21).intern(), decodeString(545, '\0', 29).intern() + url, e);
                return null;
            }
        }
        return null;
    }

    /**
     * URL-decodes repeatedly until the text stops changing, so "%2520" becomes "%20" and then a
     * space.
     */
    private static String decodeFully(String url) {
        String result = url;

        try {
            while (true) {
                String decoded = URLDecoder.decode(result, decodeString(63, '\u1ee2', 5).intern());
                if (decoded.equals(result)) {
                    return decoded;
                }
                result = decoded;
            }
        } catch (Exception e) {
            // Fall back to replacing a few escape sequences by hand
            String decoded = result;
            String previous;

            // Each pass swaps a three-character sequence for one character and repeats until
            // nothing changes, catching sequences exposed by an earlier swap; it always ends
            // because the text shrinks each time it changes.
            do {
                previous = decoded;
                decoded = decoded.replace(decodeString(574, '\0', 3).intern(), decodeString(577, '\ue3a4', 1).intern());
            } while (!decoded.equals(previous));

            do {
                previous = decoded;
                decoded = decoded.replace(decodeString(578, '\0', 3).intern(), decodeString(61, '\u525b', 1).intern());
            } while (!decoded.equals(previous));

            do {
                previous = decoded;
                decoded = decoded.replace(decodeString(581, '\u9186', 3).intern(), decodeString(62, '\0', 1).intern());
            } while (!decoded.equals(previous));

            do {
                previous = decoded;
                decoded = decoded.replace(decodeString(584, '\0', 3).intern(), decodeString(587, '\0', 1).intern());
            } while (!decoded.equals(previous));

            return decoded;
        }
    }

    public static void showAlert(Context context, String message) {
        // Dialogs must be built and shown on the main thread, so the work is posted there instead
        // of run on the calling thread.
        MainThreadPoster.post(new AlertRunnable(context, message));
    }

    public static List<String> findMatches(String inputString, String regExString) {
        return matchAll(inputString, regExString, false);
    }

    /**
     * Results from all patterns are joined in array order; an empty pattern matches the empty
     * string at every position, giving four empty strings for "abc".
     */
    public static List<String> collectMatches(String url, JSONArray regexArray) {
        List<String> matches = new ArrayList<>();

        for (int i = 0; i < regexArray.length(); i++) {
            matches.addAll(matchAll(url, regexArray.optString(i), false));
        }

        return matches;
    }

    public static String findFirstMatch(String url, JSONArray regexArray) {
        // A null array yields null without trying anything.
        if (regexArray != null) {
            for (int i = 0; i < regexArray.length(); i++) {
                String pattern = regexArray.optString(i);
                List<String> matches = matchAll(url, pattern, true);
                // matchAll can return a null entry for a capture group that took no part in the
                // match; that counts as no match and the next pattern is tried.
                String match = (matches.size() > 0) ? matches.get(0) : null;

                if (match != null) {
                    return match;
                }
            }
        }
        return null;
    }

    /**
     * With no capture groups each whole match is added; otherwise every group of every match is
     * added in order. Pattern "(a)(b)?" on "ab a" gives "a", "b", "a", null. With stopAtFirst only
     * the first item is returned.
     */
    private static List<String> matchAll(String url, String pattern, boolean stopAtFirst) {
        List<String> results = new ArrayList<>();
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(url);

        while (matcher.find()) {
            if (matcher.groupCount() == 0) {
                results.add(matcher.group());
                if (stopAtFirst) break;
            } else {
                for (int group = 1; group <= matcher.groupCount(); group++) {
                    results.add(matcher.group(group));
                    if (stopAtFirst) {
                        return results;
                    }
                }
            }
        }
        return results;
    }

    public static String getFirstParam(String url, JSONArray paramArray) {
        // Names are tried in array order; the first present parameter wins, and a null array
        // throws.
        for (int i = 0; i < paramArray.length(); i++) {
            String param = paramArray.optString(i);
            String value = getQueryParam(url, param);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Set together with decodeTable by initTables and used as the per-position mask in
     * decodeString.
     */
    private static long rotationBase;
    private static char[] decodeTable;

    static {
        initTables();
    }

    // Decodes a string of the given length from the XOR-masked table at the given offset
    private static String decodeString(int rotationBase, char rotationIndex, int sequenceIndex){
        char[] as = new char[sequenceIndex];

        for (int i = 0; i <  sequenceIndex; ++i) {
            // Each char is the table entry XORed with the position times the mask and with the key
            // char; the cast keeps the low 16 bits. The offset plus length must stay within the
            // 588-entry table or the read throws.
            as[i] = (char) (decodeTable[rotationBase + i]  ^ i* TracebackUtils.rotationBase  ^ rotationIndex);
        }
      return new String(as);
    }

    /**
     * The byte form is padded or cut to exactly 1176 bytes so the char view holds 588 chars, two
     * bytes each in big-endian order, the ByteBuffer default.
     */
    static void initTables() {
        try {
            char[] terrible = new char[588];
            byte[] ac = java.util.Arrays.copyOf("".getBytes("ISO-8859-1"), 1176);
            ByteBuffer byteBuffer = ByteBuffer.wrap(ac);
            CharBuffer charBuffer = byteBuffer.asCharBuffer();
            charBuffer.get(terrible, 0, 588);
            decodeTable = terrible;
            rotationBase = 2556827621548443408L;
        } catch (UnsupportedEncodingException t) {
            throw new RuntimeException(t);
        }

    }

    // Shows an alert with the given message on the main thread
    private static final class AlertRunnable extends SafeRunnable {
        private Context context;
        private String message;

        AlertRunnable(Context context, String message) {
            this.context = context;
            this.message = message;
        }

        @Override
        public final void safeRun() {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(decodeKeyString(new int[]{}, 14).intern());
            alertDialog.setMessage(message);
            // The neutral button's listener does nothing because AlertDialog buttons dismiss the
            // dialog by themselves.
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, decodeKeyString(new int[]{}, 2).intern(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            alertDialog.show();
        }

        // Decrypts pairs of ints, four chars at a time, and keeps the first len chars
        private static String decodeKeyString(int[] longBuffer, int len) {
            // Returns an empty string when the buffer holds fewer than len chars, at two chars per
            // int.
            if (longBuffer.length << 1 < len) return "";
            int count = longBuffer.length;
            char[] charBuffer = new char[count << 1];
            // processBlock works on a copy, so the shared keyTable stays as it is.
            int[] decodeKeys = AlertRunnable.keyTable.clone();

            char[] block = new char[4];

            for (int i = 0; i < count; i += 2) {
                // Each int gives two chars, its high 16 bits then its low 16 bits, so 0x00410042
                // gives 0x0041 and 0x0042 before processing.
                block[0] = (char) (longBuffer[i] >> 16);
                block[1] = (char) (longBuffer[i]);
                block[2] = (char) (longBuffer[i + 1] >> 16);
                block[3] = (char) (longBuffer[i + 1]);

                XteaCipher.processBlock(block, decodeKeys, false);

                charBuffer[i << 1] = block[0];
                charBuffer[(i << 1) + 1] = block[1];
                charBuffer[(i << 1) + 2] = block[2];
                charBuffer[(i << 1) + 3] = block[3];
            }
            // Only the first len chars are kept, dropping any padding in the last four-char block.
            return new String(charBuffer, 0, len);
        }

        private static int[] keyTable = new int[]{};

    }
}
