/*
 * Finds a network module by listening for UDP broadcasts and turning the first accepted sender
 * into a TCP address on port 2000. A packet is accepted when its source port equals the big-endian
 * 16-bit value at payload bytes 8 and 9, or when its text holds one of two marker strings.
 * getSocketAddress keeps one socket open for the whole wait. The validator path instead binds a
 * fresh socket for each packet through acquireValidatedPacket and awaitUdpBroadcast.
 */
package cfm.link;

import cfm.MasterTask;
import cfm.viewer.AbstractTextViewer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.galletia.util.AsciiStrings;
import org.galletia.util.Unsigned;

public class NetworkBroadcastListener {

    private final static AbstractTextViewer display = MasterTask.getInstance().getDisplay();

    
    /**
     * Listens on port 55555 until an accepted packet arrives, printing each rejected one, and
     * throws SocketTimeoutException once timeOut ms have passed.
     */
    public static InetSocketAddress getSocketAddress(long timeOut) throws IOException, SocketTimeoutException{
        byte[] data = new byte[512];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        
        DatagramSocket dSocket = null;

        try {

            dSocket = new DatagramSocket(CelestronDatagramValidator.CELESTRON_UDP_PORT);

            long timeRemaining = timeOut;
            long endTime = System.currentTimeMillis() + timeRemaining;
            do {
                dSocket.setSoTimeout((int) timeRemaining);
                dSocket.receive(packet);
                // Example: payload bytes 8 and 9 of 0xD9 0x03 give 55555, so a packet sent from
                // port 55555 is accepted.
                if (packet.getPort() == Unsigned.toIntBE(data, 8, 2)) {
                    return new InetSocketAddress(packet.getAddress(), 2000);
                }

                String s = AsciiStrings.fromAsciiBytes(data);
                display.println("Received UDP broadcast:" + MasterTask.NEW_LINE + s);
                if (s.contains("Celestron")) {
                    return new InetSocketAddress(packet.getAddress(), 2000);
                }

                if (s.contains("ZentriOS")) {
                    return new InetSocketAddress(packet.getAddress(), 2000);

                }             
                display.println("Foreign broadcast packet: " + s);

                // Example: with timeOut 16500 and a rejected packet at 4000 ms, the next receive
                // waits 12500 ms; at zero or below the loop ends and the timeout is thrown.
                timeRemaining = endTime - System.currentTimeMillis();
            } while (timeRemaining > 0);

            throw new SocketTimeoutException("No broadcast message recieved");
        } finally {
            // Runs on return, timeout and error alike, freeing the port for the next listener.
            if (dSocket != null) {
                dSocket.close();
            }
        }
    }

    /**
     * Applies the same acceptance test as getSocketAddress on port 55555, printing each rejected
     * packet.
     */
    public static class CelestronDatagramValidator implements DatagramPacketValidator {

        public static final int CELESTRON_UDP_PORT = 55555;

        public int getPort() {
            return CELESTRON_UDP_PORT;
        }

        public boolean isValid(DatagramPacket packet) {

            byte[] data = packet.getData();

            if (packet.getPort() == Unsigned.toIntBE(data, 8, 2)) {
                return true;
            }

            String s = AsciiStrings.fromAsciiBytes(data);
            if (s.contains("Celestron")) {
                return true;
            }
            
            if (s.contains("ZentriOS")) {
                return true;
            }

            display.println("INVALID UDP broadcast:  " + s);
            return false;
        }
    }

    
    /**
     * Pairs the UDP port to bind with the rule that accepts or rejects each received packet.
     */
    public interface DatagramPacketValidator {

        boolean isValid(DatagramPacket p);

        int getPort();
    }

    public static InetSocketAddress findCelestronModuleFromUdpBroadcast(long timeout) throws SocketTimeoutException, IOException {
        DatagramPacketValidator validator = new CelestronDatagramValidator();
        DatagramPacket packet = acquireValidatedPacket(timeout, validator);
        byte[] data = packet.getData(); 
        String s = AsciiStrings.fromAsciiBytes(data);
        display.println("Validated UDP Broadcast:  " + s);        
        return  new InetSocketAddress(packet.getAddress(), 2000);
    }

    /**
     * Gives each receive only the time left before one fixed deadline; a receive that times out
     * throws straight out of the loop.
     */
    public static DatagramPacket acquireValidatedPacket(long timeout, DatagramPacketValidator validator) throws SocketTimeoutException, IOException {
        final int port = validator.getPort();
        long endTime = System.currentTimeMillis() + timeout;
        long timeRemaining = timeout;
        DatagramPacket packet;
        do {
            packet = awaitUdpBroadcast(timeRemaining, port);
            if (validator.isValid(packet)) {
                return packet;
            }
            timeRemaining = endTime - System.currentTimeMillis();
        } while (timeRemaining > 0);

        throw new SocketTimeoutException("no valid UDP broadcast received before timeout expired");

    }

    /**
     * Binds port, waits up to timeout ms for one packet in a fresh 512-byte buffer, and closes the
     * socket whether it returns or throws.
     */
    public static DatagramPacket awaitUdpBroadcast(long timeout, int port) throws SocketTimeoutException, IOException {
        byte[] data = new byte[512];
        DatagramPacket packet = new DatagramPacket(data, data.length);

        DatagramSocket datagramSocket = null;

        try {
            datagramSocket = new DatagramSocket(port);
            datagramSocket.setSoTimeout((int) timeout);
            datagramSocket.receive(packet);

            return packet;
        } finally {
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }

    }

}
