package com.dralatec.traceback.internal;

/**
 * A filter on the keys of a KeevaStore, for {@link KeevaStore#getMatching(KeyFilter)}: a key pattern in the store's
 * query form (SQL-LIKE style: {@code %} any run of characters, {@code _} any one character, the rest literal).
 */
final class KeyFilter {
    private final String pattern;

    private KeyFilter(String pattern) {
        this.pattern = pattern;
    }

    static KeyFilter create(String pattern) {
        return new KeyFilter(pattern);
    }

    String getPattern() {
        return pattern;
    }
}
