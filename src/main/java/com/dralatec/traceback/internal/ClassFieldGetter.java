/*
 * Supplies the field lister that the attribution listener search uses, reading fields from each
 * searched object's runtime class.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.FieldGetter;

import java.lang.reflect.Field;

final class ClassFieldGetter implements FieldGetter {
    private AttributionTracker owner;

    ClassFieldGetter(AttributionTracker tracker) {
        owner = tracker;
    }

    @Override
    public final Field[] get(Object object) {
        // Uses the runtime class rather than a declared type, and a null object throws.
        return ListenerHooks.getAllFields(object.getClass(), true, -1);
    }
}
