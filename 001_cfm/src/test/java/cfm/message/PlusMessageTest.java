/*
 * Builds Plus frames and checks the exact bytes of one. It then feeds frames back to a fresh
 * PlusMessage to see it parse or reject them.
 */
package cfm.message;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Frames built with the project's CRC-16 parse back, and a changed byte is caught.
 */
public class PlusMessageTest {

    @Test
    public void aBuiltFrameCarriesItsCrcAndParsesBack() {
        PlusMessage built = new PlusMessage(new byte[]{2, 2});
        byte[] frame = built.getData();
        // 6 0 is the little-endian length counting itself, 2 2 is the payload, and 61 B9 is the
        // CRC, high byte first, as checksum 0x61B9 shows.
        assertArrayEquals(new byte[]{6, 0, 2, 2, 0x61, (byte) 0xB9}, frame);
        assertArrayEquals(new byte[]{2, 2}, built.rawData);

        PlusMessage received = new PlusMessage();
        assertNull(received.appendData(frame));
        assertTrue(received.isValid);
        assertEquals(2, received.type);
        // The first payload byte is the type and the rest are the parameters.
        assertArrayEquals(new byte[]{2}, received.getParameters());
        assertEquals(0x61B9, received.checksum);
        assertArrayEquals(new byte[]{2, 2}, received.rawData);
    }

    @Test
    public void aChangedByteIsRejected() {
        byte[] frame = new PlusMessage(new byte[]{4, 0, (byte) 0x80, 0, 0, 0x20, 0}).getData();
        // Flips a payload byte after the CRC was computed: 0x80 becomes 0x81.
        frame[4] ^= 0x01;
        PlusMessage received = new PlusMessage();
        received.appendData(frame);
        assertFalse(received.isValid);
        assertEquals(Message.INVALID_CRC, received.error);
    }
}
