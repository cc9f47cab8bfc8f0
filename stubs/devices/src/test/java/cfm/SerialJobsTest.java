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
import java.time.Year;
import java.time.ZoneOffset;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.AbstractButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Find devices and Update, and the debug window's jobs, with a hand controller on a serial port
 * and a mount behind it, played on this machine at the other end of a socat pseudo-terminal pair,
 * and the time servers; the packages are the update server's, already downloaded, and the program
 * works offline.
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
        standIn(new File("time.log"), "java", "-cp", System.getProperty("java.class.path"), "standin.TimeServer");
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
    public void bCancelStopsTheDebugWindowsUpdateAll() throws Exception {
        MasterTask.getInstance().add(GuiCommand.CommandList.SHOW_ADVANCED);
        press("loadCollectionB");
        waitFor("programming", () -> Files.readString(DEVICE_LOG).contains("HC 0x0D data packet"));
        press("cancelButton");
        Device hc = DeviceController.INSTANCE.getAllDevices().get(0);
        waitFor("HC update stopped", () -> hc.getStatus() == Device.Status.ERROR);
        waitFor("cancelled", () -> view.taskTextLabel.getText().equals("Update cancelled"));
        assertTrue(view.deviceButton.getAction().isEnabled() && view.updateButton.getAction().isEnabled());
    }

    @Test
    public void cUpdateBringsBothUpToDate() throws Exception {
        view.updateButton.getAction().actionPerformed(null);
        assertEquals("Every device is up to date.\n", awaitMessage("Update"));
        close("Update");
        String log = Files.readString(DEVICE_LOG);
        assertTrue(log.contains("HC 0x0D now at app version 5.31.4400"));
        assertTrue(log.contains("mount 0x10 now at app version 7.12.100"));
    }

    @Test
    public void dLoadPackageProgramsTheChosenFile() throws Exception {
        press("loadPackageButton");
        answer("Select a device from the list", Evolution.class);
        chooseFile(null);
        awaitOutput("Load package cancelled.");

        int resets = count("mount 0x10 reset"), closes = count("pass-through ends");
        press("loadPackageButton");
        answer("Select a device from the list", Evolution.class);
        chooseFile(new File("Packages/Evolution/Evolution_APP_7.12.100.cfm"));
        waitFor("reset", () -> count("mount 0x10 reset") > resets);
        waitFor("link closed", () -> count("pass-through ends") > closes);
        assertTrue(await(AdvancedView.class).outputTextArea.getText().contains(
                "LOADING PACAKGE: 1 of 1 :Packages/Evolution/Evolution_APP_7.12.100.cfm"));
    }

    @Test
    public void eReadCoreWritesTheChosenMemoryRegion() throws Exception {
        File core = new File("core.bin");
        core.delete();
        press("coreDumpButton");
        answer("Select a device from the list", NexStarPlusHC.class);
        answer("Memory selection", "Internal");
        chooseFile(core);
        awaitOutput("closed: core.bin.");
        assertEquals(0x8000, core.length());
    }

    @Test
    public void fResetDeviceRestartsIt() throws Exception {
        int resets = count("HC 0x0D reset (code 0x00)"), mountResets = count("mount 0x10 reset (code 0x00)");
        press("resetDeviceB");
        answer("Select a device from the list", NexStarPlusHC.class);
        waitFor("reset", () -> count("HC 0x0D reset (code 0x00)") > resets);
        press("resetDeviceB");
        answer("Select a device from the list", Evolution.class);
        waitFor("mount reset", () -> count("mount 0x10 reset (code 0x00)") > mountResets);
    }

    private static int count(String line) throws Exception {
        return Files.readString(DEVICE_LOG).split(Pattern.quote(line), -1).length - 1;
    }

    @Test
    public void gScanPortsSeeksAgainAndListsThePorts() throws Exception {
        press("scanPortsButton");
        awaitOutput("Command: BUILD_DEVICE_LIST Build Lists");
        waitFor("seek", () -> view.deviceTextLabel.getText().equals("2 device(s) found"));
        AdvancedView debugWindow = await(AdvancedView.class);
        waitFor("ports", () -> debugWindow.serialPortCombo.getItemAt(0).toString().equals(PROGRAM_END.toString()));
    }

    @Test
    public void gbUpdateWithAPackageMissingSaysWhichAndThatTheHandControllerFailed() throws Exception {
        Path font = Path.of("Packages/Plus/FONT_alpha_1.0.0.cfm"), aside = Path.of("FONT_alpha_1.0.0.cfm");
        Files.move(font, aside);
        try {
            view.updateButton.getAction().actionPerformed(null);
            assertEquals("NexStar+: the update failed. Save the debug info to see why.\n", awaitMessage("Update"));
            close("Update");
            awaitOutput("Required package:FONT_alpha was not found");
            awaitOutput("mandatory files are missing for NexStar+ update");
        } finally {
            Files.move(aside, font);
        }
    }

    @Test
    public void hAuxConnectCarriesTheTimeToTheDevice() throws Exception {
        press("getTimeB");
        awaitOutput("timeDifference is:");
        press("auxBusConnectB");
        answer("Select a device from the list", NexStarPlusHC.class);
        awaitOutput("AUX connected: ");
        press("setTimeB");
        int year = Year.now(ZoneOffset.UTC).getValue();
        waitFor("time packets", () -> Files.readString(DEVICE_LOG).contains(
                String.format("HC passes on to the bus: AUX 20->B2 84 %02X %02X", year >> 8, year & 0xFF)));
        assertTrue(Files.readString(DEVICE_LOG).contains("HC passes on to the bus: AUX 20->B2 B3"));
    }
}
