package com.garvevik.crying;

/**
 * Null-safe equality of two field values.
 */
final class FieldComparator {
    private FieldComparator() {
    }

    static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
