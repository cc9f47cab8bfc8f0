package org.galletia.util;

import java.util.Arrays;

/**
 * Helpers for object arrays.
 */
public final class Array {

    /**
     * Joins arrays in order into one array of the first array's runtime type.
     *
     * @param first the array that comes first
     * @param rest the arrays appended after it, in order
     * @return a new array holding every element
     */
    @SafeVarargs
    public static <T> T[] concatenateAll(T[] first, T[]... rest) {
        int total = first.length;
        for (T[] part : rest) {
            // A sum past Integer.MAX_VALUE wraps negative, and copyOf then throws
            // NegativeArraySizeException.
            total += part.length;
        }
        // The result keeps first's runtime component type. An element of a later part that does
        // not fit throws ArrayStoreException. Parts of length 2, 3 and 0 give 5.
        T[] result = Arrays.copyOf(first, total);
        int offset = first.length;
        for (T[] part : rest) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    private Array() {
        //This class is not supposed to be instantiated
    }
}
