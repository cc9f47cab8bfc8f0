/*
 * Connects to a network module over TCP and works out which module it is. Candidate addresses come
 * from the config keys DefaultIpAddress and DefaultIpPort and, unless DiscoveryMode is Manual,
 * from a UDP broadcast. acquireLink opens the socket, starts a NetworkMonitor that reads on its
 * own thread, and waits until that thread runs. sendData writes straight to the socket, and
 * releaseLink stops the monitor before closing it. seekDevice probes port 3000 first, then command
 * mode on the portal's own port, and restores the original connection afterward.
 */
package cfm.link;

import cfm.PersistentExecutor;
import cfm.device.Amw006;
import cfm.device.Amw007;
import cfm.device.Amw106;
import cfm.device.Device;
import cfm.device.SkyQLink;
import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.message.Rs232Message;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galletia.util.ErrorCode;
import org.galletia.util.Hex;

import version.PlusVersion;
import version.Version;
import version.Versions;

public class NetworkLink extends AbstractLink {
    
    private Socket socket;
    /**
     * True unless DiscoveryMode is Manual; only then does buildPortalList also wait for a
     * broadcast.
     */
    private boolean isAutomaticMode;
    private OutputStream outputStream;
    /**
     * Reader thread for the current socket; replaced on every acquireLink and needed by sendData
     * and the monitor getters.
     */
    private NetworkMonitor monitor;

    public NetworkLink(PersistentExecutor executor) {
        super(executor);
        linkHasEcho = true;
        refreshConfig();
    }

    /**
     * Returns a copy of the monitor's last 16 wake-up times; a monitor exists only after the first
     * acquireLink.
     */
    @Override
    public long[] getMonitorList() {
        return monitor.timeArray.clone();
    }

    @Override
    public int getMonitorIndex() {
        return monitor.index;
    }

    /**
     * Rereads the config; in Manual mode the active portal becomes the configured address, or null
     * if that address does not parse.
     */
    public final void refreshConfig() {
        config.reload();
        if ("Manual".equalsIgnoreCase(config.getProperty("DiscoveryMode"))) {
            isAutomaticMode = false;
            InetSocketAddress socketAddress = newSocketFromDefaults();
            activePortal = newPortal(socketAddress);
        } else {
            isAutomaticMode = true;
            activePortal = null;
        }

    }

    private InetSocketAddress newSocketFromDefaults() {

        String addressName = config.getProperty("DefaultIpAddress");
        String portName = config.getProperty("DefaultIpPort");

        try {
            int port = Integer.parseInt(portName);
            InetAddress address = InetAddress.getByName(addressName);
            return new InetSocketAddress(address, port);
        } catch (NumberFormatException ex) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (UnknownHostException ex) {
            return null;
        }
    }

    /**
     * Waits 16.5 s for a broadcast; both a timeout and a network error yield null, so the caller
     * can fall back to the defaults.
     */
    private InetSocketAddress newSocketFromHeartBeat() {
        try {
            return getBroadcast(16500);
        } catch (SocketTimeoutException ex) {
            display.println("WiFi module is not broadcasting heartbeat");
            return null;
        } catch (IOException ex) {
            Logger.getLogger(NetworkLink.class.getName()).log(Level.SEVERE, null, ex);
            display.println("Unable to reach TCP/IP network on this computer");
            return null;
        }

    }

    private NetworkPortal newPortal(InetSocketAddress socketAddress) {
        if (socketAddress != null) {
            return new NetworkPortal(socketAddress, socketAddress.toString());
        } else {
            return null;
        }
    }

    /**
     * In automatic mode the broadcast address is listed first, then the configured one; both are
     * added even when they are the same address.
     */
    @Override
    public void buildPortalList() {
        portalList.clear();
        display.println("building... Network Portal List");
        if (isAutomaticMode) {
            InetSocketAddress socketAddress = newSocketFromHeartBeat();
            if (socketAddress != null) {
                portalList.add(newPortal(socketAddress));
            }
        }

        InetSocketAddress socketAddress = newSocketFromDefaults();
        if (socketAddress != null) {
            portalList.add(newPortal(socketAddress));
        }
    }

    /**
     * Does nothing; the socket is opened only by acquireLink.
     */
    public boolean open(Portal<?> portal) throws IllegalStateException {
        return true;
    }

    void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException ex) {
            // The reference is dropped even when close fails, so the next acquireLink starts with
            // a new socket.
            socket = null;
            display.println("Network Socket threw exception when closing. \r\n" + ex);
        }
        isConnected = false;
    }

    public void close() {

    }

    @Override
    public byte getBootUpdateCode() {
        return (byte) 0x83;
    }

    public Link.Type getType() {
        return Link.Type.NETWORK;
    }

    public String toString() {
        return "Wifi Netowrk Link";
    }

    /**
     * Returns null on success and an ErrorCode on failure. With newPortal null, the current active
     * portal is reused.
     */
    public ErrorCode acquireLink(Portal<?> newPortal) {
        // Already connected and locked: keep the existing connection and report success.
        if (isConnected && acquireLock) {
            return null;
        } else if (isConnected) {
            display.println("Warning: open called on Netowrk Port when already connected and not locked.  closing");
            if (newPortal == null) {
                newPortal = activePortal;   // releaseLink clears it
            }
            releaseLink();
        }
        if (newPortal != null) {
            setActivePortal(newPortal);
        }

        if (activePortal == null) {
            return new ErrorCode("acquireLink(null) called when activePortal was also null");
        }

        SocketAddress addr = ((SocketAddress) activePortal.getPortal());
        setMessage(new PlusMessage());
        // The old reader is only interrupted here, not waited for; the new socket gets its own
        // monitor below.
        if (monitor != null) {
            monitor.terminate();
        }

        display.println("Connecting to Telescope at " + addr);
        try {
            socket = new Socket();
            long debugTime = System.currentTimeMillis();
            // Connect attempts give up after 500 ms.
            socket.connect(addr, 500);
            display.println("Time to connect socket = " + (System.currentTimeMillis() - debugTime));
            Thread.sleep(5);
        } catch (IOException ex) {
            String s = "Can't connect to port: " + addr + "\r\n";
            display.println(s);
            return new ErrorCode(s);
        } catch (InterruptedException ex) {
            String s = "Inturrupted while opening socket.  Closing socket.";
            display.println(s);
            closeSocket();
            return new ErrorCode(s);
        }

        // get streams
        try {
            outputStream = socket.getOutputStream();
            // Creating the monitor also sets a 10 ms read timeout on the socket.
            monitor = new NetworkMonitor(this, socket);
            monitor.start();
        } catch (IOException ex) {
            releaseLink();
            String s = "\r\nError creating Network input/output streams. Releasing link...\r\n";
            display.println(s);
            return new ErrorCode(s);
        }
        isConnected = true;
        addDataListener(this);

        try {
            // Waits until the monitor thread has set isRunning, since sendData refuses to write
            // before then; the while loop also covers a notify that came before this wait.
            synchronized (monitor.lock) {
                while (!monitor.isRunning) {
                    monitor.lock.wait();
                }
            }
            display.println("Network connection Established...");

            byte[] data = {(byte) '\r', (byte) '\n'};
            Message request = new Rs232Message(data);
            sendMessage(request);
            Thread.sleep(210);

        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        }

        return null;
    }

    /**
     * Stops the reader and waits for its thread to finish, clears the active portal, closes the
     * socket, and always returns null.
     */
    public ErrorCode releaseLink() {
        display.println("Network port is closing...");

        if (monitor != null) {
            monitor.terminateAndWait();
        }

        activePortal = null;
        closeSocket();

        removeDataListener(this);

        display.println("Network port has shut down.  ------<<<<-------<<<<---------<<<<");

        return null;
    }

    

    /**
     * p must be the very object held as activePortal; the comparison is by reference.
     */
    public Device seekDevice(Portal<?> p) {
        if (p != activePortal) {
            throw new IllegalArgumentException("seekDevice called on unknown portal.");
        }

        open(p);

        if (!isConnected) {
            display.println("seekDevice called when network link not acquired");
            return null;
        }

        // Parsing stays off while probing and is switched back on by the finally below on every
        // path.
        enableMessageParsing(false);

        try {

            try {
                Device result = testDevice(p);
                if (result != null) {
                    display.println("testing echo: " + p);
                    // Echo detection runs only when some device answered.
                    setLinkHasEcho();
                }

                return result;
            } catch (InterruptedException ex) {
                display.println("Interrupted while seeking WiFi module");
                Thread.currentThread().interrupt();
                return null;
            }

        } finally {
            enableMessageParsing(true);
        }
    }

    private void setLinkHasEcho() throws InterruptedException {
        WifiCommander commander = new WifiCommander(display, this);
        try {
            linkHasEcho = commander.detectEcho();
            display.println("linkHasEcho = " + linkHasEcho);
            Thread.sleep(100);
        } finally {
            commander.release();
        }

    }

    /**
     * Port 3000 is probed first; command mode on the portal's own port is tried only if nothing is
     * identified there.
     */
    private Device testDevice(Portal<?> p) throws InterruptedException {
        Device result = testDeviceWithPort3000(p);

        if (result == null) {
            result = testDeviceWithPort2000(p);
        }

        return result;
    }

    private Device testDeviceWithPort2000(Portal<?> p) throws InterruptedException {

        WifiCommander commander = new WifiCommander(display, this);
        try {
            // Enters command mode with $$$, then matches the reply to ver against three expected
            // strings by index: 0 gives one device type, and 1 or 2 give another with version
            // 1.0.12 or 2.0.0.
            commander.command("$$$", "CMD");
            int wifiType = commander.command("ver\r\n", "WiFly", "Celestron-1.0", "Celestron-2.0.0");
            if (wifiType == 0) {
                display.println("Found SkyQLink module");

                // Written to the config, when UpdateDefaultsUponDiscovery is True, before the
                // device is built.
                saveActivePortal();
                return new SkyQLink(this, p);
            }
            
            if (wifiType == 1 || wifiType == 2) {
                display.println("Found WiFi Accessory");

                saveActivePortal();
                Amw006 result = new Amw006(this, p);
                if (wifiType == 2) {
                    result.setAppVersion(new PlusVersion(2, 0, 0));
                } else {
                    result.setAppVersion(new PlusVersion(1, 0, 12));
                }
                return result;
            } else {
                display.println("Found unkown device responding on the network");
                return null;
            }
        } finally {
            try {
                commander.command("exit\r\n", "EXIT");
            } catch (InterruptedException ex) {
                display.println("Interrupted while exitting command mode of WiFi module");
                Thread.currentThread().interrupt();
                // A return inside finally replaces any device returned above, so an interrupt
                // while leaving command mode yields null.
                return null;
            } finally {
                commander.release();
            }
            
        }

    }

    /**
     * Temporarily moves the link to port 3000 on p's IP address, asks for the version, and then
     * reconnects to p whatever the outcome. Throws IllegalStateException if that reconnection
     * fails. A device found here is built with both p and the port-3000 portal.
     */
    private Device testDeviceWithPort3000(Portal<?> p) throws InterruptedException {
        Device result = null;

        // p is assumed to be a NetworkPortal; any other portal type fails this cast.
        NetworkPortal oldPortal = (NetworkPortal) p;
        InetSocketAddress oldSocketAddress = oldPortal.getPortal();
        InetAddress oldIpAddress = oldSocketAddress.getAddress();

        int newPort = 3000;
        InetSocketAddress newSocketAddress = new InetSocketAddress(oldIpAddress, newPort);
        NetworkPortal newPortal = newPortal(newSocketAddress);

        display.println("testing TCP/IP port 3000 on IP address: " + oldIpAddress);
        releaseLink();
        setActivePortal(newPortal);
        
        ErrorCode errorCode = acquireLink(newPortal);
        if (errorCode == null) {
            display.println("port 3000 opened successfully.  testing version...");
            WifiCommander commander = new WifiCommander(display, this);
            try {

                // For reply index 0 or 1 the version text is split on dashes, dots, commas and
                // spaces; index 2 uses the default parsing.
                int wifiType = commander.command("version\r\n", "ZENTRI-AMW106", "CEL_WIFI_106", "AMW007");

                String versionString = commander.acceptedString;
                if (wifiType == 0 || wifiType == 1) {
                    Version version = Versions.fromString(versionString, "[\\-\\., ]");
                    display.println("found AM106");
                    result = new Amw106(this, p, newPortal);
                    result.setAppVersion(version);

                } else if (wifiType == 2) {
                    Version version = Versions.fromString(versionString);
                    display.println("found AMW007 module.");
                    result = new Amw007(this, p, newPortal);
                    result.setAppVersion(version);

                } else {
                    display.println("Invalid response to 'version': " + versionString);
                }
            } finally {
                commander.release();
            }
        } else {
            display.println("No module is responding on port 3000." + errorCode);
        }

        display.println("restoring NetworkLink to port 2000");
        releaseLink();
        setActivePortal(p);
        // Pauses a full second before reconnecting to the original portal.
        Thread.sleep(1000);

        errorCode = acquireLink(p);
        if (errorCode != null) {
            display.println("ERROR:    Unable to reacquire port 2000!  !!!!!-----!!!!!------------");
            releaseLink();
            throw new IllegalStateException("Unable to NetworkLink.acquireLink() failed.");
        }
        return result;
    }

    /**
     * Writes data to the socket and needs a running monitor and a connected link, else it throws
     * IllegalStateException. A failed write triggers one reconnect to the same portal after 2 s
     * and one more write. The return value is always 0.
     */
    public int sendData(byte[] data) {
        if (monitor == null) {
            String s = "sendData called with no network monitor.";
            display.println(s);
            throw new IllegalStateException(s);
        }

        if (!monitor.isRunning) {
            String s = "Call to send when monitor is not running";
            linkDisplay.println(s);
            throw new IllegalStateException(s);
        }
        if (!isConnected) {
            String s = "call to sendData when Link is not connected.";
            display.println(s);
            throw new IllegalStateException(s);
        }

        linkDisplay.println("Network data queueing....");
        try {
            outputStream.write(data);
        } catch (IOException ex) {
            display.println("Unable to write to the Network Port.   Attempting to re-acquire link...");
            boolean acquired = false;
            try {
                // An interrupt leaves acquired false, so the call ends in the exception below.
                acquired = reacquireLink(2000);
            } catch (InterruptedException ex1) {
                Thread.currentThread().interrupt();
            }
            if (acquired) {
                display.println("Link re-acquired.  Attempting to resend text.");
                try {
                    outputStream.write(data);
                } catch (IOException ex1) {
                    throw new IllegalStateException("Unable to write to the Network Port");
                }
            } else {
                throw new IllegalStateException("Unable to write to the Network Port");
            }
        }
        // Logs at most the first 50 bytes in hex.
        linkDisplay.println("Networkd data sent: " + data.length + "bytes: "
                + Hex.toHexString(data, 0, (data.length < 50) ? data.length : 50));

        return 0;
    }

    /**
     * Releases the link, sleeps for timeout ms, then reconnects to the previous portal, returning
     * true when that succeeds; timeout is a delay, not a limit.
     */
    @Override
    public boolean reacquireLink(long timeout) throws InterruptedException {

        Portal<?> lastPortal = activePortal;
        releaseLink();

        Thread.sleep(timeout);

        ErrorCode error = acquireLink(lastPortal);
        boolean acquired = error == null;
        if (!acquired) {
            display.println("error tryign to re-acquire netowrk link. " + error);
        }

        return acquired;
    }

    /**
     * Needs a non-null active portal holding an InetSocketAddress; stores its numeric host address
     * and its port as the new defaults.
     */
    private void saveActivePortal() {
        if ("True".equalsIgnoreCase(config.getProperty("UpdateDefaultsUponDiscovery"))) {
            InetSocketAddress addr = (InetSocketAddress) activePortal.getPortal();
            String ipAddress = addr.getAddress().getHostAddress();
            String ipPort = Integer.toString(addr.getPort());
            config.setProperty("DefaultIpAddress", ipAddress);
            config.setProperty("DefaultIpPort", ipPort);
        }
    }

    /**
     * Prints a wait notice, then listens as NetworkBroadcastListener.getSocketAddress does.
     */
    private InetSocketAddress getBroadcast(int timeOut) throws IOException, SocketTimeoutException {
        display.println("Waiting for WiFi module broadcast...");
        return NetworkBroadcastListener.getSocketAddress(timeOut);
    }
}
