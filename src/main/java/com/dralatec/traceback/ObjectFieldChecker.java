package com.dralatec.traceback;

/** Decides whether a field found by an object-graph search is the one looked for. */
public interface ObjectFieldChecker {
    boolean check(ObjectField field);
}
