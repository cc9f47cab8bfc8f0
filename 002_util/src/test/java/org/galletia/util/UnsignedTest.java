package org.galletia.util;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * An empty little-endian span reads as 0, as an empty big-endian one does.
 */
public class UnsignedTest {

    @Test
    public void anEmptySpanIsZero() {
        byte[] data = {7, 9};
        // A zero length at any offset reads no bytes and gives 0.
        assertEquals(0, Unsigned.toLongLE(data, 1, 0));
        assertEquals(0, Unsigned.toIntLE(data, 0, 0));
    }
}
