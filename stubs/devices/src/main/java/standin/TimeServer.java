// Stand-in for the public SNTP time servers the program asks (0/1/2.cn.pool.ntp.org, pointed at
// 127.0.0.1 by the hosts file): answers each client request on UDP port 123 (or the port given as
// argument) with this machine's clock, as an RFC 4330 server reply: mode 4, stratum 2,
// originate = the request's transmit timestamp, receive and transmit = now.
// Usage: standin.TimeServer [port]
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.time.Instant;

public final class TimeServer {

    private static final long SECONDS_1900_TO_1970 = 2_208_988_800L;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 123;
        try (DatagramSocket socket = new DatagramSocket(port)) {
            DeviceStandIn.OUT.say("SNTP server on UDP " + port);
            byte[] request = new byte[512];
            while (true) {
                DatagramPacket in = new DatagramPacket(request, request.length);
                socket.receive(in);
                Instant received = Instant.now();
                int mode = request[0] & 0x07;
                if (in.getLength() < 48 || mode != 3) {
                    DeviceStandIn.OUT.say("SNTP: ignored " + in.getLength() + " bytes, mode " + mode
                            + " from " + in.getSocketAddress());
                    continue;
                }
                byte[] reply = new byte[48];
                reply[0] = (byte) (request[0] & 0x38 | 4);  // LI 0, the client's version, mode 4 (server)
                reply[1] = 2;                                // stratum 2
                reply[2] = request[2];                       // poll interval
                reply[3] = (byte) -20;                       // precision about a microsecond
                reply[9] = 0x01;                             // root dispersion 1/256 s (16.16)
                reply[12] = 127;                             // reference id: 127.0.0.1
                reply[15] = 1;
                // The reference time is always 16 s before the request arrived, unlike a public
                // server, whose reference time is when its clock was last set.
                put(reply, 16, received.minusSeconds(16));   // reference: last "set"
                System.arraycopy(request, 40, reply, 24, 8); // originate = client's transmit
                put(reply, 32, received);
                put(reply, 40, Instant.now());
                socket.send(new DatagramPacket(reply, 48, in.getSocketAddress()));
                DeviceStandIn.OUT.say("SNTP: answered " + in.getSocketAddress() + " with " + received);
            }
        }
    }

    /** An NTP timestamp: seconds since 1900 and a 32-bit fraction, big-endian. */
    private static void put(byte[] b, int offset, Instant t) {
        long seconds = t.getEpochSecond() + SECONDS_1900_TO_1970;
        long fraction = ((long) t.getNano() << 32) / 1_000_000_000L;
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (seconds >>> (24 - 8 * i));
            b[offset + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }
}
