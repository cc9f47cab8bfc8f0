package cfm;

import crc.Crc16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class serves as a encoding and decoding for target messages.
 */
public class Protocol {

    /**
     * @param src    contents of the message to be sent to the target
     * @param offset the start position of where in src the message is located.
     * @param length length the length of the message.
     * @return a byte array formatted for the target.
     */
    public static byte[] build(final byte[] src, final int offset, final int length) {

        // For example, length 3 gives 7 bytes: a 2-byte length, the 3 payload bytes and a 2-byte
        // CRC.
        final byte[] retValue = new byte[length + 4];  // include length and CRC at the end
        final ByteBuffer bb = ByteBuffer.wrap(retValue);

        bb.order(ByteOrder.LITTLE_ENDIAN); // length field is little endian
        // The length written counts itself and the CRC; a payload longer than 65531 overflows the
        // short.
        bb.putShort((short) (length + 4)); // CRC accounted here
        bb.put(src, offset, length);

        bb.order(ByteOrder.BIG_ENDIAN); // CRC is written big endian
        final Crc16 myCrc = new Crc16();
        // The CRC covers the length field and the payload, which are bytes 0 through length+1.
        bb.putShort(myCrc.computeCrc(retValue, 0, length + 2)); //+ 2 is for length


        return retValue;
    }

    public static byte[] build(final byte[] src) {

        return build(src, 0, src.length);
    }

    //prevent instantiation
    private Protocol() {
    }
    
}
