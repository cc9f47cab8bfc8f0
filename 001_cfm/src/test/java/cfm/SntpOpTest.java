/*
 * Plays a one-shot SNTP server on loopback port 123 whose clock runs five seconds ahead, and
 * checks that SntpOp reports an offset of 5 within 0.1.
 */
package cfm;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.Test;

public class SntpOpTest {

    /** NTP time, seconds since 1900 as 32.32 fixed point, of a Java time in ms. */
    private static long ntp(long javaMillis) {
        // 2,208,988,800 seconds lie between 1900 and 1970, and the milliseconds become a 32-bit
        // fraction. For example, 1500 ms gives seconds 2,208,988,801 and fraction 500 × 2^32 /
        // 1000 = 2^31.
        long seconds = javaMillis / 1000 + 2_208_988_800L;
        return seconds << 32 | (javaMillis % 1000) * (1L << 32) / 1000;
    }

    @Test
    public void offsetOfAServerFiveSecondsAhead() throws Exception {
        try (DatagramSocket server = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"))) {
            Thread responder = new Thread(() -> {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[48], 48);
                    server.receive(request);
                    ByteBuffer reply = ByteBuffer.wrap(request.getData().clone());
                    // 0x24 is leap indicator 0, version 4, mode 4 (server).
                    reply.put(0, (byte) 0x24);
                    // The client's transmit time becomes the originate time, and the receive and
                    // transmit times are both now plus 5 s, so the round-trip delay cancels out of
                    // the offset.
                    reply.putLong(24, reply.getLong(40));
                    long serverTime = ntp(System.currentTimeMillis() + 5000);
                    reply.putLong(32, serverTime);
                    reply.putLong(40, serverTime);
                    server.send(new DatagramPacket(reply.array(), 48, request.getSocketAddress()));
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
            responder.start();
            assertEquals(5.0, new SntpOp(null, null).getLocalOffset("127.0.0.1"), 0.1);
        }
    }
}
