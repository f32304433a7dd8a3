/*
 * A fluent builder: every setter returns the builder so calls chain, reset() returns it too, and
 * build() produces the FieldDefinition whose getters match these setters.
 */
package com.dralatec.traceback;

/** Fluent builder of a {@link FieldDefinition}. */
public interface FieldDefinitionBuilder {
    FieldDefinitionBuilder addModifiersToInclude(int modifiers);

    FieldDefinitionBuilder addModifiersToExclude(int modifiers);

    FieldDefinitionBuilder reset();

    FieldDefinition build();

    FieldDefinitionBuilder addTypeToIgnore(Class cls);

    FieldDefinitionBuilder searchInSuperclass(boolean search, int levelLimit);

    FieldDefinitionBuilder searchInSuperclass(boolean search);

    FieldDefinitionBuilder searchForExactType(boolean exact);

    FieldDefinitionBuilder skipFields(int count);

    FieldDefinitionBuilder setTypeToFind(Class cls);
}
