/*
 * Opens one serial port at a time at 115200 8N1 without flow control, starts a NetworkMonitor on
 * the port's input stream, and identifies the device behind the port by asking its boot loader.
 * The active portal ties the steps together: refreshConfig sets it from DefaultSerialPort,
 * acquireLink opens it, seekDevice accepts only it, and releaseLink closes the port but keeps it.
 * acquireLink must succeed before seekDevice or sendData, since both fail while isConnected is
 * false; open and close only report or ignore, because acquireLink and releaseLink do the work.
 */
package cfm.link;

import cfm.PersistentExecutor;
import cfm.constant.AuxConstants;
import cfm.device.CgxUsbBridgingDevice;
import cfm.device.Device;
import cfm.device.NexStarPlusHC;
import cfm.device.StarSenseHc;
import cfm.devicetask.MessageQueue;
import cfm.message.PlusMessage;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import org.galletia.util.ErrorCode;
import org.galletia.util.Hex;

import version.PlusVersion;

/**
 * A link to a device on a serial or USB port, 115200 8N1 without flow control. The port named by
 * DefaultSerialPort in the link settings is tried besides the ports the system lists.
 */
public class SerialLink extends AbstractLink {

    private static final int BAUD_RATE = 115200;

    /**
     * Null while no port is open. releaseLink keeps monitor, so getMonitorList still returns its
     * last times after a close.
     */
    private SerialPort serialPort;
    private NetworkMonitor monitor;

    public SerialLink(PersistentExecutor executor) {
        super(executor);
        // Sets activePortal from the settings, so a link with a configured port can be opened with
        // acquireLink(null).
        refreshConfig();
    }

    /**
     * The configured port becomes the active portal, the one an automatic seek tries first.
     */
    public void refreshConfig() {
        config.reload();
        String portPath = getDefaultPort();
        // A blank or missing setting leaves no active portal, and acquireLink(null) then returns
        // an error.
        activePortal = portPath.isEmpty() ? null : new SerialPortal(portPath, portPath);
    }

    private String getDefaultPort() {
        return config.getProperty("DefaultSerialPort", "").trim();
    }

    @Override
    public void buildPortalList() {
        portalList.clear();
        display.println("building... Serial Portal List");
        String defaultPort = getDefaultPort();
        // The configured port comes first and is named by its path; the system's ports follow
        // under their descriptive names, minus an exact path match. With
        // DefaultSerialPort=/dev/ttyUSB0 and system ports /dev/ttyUSB0 and /dev/ttyS0, the list is
        // /dev/ttyUSB0 then /dev/ttyS0, with no duplicate.
        if (!defaultPort.isEmpty()) {
            portalList.add(new SerialPortal(defaultPort, defaultPort));
        }
        for (SerialPort port : SerialPort.getCommPorts()) {
            if (!port.getSystemPortPath().equals(defaultPort)) {
                portalList.add(new SerialPortal(port.getSystemPortPath(), port.getDescriptivePortName()));
            }
        }
    }

    @Override
    public Link.Type getType() {
        return Link.Type.SERIAL;
    }

    @Override
    public ErrorCode acquireLink(Portal<?> newPortal) {
        // Connected and locked counts as success and keeps the open port, even when newPortal
        // names another one.
        if (isConnected && acquireLock) {
            return null;
        } else if (isConnected) {
            display.println("Warning: open called on Serial Port when already connected and not locked.  closing");
            releaseLink();
        }
        // A null newPortal reopens the current active portal.
        if (newPortal != null) {
            setActivePortal(newPortal);
        }
        if (activePortal == null) {
            return new ErrorCode("acquireLink(null) called when activePortal was also null");
        }
        setMessage(new PlusMessage());
        SerialPort port;
        try {
            // The portal's value must be a String path; getCommPort rejects a path that names no
            // port.
            port = SerialPort.getCommPort((String) activePortal.getPortal());
        } catch (SerialPortInvalidPortException ex) {
            return new ErrorCode("No serial port: " + activePortal + " " + ex.getMessage());
        }
        port.setComPortParameters(BAUD_RATE, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        port.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
        // Semi-blocking reads wait up to READ_TIMEOUT milliseconds for data.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, NetworkMonitor.READ_TIMEOUT, 0);
        if (!port.openPort()) {
            String s = "Can't open serial port: " + activePortal;
            display.println(s);
            return new ErrorCode(s);
        }
        serialPort = port;
        monitor = new NetworkMonitor(this, port.getInputStream());
        monitor.start();
        isConnected = true;
        addDataListener(this);
        try {
            // Waits until the monitor reports running, woken through its lock. An interrupt ends
            // the wait early, but the open still reports success, with the interrupt flag
            // restored.
            synchronized (monitor.lock) {
                while (!monitor.isRunning) {
                    monitor.lock.wait();
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        display.println("Serial port opened: " + activePortal);
        return null;
    }

    /**
     * Closes the port but keeps the active portal, so it can be tried first again. Safe to call
     * when nothing is open.
     */
    @Override
    public ErrorCode releaseLink() {
        // The monitor is stopped and waited for before the port it reads from is closed.
        if (monitor != null) {
            monitor.terminateAndWait();
        }
        if (serialPort != null) {
            serialPort.closePort();
            serialPort = null;
            display.println("Serial port has shut down: " + activePortal);
        }
        isConnected = false;
        removeDataListener(this);
        return null;
    }

    @Override
    public boolean reacquireLink(long timeOut) throws InterruptedException {
        // The portal is saved before release, then reopened every 100 ms until it opens or timeOut
        // milliseconds pass. At least one attempt is always made, so a timeOut of 0 still tries
        // once.
        Portal<?> lastPortal = activePortal;
        releaseLink();
        long endTime = System.currentTimeMillis() + timeOut;
        while (acquireLink(lastPortal) != null) {
            if (System.currentTimeMillis() > endTime) {
                display.println("error trying to re-acquire serial link: " + lastPortal);
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }

    @Override
    public boolean open(Portal<?> portal) {
        return isConnected;
    }

    @Override
    public void close() {
    }

    /**
     * Asks the boot loader on the port for its version and boot info, and builds the device its
     * platform names.
     */
    @Override
    public Device seekDevice(Portal<?> p) {
        // Compared by identity: another SerialPortal with the same path is rejected.
        if (p != activePortal) {
            throw new IllegalArgumentException("seekDevice called on unknown portal.");
        }
        // Cleared first, so seekError holds only this seek's failure.
        seekError = null;
        if (!isConnected) {
            return setSeekError("seekDevice called when serial link not acquired");
        }
        // The queue receives this link's messages only during the seek; the finally block removes
        // it on every return path.
        MessageQueue queue = new MessageQueue(5);
        addMessageListener(queue);
        try {
            PlusVersion bootVersion = BridgeLink.requestBootVersion(this, queue, display);
            if (bootVersion == null) {
                return setSeekError("No boot loader answers on " + p);
            }
            Device result;
            // Only a NexStar+ HC has boot loaders older than 2.0.0, which give no boot info.
            if (bootVersion.lessThan(new PlusVersion(2, 0, 0))) {
                result = new NexStarPlusHC(this, p);
            } else {
                byte[] bootInfo = BridgeLink.requestBootInfo(this, queue, display);
                if (bootInfo == null) {
                    return setSeekError("No boot info from the boot loader on " + p);
                }
                // Byte 12 is tested before byte 13. A value of 0x11 gives a NexStarPlusHC and 0x13
                // a StarSenseHc, whatever the model byte says; only other values fall through to
                // the CGX and CGXL check.
                if (bootInfo[12] == 0x11) {
                    result = new NexStarPlusHC(this, p);
                } else if (bootInfo[12] == 0x13) {
                    result = new StarSenseHc(this, p);
                } else if (bootInfo[13] == AuxConstants.MODEL_CGX || bootInfo[13] == AuxConstants.MODEL_CGXL) {
                    result = new CgxUsbBridgingDevice(this, p);
                } else {
                    return setSeekError("Unknown platform and model: " + Hex.toHexString(bootInfo[12])
                            + " , " + Hex.toHexString(bootInfo[13]));
                }
            }
            // Each of the three device kinds keeps the boot version it was found with.
            result.setBootVersion(bootVersion);
            display.println("Found Device: " + result + " boot version: " + bootVersion);
            return result;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return setSeekError("Interrupted while seeking a device on " + p);
        } finally {
            removeMessageListener(queue);
        }
    }

    /**
     * Logs the message, records it and returns null, so each failure in seekDevice is a single
     * return statement.
     */
    private Device setSeekError(String errorMessage) {
        display.println(errorMessage);
        seekError = new ErrorCode(errorMessage);
        return null;
    }

    /**
     * @return 0 when every byte was written
     */
    @Override
    public int sendData(byte[] data) {
        if (!isConnected) {
            display.println("call to sendData when serial link is not connected.");
            return -1;
        }
        // A short write, or the -1 that writeBytes gives on failure, makes the result -1. Only the
        // first 50 bytes are logged, so a 120-byte packet shows 50.
        int written = serialPort.writeBytes(data, data.length);
        linkDisplay.println("Serial data sent: " + written + " bytes: "
                + Hex.toHexString(data, 0, (data.length < 50) ? data.length : 50));
        return written == data.length ? 0 : -1;
    }

    @Override
    public long[] getMonitorList() {
        // Before any open this is sixteen zero times; otherwise it is a copy, so callers can't
        // change the monitor's array.
        return monitor == null ? new long[16] : monitor.timeArray.clone();
    }

    @Override
    public int getMonitorIndex() {
        return monitor == null ? 0 : monitor.index;
    }

    @Override
    public String toString() {
        return "Serial Link";
    }
}
