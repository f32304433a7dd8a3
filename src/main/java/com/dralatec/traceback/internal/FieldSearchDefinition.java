/*
 * Stores the settings that a FieldDefinition exposes: a target type, a count of fields to skip,
 * exact-type matching, include and exclude modifier masks, superclass search with a level limit,
 * and a list of types to ignore. The getters only return the stored values. Builder owns a single
 * instance, and build returns that same object rather than a copy. Any builder call made after
 * build therefore changes a definition already handed out.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;

import java.util.ArrayList;
import java.util.List;

public final class FieldSearchDefinition implements FieldDefinition {
    private int modifiersToExclude;
    private int skipFields;
    private Class typeToFind;
    private boolean exactType;
    private int modifiersToInclude;
    private int superLevelLimit;
    private List<Class> typesToIgnore = new ArrayList<Class>();
    private boolean searchInSuperclass;

    public FieldSearchDefinition() {
        this.resetFields();
    }

    /**
     * Defaults are no target type, zero skips, exact matching on, empty masks and no superclass
     * search with limit 0. The ignore list is cleared in place, so the same list object persists
     * across resets.
     */
    final void resetFields() {
        this.typeToFind = null;
        this.skipFields = 0;
        this.exactType = true;
        this.modifiersToInclude = 0;
        this.modifiersToExclude = 0;
        this.searchInSuperclass = false;
        this.superLevelLimit = 0;
        this.typesToIgnore.clear();
    }

    /**
     * Resets first, so types to ignore from earlier use are dropped. No argument supplies them, so
     * the list ends up empty after this call.
     */
    public final void configure(Class cls, int skipFields, boolean exactType, int modifiersToInclude,
                                int modifiersToExclude, boolean searchInSuperclass, int superLevelLimit) {
        this.resetFields();
        this.typeToFind = cls;
        this.skipFields = skipFields;
        this.exactType = exactType;
        this.modifiersToInclude = modifiersToInclude;
        this.modifiersToExclude = modifiersToExclude;
        this.searchInSuperclass = searchInSuperclass;
        this.superLevelLimit = superLevelLimit;
    }

    @Override
    public final Class getTypeToFind() {
        return this.typeToFind;
    }

    @Override
    public final int getSkipFields() {
        return this.skipFields;
    }

    @Override
    public final boolean shouldSearchForExactType() {
        return this.exactType;
    }

    @Override
    public final int getModifiersToInclude() {
        return this.modifiersToInclude;
    }

    @Override
    public final int getModifiersToExclude() {
        return this.modifiersToExclude;
    }

    @Override
    public final boolean shouldSearchInSuperclass() {
        return this.searchInSuperclass;
    }

    @Override
    public final int getSuperLevelLimit() {
        return this.superLevelLimit;
    }

    @Override
    public final List<Class> getTypesToIgnore() {
        // Returns the live list, not a copy, so changes made by a caller alter this definition.
        return this.typesToIgnore;
    }

    public static final class Builder implements FieldDefinitionBuilder {
        /**
         * This single instance lives as long as the builder. Both reset and the setters modify it
         * in place.
         */
        private FieldSearchDefinition config = new FieldSearchDefinition();

        @Override
        public final FieldDefinitionBuilder addModifiersToInclude(int modifiers) {
            // Bits are OR-ed in, so masks accumulate across calls: adding 0x1 and then 0x8 gives
            // 0x9. Only reset clears them.
            this.config.modifiersToInclude = modifiers | this.config.modifiersToInclude;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder addModifiersToExclude(int modifiers) {
            // Accumulates exclude bits the same way as the include mask.
            this.config.modifiersToExclude = modifiers | this.config.modifiersToExclude;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder reset() {
            this.config.resetFields();
            return this;
        }

        @Override
        public final FieldDefinition build() {
            return this.config;
        }

        @Override
        public final FieldDefinitionBuilder addTypeToIgnore(Class cls) {
            // Appends as given, including duplicates.
            this.config.typesToIgnore.add(cls);
            return this;
        }

        @Override
        public final FieldDefinitionBuilder searchInSuperclass(boolean search, int levelLimit) {
            this.config.searchInSuperclass = search;
            this.config.superLevelLimit = levelLimit;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder searchInSuperclass(boolean search) {
            this.config.searchInSuperclass = search;
            this.config.superLevelLimit = -1;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder searchForExactType(boolean exact) {
            this.config.exactType = exact;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder skipFields(int count) {
            this.config.skipFields = count;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder setTypeToFind(Class cls) {
            this.config.typeToFind = cls;
            return this;
        }
    }
}
