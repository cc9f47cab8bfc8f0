package com.google.code.sntpjc;

/**
 * Stand-in for the SNTP client library's message (the library is not served by any registry).
 * The 48-byte SNTP packet of RFC 4330, all fields big-endian.
 */
public class SntpMessage {

    private static final int LENGTH = 48;
    /** LI 0, version 4, mode 3 (client). */
    private static final byte CLIENT_REQUEST = 0x23;

    private final byte[] data = new byte[LENGTH];

    /**
     * A client request whose transmit timestamp is now.
     */
    public SntpMessage() {
        data[0] = CLIENT_REQUEST;
        new Timestamp(System.currentTimeMillis()).write(data, 40);
    }

    /**
     * A received message: the first 48 bytes of the buffer.
     */
    public SntpMessage(byte[] received) {
        System.arraycopy(received, 0, data, 0, LENGTH);
    }

    /**
     * @return the message's buffer, also used to receive the reply
     */
    public byte[] getByteArray() {
        return data;
    }

    public Timestamp getOriginateTimestamp() {
        return new Timestamp(data, 24);
    }

    public Timestamp getReceiveTimestamp() {
        return new Timestamp(data, 32);
    }

    public Timestamp getTransmitTimestamp() {
        return new Timestamp(data, 40);
    }
}
