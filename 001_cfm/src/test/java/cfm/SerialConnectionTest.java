/*
 * Drives the running program against a boot loader that the test plays itself over a socat
 * pseudo-terminal pair. The class setup starts socat, waits for both link paths, starts the
 * program with network settings that find nothing, and runs the player on a daemon thread. Each
 * test first goes through the Connections dialog to point the serial link at the program end. It
 * then seeks either through the program's device button or directly through the SerialLink. The
 * player reads the static bootVersion and platform, which each test sets beforehand to choose what
 * the next seek sees.
 */
package cfm;

import static cfm.ProgramFixture.*;
import static org.junit.Assert.*;

import cfm.device.Device;
import cfm.device.NexStarPlusHC;
import cfm.link.Link;
import cfm.link.Portal;
import cfm.link.SerialLink;
import cfm.message.PlusMessage;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import version.PlusVersion;

/**
 * A hand controller's boot loader on a serial port, played by the test on one end of a socat
 * pseudo-terminal pair.
 */
public class SerialConnectionTest {

    /**
     * Both ends are absolute paths in the working directory, where socat places its links; the
     * player opens DEVICE_END and the program is given PROGRAM_END.
     */
    private static final Path DEVICE_END = Path.of("tty-device").toAbsolutePath();
    private static final Path PROGRAM_END = Path.of("tty-program").toAbsolutePath();
    private static Process socat;
    /** What the played boot loader answers: its version, platform, or null for silence. */
    private static volatile PlusVersion bootVersion;
    /**
     * Sent as byte 13 of the boot-info reply; the model byte after it is always left 0.
     */
    private static volatile byte platform;

    @BeforeClass
    public static void startProgramAndPort() throws Exception {
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + DEVICE_END,
                "pty,raw,echo=0,link=" + PROGRAM_END).start();
        // Waits until socat has created both links, since the player and the program can only open
        // them after that.
        waitFor("pseudo-terminals", () -> Files.exists(DEVICE_END) && Files.exists(PROGRAM_END));
        start(NETWORK_NOWHERE, null);
        Thread player = new Thread(SerialConnectionTest::playBootLoader);
        // A daemon, so the player's blocking read does not keep the JVM alive after the tests;
        // destroying socat in stopPort ends its loop through an IOException.
        player.setDaemon(true);
        player.start();
    }

    @AfterClass
    public static void stopPort() {
        socat.destroy();
    }

    /** Answers Plus requests for the version and boot info as a NexStar+ boot loader does. */
    private static void playBootLoader() {
        try (InputStream in = new FileInputStream(DEVICE_END.toFile());
                OutputStream out = new FileOutputStream(DEVICE_END.toFile())) {
            while (true) {
                // The two length bytes are little-endian and count themselves. For the frame 6 0 2
                // 2 CRC CRC the length is 6, so 4 bytes follow: the last 2 are the CRC and 2 2 is
                // the payload.
                int length = in.read() | in.read() << 8;
                byte[] frame = new byte[length - 2];
                new DataInputStream(in).readFully(frame);
                byte[] payload = Arrays.copyOf(frame, frame.length - 2);
                // Every reply starts with 1; 33 bytes is room for that 1 plus 32 bytes of boot
                // info.
                ByteBuffer reply = ByteBuffer.allocate(33).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1);
                if (bootVersion == null) {
                    // A null version plays a silent boot loader: the request is read and dropped
                    // with no reply.
                    continue;
                } else if (Arrays.equals(payload, new byte[]{2, 2})) {
                    // The version request 02 02 gets 1 followed by the packed version in four
                    // little-endian bytes, five bytes in all.
                    reply.putInt(bootVersion.asInt());
                } else if (Arrays.equals(payload, new byte[]{2, 9})) {
                    // For the boot-info request 02 09, the absolute put sets byte 13 (the
                    // platform) without moving the position. position(33) then sends all 33 bytes,
                    // with the model byte 14 still 0.
                    reply.put(12 + 1, platform).position(33);
                } else {
                    continue;
                }
                // Only the bytes up to the position are sent, and PlusMessage adds the length
                // field and the CRC around them.
                out.write(new PlusMessage(Arrays.copyOf(reply.array(), reply.position())).getData());
            }
        } catch (IOException ex) {
            // the pair is gone: the tests are over
        }
    }

    /**
     * Reads the file afresh on each call, so it shows what the program wrote after OK.
     */
    private static String linkSetting(String key) throws IOException {
        Properties p = new Properties();
        try (Reader r = new FileReader("linkConfig.ini")) {
            p.load(r);
        }
        return p.getProperty(key);
    }

    @Test
    public void connectionsDialogSettingsAreWhatTheLinksRead() throws Exception {
        // The menu item's click runs on the EDT; the dialog is then waited for by its title.
        onEdt(() -> {
            find(MasterTask.getBasicView().getJMenuBar(), "connnectionsMI", AbstractButton.class).doClick();
            return null;
        });
        waitFor("connections dialog", () -> window("Connections") != null);
        ConnectivityDialog dialog = (ConnectivityDialog) window("Connections");
        onEdt(() -> {
            // The dialog must show the file's values: Network and port 1, from NETWORK_NOWHERE.
            assertEquals(linkSetting("ConnectionType"), find(dialog, "connectionTypeCB", JComboBox.class).getSelectedItem());
            assertEquals(linkSetting("DefaultIpPort"), find(dialog, "ipPortTF", JTextField.class).getText());
            find(dialog, "connectionTypeCB", JComboBox.class).setSelectedItem("Serial");
            find(dialog, "ipPortTF", JTextField.class).setText("2000");
            find(dialog, "updateDefaultsCB", JCheckBox.class).setSelected(true);
            ((JTextField) find(dialog, "serialPortCB", JComboBox.class).getEditor().getEditorComponent())
                    .setText(PROGRAM_END.toString());
            // doClick runs the OK handler synchronously inside this EDT task, so the checks below
            // already see its effects.
            find(dialog, "okB", JButton.class).doClick();
            return null;
        });
        assertFalse(dialog.isShowing());
        assertEquals("Serial", linkSetting("ConnectionType"));
        // The dialog does not set this key; it must keep the Manual written at start.
        assertEquals("Manual", linkSetting("DiscoveryMode"));
        assertEquals("True", linkSetting("UpdateDefaultsUponDiscovery"));
        // Both links take the new settings at once: the serial link gets the program end, and the
        // network link gets port 2000 even though the type is now Serial.
        assertEquals(PROGRAM_END.toString(), DeviceController.INSTANCE.serialLink.getActivePortal().getPortal());
        assertEquals(new InetSocketAddress("127.0.0.1", 2000),
                DeviceController.INSTANCE.networkLink.getActivePortal().getPortal());
    }

    @Test
    public void findDevicesFindsTheHandControllerOnTheSerialPort() throws Exception {
        // Other tests also call this first, so each one points the serial link at the program end
        // itself, whatever order the tests run in.
        connectionsDialogSettingsAreWhatTheLinksRead();
        bootVersion = new PlusVersion(3, 1, 0);
        platform = 0x11;
        // Runs the device button's action directly with a null event, starting the seek as a click
        // would.
        MasterTask.getBasicView().deviceButton.getAction().actionPerformed(null);
        waitFor("seek result", () -> MasterTask.getBasicView().deviceTextLabel.getText().endsWith("device(s) found"));
        assertEquals("1 device(s) found", MasterTask.getBasicView().deviceTextLabel.getText());
        Device hc = DeviceController.INSTANCE.serialDevices.get(0);
        assertTrue(hc instanceof NexStarPlusHC);
        assertEquals(bootVersion, hc.getBootVersion());
        // The seek releases the link afterwards, so the found device's link is no longer
        // connected.
        assertFalse(hc.getLink().isConnected());
    }

    private static Device seek(SerialLink link, Portal<?> portal) {
        // acquireLink gives null when the port opens. The finally releases the link even if
        // seekDevice throws, and the second release checks that releasing twice also reports no
        // error.
        assertNull(link.acquireLink(portal));
        try {
            return link.seekDevice(portal);
        } finally {
            assertNull(link.releaseLink());
            assertNull(link.releaseLink());
        }
    }

    @Test
    public void anOldBootLoaderIsAHandControllerThatCannotReachTheAuxBus() throws Exception {
        connectionsDialogSettingsAreWhatTheLinksRead();
        bootVersion = new PlusVersion(1, 2, 0);
        SerialLink link = DeviceController.INSTANCE.serialLink;
        // An old boot loader still yields a NexStarPlusHC, but it gives no aux-bus seek task and
        // the program shows an Update window.
        Device hc = seek(link, link.getActivePortal());
        assertTrue(hc instanceof NexStarPlusHC);
        assertNull(hc.getSeekAuxDeviceTask(new ArrayList<>()));
        assertTrue(awaitMessage("Update").contains("boot loader is too old"));
        // Closing the Update window keeps later waits on that title from finding this one.
        close("Update");
    }

    @Test
    public void aSeekThatFindsNothingSaysWhy() throws Exception {
        connectionsDialogSettingsAreWhatTheLinksRead();
        SerialLink link = DeviceController.INSTANCE.serialLink;
        Portal<?> portal = link.getActivePortal();

        // With a silent player the seek finds nothing, and the link's seek error says why.
        bootVersion = null;
        assertNull(seek(link, portal));
        assertTrue(link.getSeekError().toString().contains("No boot loader answers"));

        bootVersion = new PlusVersion(3, 1, 0);
        platform = 0x55;
        assertNull(seek(link, portal));
        // Platform 0x55 is unknown, and the model shows as 00 because the played boot info never
        // sets byte 14.
        assertTrue(link.getSeekError().toString().contains("Unknown platform and model: 55 , 00"));

        Properties settings = new Properties();
        try (Reader r = new FileReader("linkConfig.ini")) {
            settings.load(r);
        }
        // Points the serial port at a path that does not exist, then makes the program reread the
        // settings.
        settings.setProperty("DefaultSerialPort", PROGRAM_END + "-missing");
        try (Writer w = new FileWriter("linkConfig.ini")) {
            // store rewrites the whole file and keeps the other keys as loaded.
            settings.store(w, null);
        }
        DeviceController.INSTANCE.updateConnectivity();
        Link missing = DeviceController.INSTANCE.serialLink;
        // Opening the missing port gives a non-null error and leaves the link disconnected.
        assertNotNull(missing.acquireLink(missing.getActivePortal()));
        assertFalse(missing.isConnected());
    }
}
