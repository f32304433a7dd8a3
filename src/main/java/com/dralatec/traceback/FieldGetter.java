package com.dralatec.traceback;

import java.lang.reflect.Field;

/** Lists the fields of an object that a field search looks at. */
public interface FieldGetter {
    Field[] get(Object object);
}
