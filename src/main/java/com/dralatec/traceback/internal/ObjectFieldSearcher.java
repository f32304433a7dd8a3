/*
 * Finds, by reflection, a field that a checker accepts among the fields reachable from a starting
 * object through plain fields, list elements and weak references, and returns it bound to the
 * object that holds it. findObjectField first replays a cached path of fields through
 * findCachedField and re-checks the result. If that fails, it drops the cache entry and runs the
 * depth-first collectFields, which keeps the current path in a FieldLog and caches that log on a
 * hit. findStringFields runs the same walk with no log and without stopping early, collecting
 * every String value. isAllowedType limits which field values the walk descends into.
 */
package com.dralatec.traceback.internal;

import android.app.Activity;

import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Searches for Objects and their fields according to search conditions.
 */
public class ObjectFieldSearcher {

    /**
     * Table read by decryptString; each call reads length chars from offset, so offset + length
     * must stay within its 192 entries (the largest call reads 182 to 191).
     */
    private static char[] encodedChars = new char[192];
    private static long xorKey = -8663308446328937407L;

    /**
     * Per-instance cache from a search key to the field path of the last successful search; an
     * entry is removed as soon as its replay fails.
     */
    private Map<SearchKey, FieldLog> cache = new HashMap<SearchKey, FieldLog>();

    /**
     * Read once when the searcher is built; it gates only the debug and error logs in
     * findObjectField, while failures in collectFields and findCachedField are logged regardless.
     */
    private boolean debugEnabled = TracebackConfig.getInstance().isDebugEnabled();

    /**
     * Searches the fields of {@code object}, recursively, for the first field that {@code checker} accepts.
     * Only objects whose class names start with one of the given prefixes are searched further.
     * The path to a found field is cached and tried first on the next search with the same key.
     *
     * @param object the object to search
     * @param checker decides whether a field is the one we look for
     * @param finder returns the fields of an object that are searched
     * @param prefix list of class name prefixes of objects to descend into; an empty prefix stands for the default package
     *               (for example, for the class "ABC" and prefix list ["A", "B"] the search will continue recursively)
     * @param limit limit of recursive path length
     * @param recursive whether to follow weak references
     * @param <T> the type of the field value
     * @return the found object field, or null
     */
    public final <T> ObjectField<T> findObjectField(Object object, ObjectFieldChecker checker, FieldGetter finder,
                           List<String> prefix, int limit, boolean recursive) {
        long start = System.currentTimeMillis();

        // The key holds the classes of object, checker and finder, not the instances, so two
        // checkers of the same class share one cache entry; a null object fails here with a
        // NullPointerException.
        final SearchKey searchKey = new SearchKey(object.getClass(), checker.getClass(), finder.getClass(), prefix, limit);
        FieldLog fieldLog = cache.get(searchKey);
        if (fieldLog != null) {
            final ObjectField<T> field = findCachedField(object, fieldLog);
            // Field values can change between calls, so the replayed field is checked again rather
            // than trusted from the cache.
            if (field != null && checkField(checker, field)) {
                String message = decryptString(0, '\u8693', 31).intern() + (System.currentTimeMillis() - start)
                        + decryptString(31, '\0', 2).intern();
                if (debugEnabled) {
                    LogUtils.LogDebug(decryptString(96, '\u9d42', 19).intern(), message);
                }
                return field;
            } else {
                String message = decryptString(33, '\0', 21).intern();
                if (debugEnabled) {
                    LogUtils.LogError(decryptString(96, '\u9d42', 19).intern(), message);
                }
                // Dropped so that the full search below can store a fresh path under the same key.
                cache.remove(searchKey);
            }
        }

        // collectFields appends each field before trying it and removes it when the search backs
        // out, so after a hit the log holds the fields followed to reach it, e.g. [A.b, B.s] when
        // field s of the object in A.b is accepted.
        fieldLog = new FieldLog();
        List<ObjectField> fields = new ArrayList<ObjectField>();
        // Starts at depth 0 with an identity-based visited set, so cycles stop by object identity
        // rather than equals, and asks to stop at the first hit.
        collectFields(object, checker, finder, prefix, limit, 0, recursive,
                Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()), fieldLog, fields, true);
        if (fields.size() > 0) {
            String message = decryptString(54, '\u8d5b', 21).intern() + (System.currentTimeMillis() - start)
                    + decryptString(31, '\0', 2).intern();
            if (debugEnabled) {
                LogUtils.LogDebug(decryptString(96, '\u9d42', 19).intern(), message);
            }
            cache.put(searchKey, fieldLog);
            return fields.get(0);
        }

        String message = decryptString(75, '\0', 21).intern();
        if (debugEnabled) {
            LogUtils.LogDebug(decryptString(96, '\u9d42', 19).intern(), message);
        }

        return null;

    }

    /**
     * Walks the recorded fields from object, reading each field from the current value and
     * dereferencing it when the field's type is a WeakReference. It returns the last field bound
     * to its parent, not that field's value. A null or cleared reference along the way makes the
     * next field.get throw, which is logged and yields null.
     */
    private <T> ObjectField<T> findCachedField(Object object, FieldLog fieldLog) {
        Object current = object;
        Object parent = null;
        Field f = null;
        try {
            for (Field field : fieldLog.getFields()) {
                if (WeakReference.class.isAssignableFrom(field.getType())) {
                    parent = current;
                    current = ((WeakReference) field.get(current)).get();
                    f = field;
                } else {
                    parent = current;
                    current = field.get(current);
                    f = field;
                }
            }
            return new BoundField<T>(f, parent);
        } catch (Exception e) {
            LogUtils.LogError(decryptString(96, '\u9d42', 19).intern(), decryptString(115, '\0', 35).intern(), e);
        }

        return null;
    }

    /**
     * A checker that throws counts as a rejection, so one bad field never aborts a search.
     */
    private static boolean checkField(ObjectFieldChecker checker, ObjectField field) {
        try {
            return checker.check(field);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Depth-first walk. Each field is tested in order: accepted, list, followable weak reference,
     * allowed plain object. offset is the depth. With limit 3, objects at depths 0 to 2 have their
     * fields scanned. A limit of 0 scans nothing, and a negative limit is never reached, so only
     * the visited set ends the walk.
     */
    private void collectFields(Object object, ObjectFieldChecker checker, FieldGetter finder,
                                List<String> prefix, int limit, int offset, boolean recursive,
                                Set<Object> duplicatesSet, FieldLog fieldLog, List<ObjectField> found,
                                boolean breakAtFirst) {
        // to avoid infinite recursion:
        if (offset == limit) {
            return;
        }
        // An Activity is scanned only as the starting object. Any object already visited, even by
        // another path, is skipped.
        if (object == null || duplicatesSet.contains(object) || ((offset > 0) && (object instanceof Activity))) {
            return;
        }
        // Marked before its fields are read so that a field pointing back to this object stops at
        // the check above.
        duplicatesSet.add(object);

        // thisClassFields keeps the fields of 'object' that the finder returns
        Field[] thisClassFields;
        try {
            thisClassFields = finder.get(object);
        } catch (Throwable e) {
            LogUtils.LogError(decryptString(96, '\u9d42', 19).intern(), decryptString(157, '\0', 25).intern(), e);
            return;
        }

        try {
            for (Field field : thisClassFields) {
                try {
                    // Lets private fields be read by the get calls below; it must come before
                    // them.
                    field.setAccessible(true);
                    // findStringFields passes a null log because it keeps no path.
                    if (fieldLog != null) {
                        fieldLog.addField(field);
                    }
                    ObjectField objectField = new BoundField(field, object);
                    // An accepted field is recorded but not descended into.
                    if (checkField(checker, objectField)) {
                        found.add(objectField);
                    } else if (field.get(object) instanceof List) { // this is a list, search all elements
                        List list = (List) field.get(object);
                        // Iterates over a snapshot array. Elements skip the isAllowedType test, so
                        // list elements of any class are scanned.
                        for (Object listValue : list.toArray()) {
                            collectFields(listValue, checker, finder, prefix, limit, offset+1, recursive, duplicatesSet, fieldLog, found, breakAtFirst);
                            if (breakAtFirst && found.size() > 0) {
                                break;
                            }
                        }
                    } else if (
                            (field.get(object) instanceof WeakReference) &&
                            (((WeakReference)field.get(object)).get() != null) &&
                            (recursive) &&
                            isAllowedType(((WeakReference) field.get(object)).get(), prefix)) {
                        // Followed only when weak references are enabled, the referent is still
                        // live and its class is allowed. Otherwise the last branch tests the
                        // WeakReference object itself against the prefixes.
                        collectFields(((WeakReference) field.get(object)).get(), checker, finder, prefix, limit, offset+1, recursive, duplicatesSet, fieldLog, found, breakAtFirst);
                    } else if (isAllowedType(field.get(object), prefix)) {
                        collectFields(field.get(object), checker, finder, prefix, limit, offset+1, recursive, duplicatesSet, fieldLog, found, breakAtFirst);
                    }

                    // Stopping here skips removeField, so this field stays in the log as part of
                    // the found path.
                    if (breakAtFirst && found.size() > 0) {
                        break;
                    }

                    // Backs this field out of the path once nothing under it was accepted.
                    if (fieldLog != null) {
                        fieldLog.removeField(field);
                    }

                } catch (IllegalAccessException e) {
                    // An access failure skips only this field; the outer catch ends the scan of
                    // the whole object.
                    LogUtils.LogError(decryptString(96, '\u9d42', 19).intern(),
                            decryptString(150, '\ubb6b', 7).intern() + e.getLocalizedMessage());
                }
            }
        } catch (Throwable e) {
            LogUtils.LogError(decryptString(96, '\u9d42', 19).intern(), decryptString(157, '\0', 25).intern(), e);
        }
    }

    /**
     * An object is allowed when the prefix list is empty or a prefix matches. For example,
     * "com.a.B" matches the prefixes ["com.a"], while an empty-string prefix matches classes with
     * no package or an unnamed one. A null object is never allowed.
     */
    private static boolean isAllowedType(Object object, List<String> prefix) {
        if (object == null) {
            return false;
        }

        if (prefix.isEmpty()) {
            return true;
        }

        for (String p : prefix) {
            if ((p.equals("") && (object.getClass().getPackage() == null || object.getClass().getPackage().getName().equals(""))) ||
                (!p.equals("") && object.getClass().getName().startsWith(p))) {
                return true;
            }
        }

        // unless this class's name starts with a fixed prefix, objects from this class's own package are allowed too
        if (!ObjectFieldSearcher.class.getName().startsWith(decryptString(182, '\0', 10).intern())) {
            // Two classes without a package are treated as sharing this class's package.
            if (ObjectFieldSearcher.class.getPackage() == null && object.getClass().getPackage() == null) {
                return true;
            }
            return ObjectFieldSearcher.class.getPackage() != null
                    && ObjectFieldSearcher.class.getPackage().equals(object.getClass().getPackage());
        }

        return false;
    }

    /**
     * Collects every String reachable from object. The checker accepts String values and non-empty
     * lists whose first element is a String. The walk follows weak references and does not stop at
     * the first hit. For lists, only String elements are copied. For example, fields name="x" and
     * tags=["a", 3, "b"] give ["x", "a", "b"].
     */
    public final List<String> findStringFields(Object object, List<String> prefix, int limit) {
        ObjectFieldChecker checker = new ObjectFieldChecker() {
          @Override
          public final boolean check(ObjectField objectField) {
              return objectField.getField().getType() != null && objectField.getValue() != null &&
                      (objectField.getValue() instanceof String ||
                              (objectField.getValue() instanceof List &&
                               ((List) objectField.getValue()).size() > 0 &&
                               ((List) objectField.getValue()).get(0) instanceof String));
          }
        };

        FieldGetter finder = new FieldGetter() {
          @Override
          public final Field[] get(Object obj) {
              return ListenerHooks.getAllFields(obj.getClass(), true, -1);
          }
        };

        List<ObjectField> found = new ArrayList<ObjectField>();
        collectFields(object, checker,finder, prefix, limit, 0, true, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()), null, found, false);
        List<String> stringFields = new ArrayList<String>();
        for (ObjectField field : found) {
            if (field.getValue() instanceof List) {
                List list = (List) field.getValue();
                for (Object o : list) {
                    if (o instanceof String) {
                        stringFields.add((String) o);
                    }
                }
            } else {
                // Only values that the checker accepted as String or as a list reach here, and
                // lists are handled above.
                stringFields.add((String) field.getValue());
            }
        }
        return stringFields;
    }

    /**
     * Binds a known field to an owner without searching, giving the same live get and set behavior
     * as search results.
     */
    public final <T> ObjectField<T> wrapField(Field field, Object object) {
        return new BoundField<T>(field, object);
    }

    // decodes a string from the encoded character table
    private static String decryptString(int offset, char key, int length) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            // Each output char is the table char XORed with the low 16 bits of index times xorKey
            // and with key; calls passing '\0' leave only the first term.
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * xorKey ^ key);
        }
        return new String(chars);
    }

    /**
     * Cache key for findObjectField. equals and hashCode cover all five members so that HashMap
     * lookups match. The prefix list is kept by reference and compared by content.
     */
    final class SearchKey {
        private Class objectClass;
        private Class<? extends ObjectFieldChecker> checkerClass;
        private Class<? extends FieldGetter> getterClass;
        private List<String> prefixes;
        private int limit;

        SearchKey(Class objectClass, Class<? extends ObjectFieldChecker> checkerClass, Class<? extends FieldGetter> getterClass, List<String> prefixes, int limit) {
            this.objectClass = objectClass;
            this.checkerClass = checkerClass;
            this.getterClass = getterClass;
            this.prefixes = prefixes;
            this.limit = limit;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SearchKey searchKey = (SearchKey) o;

            if (limit != searchKey.limit) return false;
            if (objectClass != null ? !objectClass.equals(searchKey.objectClass) : searchKey.objectClass != null)
                return false;
            if (checkerClass != null ? !checkerClass.equals(searchKey.checkerClass) : searchKey.checkerClass != null)
                return false;
            if (getterClass != null ? !getterClass.equals(searchKey.getterClass) : searchKey.getterClass != null)
                return false;
            return !(prefixes != null ? !prefixes.equals(searchKey.prefixes) : searchKey.prefixes != null);

        }

        @Override
        public final int hashCode() {
            int result = objectClass != null ? objectClass.hashCode() : 0;
            result = 31 * result + (checkerClass != null ? checkerClass.hashCode() : 0);
            result = 31 * result + (getterClass != null ? getterClass.hashCode() : 0);
            result = 31 * result + (prefixes != null ? prefixes.hashCode() : 0);
            result = 31 * result + limit;
            return result;
        }

    }

    /**
     * Stack of the fields on the current search path. removeField drops the first element equal to
     * the given field.
     */
    final class FieldLog {
        private List<Field> fields;

        FieldLog() {
            fields = new ArrayList<Field>();
        }

        final void addField(Field f) {
            fields.add(f);
        }

        final void removeField(Field f) {
            fields.remove(f);
        }

        final List<Field> getFields() {
            return fields;
        }
    }

    /**
     * Pairs a field with the object that holds it. getValue reads the live value on each call and
     * returns null both for a null value and on any failure. setValue ignores failures silently.
     */
    final class BoundField<T> implements ObjectField<T> {

        private Field field;
        private Object owner;

        BoundField(Field field, Object owner) {
            this.field = field;
            this.owner = owner;
        }

        @Override
        public final T getValue() {
            try {
                return (T) field.get(owner);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        public final void setValue(T value) {
            try {
                field.set(owner, value);
            } catch (Exception e) {
            }
        }

        @Override
        public final Field getField() {
            return field;
        }
    }
}
