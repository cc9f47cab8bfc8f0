package cfm;

import static cfm.NetworkJobsTest.STAND_INS;
import static cfm.NetworkJobsTest.standIn;
import static cfm.ProgramFixture.*;
import static org.junit.Assert.*;

import cfm.device.Device;
import cfm.device.Evolution;
import cfm.device.NexStarPlusHC;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Find devices and Update with a hand controller on a serial port and a mount behind it, played
 * on this machine at the other end of a socat pseudo-terminal pair; the packages are the update
 * server's, already downloaded, and the program works offline.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SerialJobsTest {

    private static final Path DEVICE_LOG = Path.of("serial-device.log");
    private static final Path DEVICE_END = Path.of("tty-device").toAbsolutePath();
    private static final Path PROGRAM_END = Path.of("tty-program").toAbsolutePath();
    private static BasicView view;

    @BeforeClass
    public static void startStandInsAndProgram() throws Exception {
        standIn(new File("socat.log"), "socat", "pty,raw,echo=0,link=" + DEVICE_END,
                "pty,raw,echo=0,link=" + PROGRAM_END);
        waitFor("pseudo-terminals", () -> Files.exists(DEVICE_END) && Files.exists(PROGRAM_END));
        standIn(DEVICE_LOG.toFile(), "java", "-cp", System.getProperty("java.class.path"),
                "standin.DeviceStandIn", "serial", DEVICE_END.toString());
        waitFor("device stand-in", () -> Files.readString(DEVICE_LOG).contains("boot loader is running"));
        start("ConnectionType=Serial\nDiscoveryMode=Manual\nDefaultSerialPort=" + PROGRAM_END + "\n", null);
        view = MasterTask.getBasicView();
        Path served = Path.of("../../../server/updates/CFM");
        try (Stream<Path> files = Files.walk(served)) {
            for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".cfm"))::iterator) {
                Path local = Path.of("Packages").resolve(served.relativize(f));
                Files.createDirectories(local.getParent());
                Files.copy(f, local);
            }
        }
        onEdt(() -> {
            find(view.getJMenuBar(), "workOfflineCB", AbstractButton.class).doClick();
            return null;
        });
    }

    @AfterClass
    public static void stopStandIns() {
        STAND_INS.forEach(Process::destroy);
    }

    @Test
    public void aFindDevicesFindsTheHandControllerAndTheMountBehindIt() throws Exception {
        view.deviceButton.getAction().actionPerformed(null);
        waitFor("seek", () -> view.deviceTextLabel.getText().endsWith("device(s) found"));
        assertEquals("2 device(s) found", view.deviceTextLabel.getText());
        List<Device> devices = DeviceController.INSTANCE.getAllDevices();
        assertTrue(devices.get(0) instanceof NexStarPlusHC);
        assertTrue(devices.get(1) instanceof Evolution);
        assertEquals("7.11.5123", devices.get(1).getAppVersion().toString());
        waitFor("Update enabled", () -> view.updateButton.getAction().isEnabled());
    }

    @Test
    public void bUpdateBringsBothUpToDate() throws Exception {
        view.updateButton.getAction().actionPerformed(null);
        assertEquals("Every device is up to date.\n", awaitMessage("Update"));
        close("Update");
        String log = Files.readString(DEVICE_LOG);
        assertTrue(log.contains("HC 0x0D now at app version 5.31.4400"));
        assertTrue(log.contains("mount 0x10 now at app version 7.12.100"));
    }
}
