/*
 * Runs a reader thread for a link. Each pass blocks for one byte, then takes whatever else is
 * available and hands the chunk to the link. Reads time out every READ_TIMEOUT ms so the thread
 * can notice an interrupt. isRunning and lock form the start and stop handshake with the link, and
 * timeArray records recent wake-ups for starvation checks.
 */
package cfm.link;

import cfm.MasterTask;
import cfm.viewer.MultiViewer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Arrays;

import org.galletia.util.ExceptionStrings;

/** Reads data from the network socket, or from a serial port, on its own thread and passes
 * each chunk read to distributeLinkData on the Link object.
 */
class NetworkMonitor implements Runnable {

    /**
     * Byte 0 comes from the single-byte read and at most 1049 more follow, so one chunk never
     * exceeds this size.
     */
    private static final int BUFFER_SIZE = 1050;
    static final int READ_TIMEOUT = 10;
    /**
     * Ring of the last 16 wake-up times; index is the next slot to write, wrapping from 15 to 0.
     */
    long[] timeArray = new long[16];
    volatile int index = 0;
    long lastTime; //Set upon start
    private Thread runningThread = null;
    volatile boolean isRunning = false;
    final public Object lock = new Object();
    private final InputStream inputStream;
    private final MultiViewer display = MasterTask.getInstance().getDisplay();
    private final Link link;

    NetworkMonitor(Link link, Socket socket) throws IOException {
        this(link, socket.getInputStream());
        // SocketTimeoutException, raised when this expires, is an InterruptedIOException, which
        // run treats as an idle tick.
        socket.setSoTimeout(READ_TIMEOUT);
    }

    /**
     * @param inputStream a stream whose reads time out after READ_TIMEOUT ms with an
     * InterruptedIOException
     */
    NetworkMonitor(Link link, InputStream inputStream) {
        this.link = link;
        this.inputStream = inputStream;
    }

    
    NetworkMonitor start() {
        runningThread = link.getMonitorThreadFactory().newThread(this);
        runningThread.start();
        return this;
    }

    @Override
    public void run() {

        // Set and announced before reading so that acquireLink's wait on lock can return.
        isRunning = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        lastTime = System.currentTimeMillis();
        byte[] data = new byte[BUFFER_SIZE];
        int count;
        int available;

        display.println("Network Monitor is running...-------->>>>-------->>>>--------->>>>");
        try {
            while (true) {
                try {
                    count = inputStream.read(data, 0, 1);
                    starvationCheck();

                    if (count < 1) {
                        exitByEndOfFile();
                    }
                } catch (InterruptedIOException ex) {
                    starvationCheck();

                    // isInterrupted leaves the flag set; when idle, an interrupt is seen at the
                    // next timeout, at most READ_TIMEOUT ms later.
                    if (runningThread.isInterrupted()) {
                        isRunning = false;
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                        return;
                    } else {
                        continue;
                    }
                }

                available = inputStream.available();
                if (available >= BUFFER_SIZE) {
                    // Example: with 2000 bytes available, 1049 are read, filling data up to index
                    // 1049.
                    available = BUFFER_SIZE - 1;
                }
                count = inputStream.read(data, 1, available);

                if (count != available)  //THIS IS A PROBLEM
                {
                    display.println("tried to read " + available + "bytes but only recieved " + count);
                    if (count == -1) {
                        exitByEndOfFile();
                    }
                }

                ((AbstractLink) link).distributeLinkData(Arrays.copyOf(data, count + 1));
            }
        } catch (Exception ex) {
            String s = ExceptionStrings.traceToString(ex);
            display.println("Network Monitor RunTime Exception. " + ex + "\r\n" + s);
            display.println("Netowrk monitor thread exits....  <<<----------<<<<-----------<<<<-----");
            // Cleared without a notify; terminateAndWait polls with a timed wait, and releaseLink
            // then finds isRunning false.
            isRunning = false;
                    
            link.close();
            link.releaseLink();

            return;
        }
    }

    /**
     * Any gap over 100 ms between wake-ups is printed; wakes at 1000 and 1150 report 150.
     */
    private void starvationCheck() {
        long time = System.currentTimeMillis();
        timeArray[index] = time;
        index++;
        index &= 15;
        int deltaTime = (int) (time - lastTime);
        lastTime = time;
        if (deltaTime > 100) {
            display.println("network monitor thread blocked " + deltaTime + "milliseconds at timeIndex = " + index);
        }
    }

    void terminate() {
        if (isRunning) {
            display.println("Network Monitor recieved termination request.  Sending Interrupt.");
            runningThread.interrupt();
        }
    }

    /**
     * Waits in 11 ms slices so a missed notify cannot stall it; an interrupt of the caller ends
     * the wait and restores the flag.
     */
    void terminateAndWait() {
        terminate();
        try {
            synchronized (lock) {
                while (isRunning) {
                    lock.wait(READ_TIMEOUT + 1);
                }
            }
        } catch (InterruptedException ex) {
            display.println("inttreupted while waiting for monitor to shut down");
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Throws so that run's outer catch shuts the link down.
     */
    private void exitByEndOfFile() {
        throw new IllegalStateException("Netowrk Monitor reached End of File.");
    }
}
