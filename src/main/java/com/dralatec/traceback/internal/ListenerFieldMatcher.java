/*
 * Tests a reflected field by its declared type: it matches when the tracker's listener class is
 * that type or a supertype of it, so fields typed as the listener or any subtype match.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

/** Accepts a field that holds the attribution SDK's attribution listener. */
final class ListenerFieldMatcher implements ObjectFieldChecker {
    private final AttributionTracker tracker;

    ListenerFieldMatcher(AttributionTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public boolean check(ObjectField field) {
        try {
            return tracker.getListenerClass().isAssignableFrom(field.getField().getType());
        } catch (ClassNotFoundException e) {
            // When the listener class cannot be loaded, no field matches.
            return false;
        }
    }
}
