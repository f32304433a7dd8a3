/*
 * Matches a field whose declared type is the tracker's listener class or a subclass of it. A field
 * typed as a supertype, or as an interface that class implements, is not matched.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

/** Accepts a field that holds the attribution SDK's attribution update listener. */
final class UpdateListenerFieldMatcher implements ObjectFieldChecker {
    private final AttributionTracker tracker;

    UpdateListenerFieldMatcher(AttributionTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public boolean check(ObjectField field) {
        try {
            return tracker.getUpdateListenerClass().isAssignableFrom(field.getField().getType());
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
