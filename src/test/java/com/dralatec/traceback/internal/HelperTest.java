package com.dralatec.traceback.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The JSON, record, regex, version and query-parameter helpers (the alert: ConnectorTest). */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    // Copies are independent and may drop the SDK's internal entry; a merge overwrites into its base; truncation
    // shortens every string, nested ones too, and drops empty strings.
    @Test
    public void copiesMergesAndTruncatesJson() throws Exception {
        JSONObject source = new JSONObject().put("a", "abcdef").put(JsonKeys.INTERNAL_KEY, "x")
                .put("nested", new JSONObject().put("b", "uvwxyz")).put("list", new JSONArray(Arrays.asList("longer", 7)))
                .put("empty", "").put("n", 12345);
        JSONObject copy = JsonUtils.copy(source);
        copy.put("a", "changed");
        assertEquals("abcdef", source.getString("a"));
        assertTrue(copy.has(JsonKeys.INTERNAL_KEY));
        assertFalse(JsonUtils.copyJson(source, true).has(JsonKeys.INTERNAL_KEY));
        assertEquals(0, JsonUtils.copy(null).length());

        JSONObject base = new JSONObject().put("a", "old").put("keep", 1);
        assertSame(base, JsonUtils.merge(base, copy));
        assertEquals("changed", base.getString("a"));
        assertEquals(1, base.getInt("keep"));
        assertTrue(base.has(JsonKeys.INTERNAL_KEY));
        assertFalse(JsonUtils.mergeInto(new JSONObject(), source, true).has(JsonKeys.INTERNAL_KEY));
        assertEquals(1, JsonUtils.merge(new JSONObject().put("k", 1), null).length());

        JsonUtils.truncateStrings(source, 3);
        // the marker appended to a truncated string is hidden: only its start is checked
        assertTrue(source.getString("a").startsWith("abc") && !source.getString("a").contains("d"));
        assertTrue(source.getJSONObject("nested").getString("b").startsWith("uvw"));
        assertFalse(source.getJSONObject("nested").getString("b").contains("x"));
        assertTrue(source.getJSONArray("list").getString(0).startsWith("lon"));
        assertFalse(source.getJSONArray("list").getString(0).contains("g"));
        assertEquals(7, source.getJSONArray("list").getInt(1));
        assertEquals(12345, source.getInt("n"));
        assertFalse(source.has("empty"));

        assertEquals(Collections.singletonList("v"), JsonUtils.getStringList(new JSONObject().put("l", new JSONArray().put("v")), "l", null));
        assertNull(JsonUtils.getStringList(new JSONObject(), "l", null));
        assertEquals("1", JsonUtils.toMap(new JSONObject().put("k", 1)).get("k"));
    }

    // A record wraps an envelope's payload: records are equal by the envelope's id, a priority truncates the
    // payload's strings, and the envelope's JSON holds the payload and the id (under hidden keys).
    @Test
    public void recordsWrapEnvelopes() throws Exception {
        JSONObject payload = new JSONObject().put("message", "abcdefgh");
        JsonEnvelope envelope = new JsonEnvelope(payload);
        JsonRecord record = new JsonRecord(envelope);
        assertEquals(record, new JsonRecord(envelope));
        assertEquals(record.hashCode(), new JsonRecord(envelope).hashCode());
        assertNotEquals(record, new JsonRecord(new JsonEnvelope(new JSONObject(payload.toString()))));
        assertEquals(record, new JsonRecord(new JsonEnvelope(new JSONObject(), true, envelope.getUuid())));

        record.truncateStrings(4);
        assertTrue(payload.getString("message").startsWith("abcd"));
        assertFalse(payload.getString("message").contains("e"));

        JSONObject json = envelope.toJson();
        assertEquals(2, json.length());
        JSONArray names = json.names();
        Object first = json.get(names.getString(0));
        Object second = json.get(names.getString(1));
        assertTrue(first == payload ? envelope.getUuid().equals(second) : envelope.getUuid().equals(first) && second == payload);
    }

    // Regex lists: the whole match of a pattern without a group (a group's match: ConnectorTest's remote rules)
    // from the first pattern that matches, all matches of all patterns, whole-value matching; query parameters by
    // the first name present; numeric comparison of (dot-free: the separator is hidden) versions.
    @Test
    public void regexListsQueryParamsAndVersions() throws Exception {
        JSONArray patterns = new JSONArray(Arrays.asList("none", "id=\\d+", "id=(\\d+)"));
        assertEquals("id=12", TracebackUtils.findFirstMatch("a?id=12&id=34", patterns));
        assertNull(TracebackUtils.findFirstMatch("a", patterns));
        assertNull(TracebackUtils.findFirstMatch("a", null));
        assertEquals(Arrays.asList("id=12", "id=34", "12", "34"), TracebackUtils.collectMatches("a?id=12&id=34", patterns));
        assertFalse(JsonUtils.matchesAny("ad1x", new JSONArray().put("ad\\d")));

        JSONArray params = new JSONArray(Arrays.asList("missing", "b", "a"));
        assertEquals("2", TracebackUtils.getFirstParam("http://h/p?a=1&b=2", params));
        assertNull(TracebackUtils.getFirstParam("http://h/p?c=1", params));

        assertEquals(1, TracebackUtils.compareVersions("10", "9"));
        assertEquals(0, TracebackUtils.compareVersions("4", "4"));
        assertEquals(-1, TracebackUtils.compareVersions("2", "3"));
    }
}
