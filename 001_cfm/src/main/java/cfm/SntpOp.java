/*
 * Queries three SNTP servers in turn, prints each attempt and its offset to a text viewer, and
 * passes the mean of the successful offsets to a listener. checkOneServer wraps getLocalOffset and
 * turns network failures into printed messages and a null result, so failed servers are left out
 * of the average. If all three fail, the listener is never called.
 */
package cfm;

import cfm.viewer.AbstractTextViewer;

import com.google.code.sntpjc.SntpMessage;
import com.google.code.sntpjc.Timestamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

public class SntpOp implements Runnable {

    AbstractTextViewer output;
    SntpListener listener;

    public SntpOp(SntpListener l, AbstractTextViewer textBox) {
        super();
        this.output = textBox;
        listener = l;
    }

    @Override
    public void run() {
        double totalOffset = 0.0;
        int offsetCount = 0;
        Double offset1 = checkOneServer("0.cn.pool.ntp.org");
        if (offset1 != null) {
            totalOffset += offset1;
            offsetCount++;
        }
        Double offset2 = checkOneServer("1.cn.pool.ntp.org");
        if (offset2 != null) {
            totalOffset += offset2;
            offsetCount++;
        }
        Double offset3 = checkOneServer("2.cn.pool.ntp.org");
        if (offset3 != null) {
            totalOffset += offset3;
            offsetCount++;
        }
        // Dividing by the number of replies rather than by three keeps failed servers from pulling
        // the mean toward zero; offsets 0.2 and 0.4 with one failure give 0.3.
        if (offsetCount > 0) {
            listener.sntpEvent(totalOffset / offsetCount);
        }
    }

    private Double checkOneServer(final String server) {
        Double offset = null;
        try {
            output.println("Trying to reach server: " + server);
            offset = getLocalOffset(server);
            output.println("     server offset: " + new DecimalFormat("0.000").format(offset) + " seconds\n");
        } catch (SocketException ex) {
            output.println("     Unable to reach the network!");
        } catch (UnknownHostException ex) {
            output.println("     Unkown Host Exception!");
        } catch (SocketTimeoutException ex) {
            output.println("     No reply from server. Skipping...");
        } catch (IOException ex) {
            output.println("     IO Exception communicating to server.");
        }
        return offset;
    }

    public double getLocalOffset(String serverName) throws IOException {

        double result;
        DatagramSocket socket = null;

        try {
            InetAddress address = InetAddress.getByName(serverName);
            socket = new DatagramSocket();
            // Receive waits at most 3.5 seconds, and the resulting SocketTimeoutException reaches
            // checkOneServer, which prints the skip message.
            socket.setSoTimeout(3500);
            SntpMessage msg = new SntpMessage();
            // The packet goes to NTP port 123 and is then reused as the receive buffer, so the
            // 48-byte reply overwrites the request.
            DatagramPacket packet = new DatagramPacket(msg.getByteArray(), 48, address, 123);
            socket.send(packet);
            socket.receive(packet);
            msg = new SntpMessage(packet.getData());
            double destination = new Timestamp(System.currentTimeMillis()).getTimestamp();
            double receive = msg.getReceiveTimestamp().getTimestamp();
            double originate = msg.getOriginateTimestamp().getTimestamp();
            double transmit = msg.getTransmitTimestamp().getTimestamp();
            // Averages the two one-way differences; originate 10.0, receive 10.6, transmit 10.7
            // and destination 10.1 give (0.6 + 0.6) / 2 = 0.6.
            result = (receive - originate + (transmit - destination)) / 2;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return result;
    }
}
