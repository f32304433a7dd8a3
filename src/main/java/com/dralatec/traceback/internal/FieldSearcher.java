package com.dralatec.traceback.internal;

/** Holds the two reflective field finders: by class ({@link ListenerHooks}) and through an object graph ({@link ObjectFieldSearcher}). */
final class FieldSearcher {
    private final ListenerHooks classFields = new ListenerHooks();
    private final ObjectFieldSearcher objectFields = new ObjectFieldSearcher();

    /** @return the finder of fields declared by a class */
    ListenerHooks classFields() {
        return classFields;
    }

    /** @return the finder of fields in an object graph, which caches the paths it found */
    ObjectFieldSearcher objectFields() {
        return objectFields;
    }
}
