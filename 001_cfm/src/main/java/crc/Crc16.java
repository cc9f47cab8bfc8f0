package crc;

/**
 * CRC-16/XMODEM: polynomial 0x1021, initial value 0, MSB first, no final XOR.
 * A frame followed by its CRC in big-endian order gives 0. Holds no state.
 */
public class Crc16 {

    public short computeCrc(byte[] data) {
        return computeCrc(data, 0, data.length);
    }

    public short computeCrc(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            // Bits above 16 build up in the int but never feed back into the low 16. The short
            // cast drops them.
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }
}
