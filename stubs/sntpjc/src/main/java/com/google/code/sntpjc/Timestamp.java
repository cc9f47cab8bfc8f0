package com.google.code.sntpjc;

/**
 * Stand-in for the SNTP client library's timestamp (the library is not served by any registry).
 * An NTP timestamp: seconds since 1900-01-01 as a 32.32 fixed-point number.
 */
public class Timestamp {

    /** Seconds from 1900-01-01 to the Java epoch, 1970-01-01. */
    static final long SECONDS_1900_TO_1970 = 2_208_988_800L;
    private static final double TWO_TO_32 = 4294967296.0;

    private final long seconds;
    private final long fraction;

    /**
     * @param javaMillis milliseconds since the Java epoch
     */
    public Timestamp(long javaMillis) {
        seconds = Math.floorDiv(javaMillis, 1000L) + SECONDS_1900_TO_1970;
        fraction = Math.floorMod(javaMillis, 1000L) * (1L << 32) / 1000L;
    }

    /** Reads the eight big-endian bytes at offset; seconds with the top bit clear lie after 2036. */
    Timestamp(byte[] data, int offset) {
        long s = 0;
        long f = 0;
        for (int i = 0; i < 4; i++) {
            s = (s << 8) | (data[offset + i] & 0xFF);
            f = (f << 8) | (data[offset + 4 + i] & 0xFF);
        }
        seconds = (s & 0x8000_0000L) == 0 ? s + (1L << 32) : s;
        fraction = f;
    }

    void write(byte[] data, int offset) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (seconds >>> (24 - 8 * i));
            data[offset + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }

    /**
     * @return seconds since 1900-01-01
     */
    public double getTimestamp() {
        return seconds + fraction / TWO_TO_32;
    }
}
