// Stand-in helper for the two wire formats the program (CFM) speaks to telescope devices:
// Plus boot-loader frames  N(LE16, counts itself, payload and CRC) | type | params | CRC16(BE)
// and AUX bus frames       3B | L(=params+3) | src | dst | cmd | params | checksum.
// It builds frames and cuts frames out of a byte stream; the CRC is the project's crc.Crc16.
package standin;

import crc.Crc16;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

final class Frame {

    static final Crc16 CRC = new Crc16();
    private static final HexFormat HEX = HexFormat.ofDelimiter(" ").withUpperCase();

    final boolean aux;
    final byte[] bytes;  // the whole frame as received
    final int src, dst;  // AUX only
    final int type;      // AUX: command byte; Plus: type byte
    final byte[] params;

    private Frame(boolean aux, byte[] bytes, int src, int dst, int type, byte[] params) {
        this.aux = aux;
        this.bytes = bytes;
        this.src = src;
        this.dst = dst;
        this.type = type;
        this.params = params;
    }

    /** A Plus frame around the payload (type byte and params). */
    static byte[] plus(byte... payload) {
        int n = payload.length + 4;
        byte[] f = new byte[n];
        f[0] = (byte) n;
        f[1] = (byte) (n >> 8);
        System.arraycopy(payload, 0, f, 2, payload.length);
        short crc = CRC.computeCrc(f, 0, n - 2);
        f[n - 2] = (byte) (crc >> 8);
        f[n - 1] = (byte) crc;
        return f;
    }

    /** An AUX frame from src to dst. */
    static byte[] aux(int src, int dst, int cmd, byte... params) {
        byte[] f = new byte[params.length + 6];
        f[0] = 0x3B;
        f[1] = (byte) (params.length + 3);
        f[2] = (byte) src;
        f[3] = (byte) dst;
        f[4] = (byte) cmd;
        System.arraycopy(params, 0, f, 5, params.length);
        int sum = 0;
        for (int i = 1; i < f.length - 1; i++) sum += f[i] & 0xFF;
        f[f.length - 1] = (byte) -sum;
        return f;
    }

    /** The complete, valid frame starting at b[i], or null. */
    static Frame at(byte[] b, int i, int n) {
        if (i + 1 >= n) return null;
        int len = b[i + 1];
        if ((b[i] & 0xFF) == 0x3B && len >= 3 && len <= 13 && i + len + 3 <= n) {
            int sum = 0;
            for (int k = i + 1; k < i + len + 3; k++) sum += b[k] & 0xFF;
            if ((sum & 0xFF) == 0) {
                byte[] f = copy(b, i, len + 3);
                return new Frame(true, f, f[2] & 0xFF, f[3] & 0xFF, f[4] & 0xFF, copy(f, 5, len - 3));
            }
        }
        int size = (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
        if (size >= 5 && size <= 5005 && i + size <= n && CRC.computeCrc(b, i, size) == 0) {
            byte[] f = copy(b, i, size);
            return new Frame(false, f, -1, -1, f[2] & 0xFF, copy(f, 3, size - 5));
        }
        return null;
    }

    static byte[] copy(byte[] b, int from, int len) {
        byte[] c = new byte[len];
        System.arraycopy(b, from, c, 0, len);
        return c;
    }

    static String hex(byte[] b) {
        return hex(b, 0, b.length);
    }

    static String hex(byte[] b, int from, int len) {
        return len > 24 ? HEX.formatHex(b, from, from + 24) + " ... (" + len + " bytes)"
                : HEX.formatHex(b, from, from + len);
    }

    static int le(byte[] b, int from, int len) {
        int v = 0;
        for (int k = len - 1; k >= 0; k--) v = v << 8 | (b[from + k] & 0xFF);
        return v;
    }

    @Override
    public String toString() {
        return aux ? String.format("AUX %02X->%02X %02X%s", src, dst, type, params.length > 0 ? " " + hex(params) : "")
                : "Plus " + hex(bytes, 2, bytes.length - 4);
    }

    /**
     * Cuts frames out of one connection's byte stream: anything in front of the first complete
     * valid frame (e.g. the program's bare CR LF or its "hasEcho" probe) is reported and dropped;
     * an incomplete tail waits for more bytes, and is dropped once it is more than a second old.
     */
    static final class Reader {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private long lastChunk;

        List<Frame> feed(byte[] chunk, int len, DeviceStandIn.Log log) {
            long now = System.currentTimeMillis();
            if (buffer.size() > 0 && now - lastChunk > 1000) drop(buffer.size(), log);
            lastChunk = now;
            buffer.write(chunk, 0, len);
            List<Frame> frames = new ArrayList<>();
            byte[] b = buffer.toByteArray();
            int start = 0;
            for (int i = 0; i < b.length; i++) {
                Frame f = at(b, i, b.length);
                if (f == null) continue;
                if (i > start) log.say("ignored bytes: " + text(b, start, i - start));
                frames.add(f);
                start = i + f.bytes.length;
                i = start - 1;
            }
            buffer.reset();
            int keep = Math.min(b.length - start, 8192);
            buffer.write(b, b.length - keep, keep);
            return frames;
        }

        /** Reports and drops what is left (e.g. when the connection ends). */
        void drop(int count, DeviceStandIn.Log log) {
            if (count > 0) log.say("ignored bytes: " + text(buffer.toByteArray(), 0, count));
            buffer.reset();
        }

        void flush(DeviceStandIn.Log log) {
            drop(buffer.size(), log);
        }

        private static String text(byte[] b, int from, int len) {
            StringBuilder s = new StringBuilder();
            for (int k = from; k < from + len; k++) {
                int c = b[k] & 0xFF;
                s.append(c >= 0x20 && c < 0x7F ? String.valueOf((char) c) : String.format("\\x%02X", c));
            }
            return hex(b, from, len) + "  \"" + s + "\"";
        }
    }
}
