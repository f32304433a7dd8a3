/*
 * Exercises KeevaStore end to end. Entries persist across instances opened with the same pair of
 * strings and are kept apart by a different pair. Keys are queried with % and _ wildcards in
 * ascending order, and count, limit and KeyFilter are checked against the same keys. Asynchronous
 * writes, removals and reads are queued and then awaited through a latch; the map read sees the
 * earlier removal, so the calls take effect in the order given.
 */
package com.dralatec.traceback.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The key-value store, KeevaStore over com.dralatec.keeva.Keeva. */
@RunWith(RobolectricTestRunner.class)
public class KeevaStoreTest {

    @Test
    public void keepsQueriesAndRemovesEntriesSyncAndAsync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The two strings pick the backing store: a store opened with the same pair shares its
        // entries.
        KeevaStore store = new KeevaStore(context, "secret", "other");
        store.putString("event_2", "b");
        store.putString("event_1", "a");
        // Matches event_1 because _ stands for any one character.
        store.putString("eventX1", "x");
        // Left out of event% because matching is case-sensitive.
        store.putString("Event_3", "c");
        store.putString("setting", "s");

        // A new store on the same secrets sees the entries; other secrets are a separate store.
        KeevaStore reopened = new KeevaStore(context, "secret", "other");
        assertEquals("a", reopened.getString("event_1"));
        assertNull(new KeevaStore(context, "secret", "another").getString("event_1"));

        reopened.remove("setting");
        assertNull(store.getString("setting"));

        // % any run, _ any one char, case-sensitive, ascending key order; count agrees with the query.
        Map<String, String> events = reopened.getMap("event%");
        // Ascending order puts eventX1 first, since X (0x58) sorts before _ (0x5F).
        assertEquals(Arrays.asList("eventX1", "event_1", "event_2"), new ArrayList<>(events.keySet()));
        assertEquals(events.size(), reopened.countEntries("event%"));
        assertEquals(Arrays.asList("eventX1", "event_1"), new ArrayList<>(reopened.getMatching(KeyFilter.create("event_1")).keySet()));
        // A limit of 1 keeps only the first key in that order.
        assertEquals(Collections.singletonList("eventX1"), new ArrayList<>(reopened.getMapWithLimit("event%", 1).keySet()));

        final CountDownLatch done = new CountDownLatch(4);
        // Pre-filled with four nulls so each callback can set its own slot from the store's
        // thread.
        final List<Object> results = Collections.synchronizedList(new ArrayList<Object>(Arrays.asList(null, null, null, null)));
        store.putStringAsync("async", "v");
        store.putWithTimestampAsync("stamped", "t");
        // The later getMapAsync result lacks event_2, so this removal runs before that query.
        store.removeAsync("event_2");
        store.getStringAsync("async", value -> { results.set(0, value); done.countDown(); });
        store.getMapAsync("event%", map -> { results.set(1, new ArrayList<>(map.keySet())); done.countDown(); });
        // The callback's argument is true when the entry is stale: false for an entry stamped
        // within the last 60000 ms, true for a missing key.
        store.checkFreshAsync("stamped", 60000, stale -> { results.set(2, stale); done.countDown(); });
        store.checkFreshAsync("missing", 60000, stale -> { results.set(3, stale); done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS));

        assertEquals("v", results.get(0));
        assertEquals(Arrays.asList("eventX1", "event_1"), results.get(1));
        assertFalse((Boolean) results.get(2));
        assertTrue((Boolean) results.get(3));
    }
}
