package cfm;

import static cfm.ProgramFixture.*;
import static org.junit.Assert.*;

import cfm.device.Amw007;
import cfm.device.AuxNexStarPlusHC;
import cfm.device.Device;
import cfm.device.Evolution;
import cfm.dialog.LanguageDialog;
import cfm.dialog.VariantDialog;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.MakePackages;

/**
 * Download, Find devices and Update from the main window, over the network, with the update server
 * and a WiFi module with a hand controller and a mount behind it played on this machine.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkJobsTest {

    static final List<Process> STAND_INS = new ArrayList<>();
    private static final Path DEVICE_LOG = Path.of("device.log");
    private static BasicView view;

    /** Starts a stand-in of stubs/ whose output goes to the log. */
    static void standIn(File log, String... command) throws Exception {
        STAND_INS.add(new ProcessBuilder(command).directory(new File("../../..")).redirectErrorStream(true)
                .redirectOutput(log).start());
    }

    static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @BeforeClass
    public static void startStandInsAndProgram() throws Exception {
        Path served = Path.of("../../../server"), copy = Path.of("server");
        deleteTree(copy);
        try (Stream<Path> files = Files.walk(served)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, copy.resolve(served.relativize(f)));
            }
        }
        standIn(new File("server.log"), "python3", "-m", "http.server", "80", "--directory", copy.toAbsolutePath().toString());
        standIn(DEVICE_LOG.toFile(), "java", "-cp", System.getProperty("java.class.path"),
                "standin.DeviceStandIn", "network", "--ota-seconds", "17");
        waitFor("stand-ins", () -> listening(80) && listening(3000));
        start("ConnectionType=Network\nDiscoveryMode=Manual\nDefaultIpAddress=127.0.0.1\nDefaultIpPort=2000\n"
                + "UpdateDefaultsUponDiscovery=False\n", "Language=SHOW\nVariant=SHOW\nInvertCgx=False\n"
                + "InvertCgxVisible=False\nWorkOffline=FALSE\nCfmUpdates=FALSE\nSuppressConnectionDialog=FALSE\n");
        view = MasterTask.getBasicView();
    }

    @AfterClass
    public static void stopStandIns() {
        STAND_INS.forEach(Process::destroy);
    }

    private static long packages(String directory) throws Exception {
        try (var files = Files.list(Path.of("Packages", directory))) {
            return files.filter(f -> f.toString().endsWith(".cfm")).count();
        }
    }

    private static void download() throws Exception {
        MasterTask mt = MasterTask.getInstance();
        CountDownLatch before = mt.downloadLatch;
        view.internetButton.getAction().actionPerformed(null);
        waitFor("download", () -> mt.downloadLatch != before && mt.downloadLatch.getCount() == 0
                && view.internetButton.getAction().isEnabled());
    }

    @Test
    public void aDownloadFetchesThePackagesAndDropsOnesNoLongerServed() throws Exception {
        Files.write(Path.of("server/updates/CFM/AstroFi/AstroFi_APP_1.0.0.cfm"), new byte[5 << 20]);
        download();
        waitFor("internet status", () -> view.internetTextLabel.getText().equals("All packages downloaded"));
        assertEquals(18, packages("Plus"));
        assertTrue(Files.exists(Path.of("Packages/Evolution/Evolution_APP_7.12.100.cfm")));
        assertEquals(5 << 20, Files.size(Path.of("Packages/AstroFi/AstroFi_APP_1.0.0.cfm")));

        Path old = Files.write(Path.of("Packages/Plus/DB_4_0.9.0.cfm"), new byte[40]);
        download();
        assertFalse(Files.exists(old));
        assertEquals(18, packages("Plus"));
        assertFalse(Files.readString(Path.of("server.log")).contains("GET /updates/CFM/CFM/"));
    }

    @Test
    public void abDownloadWithCfmUpdatesOnNamesANewerCfmButNotAnOlderOne() throws Exception {
        onEdt(() -> {
            find(view.getJMenuBar(), "updatesCB", AbstractButton.class).doClick();
            return null;
        });
        waitFor("setting", () -> "TRUE".equals(MasterTask.getInstance().getConfigProperty("CfmUpdates")));
        download();
        assertEquals("CFM_1.0.1.zip is a newer CFM. Download it from http://software.vendor.example/updates/CFM/CFM/\n",
                awaitMessage("CFM updates"));
        close("CFM updates");

        Path cfms = Path.of("server/updates/CFM/CFM");
        Files.move(cfms.resolve("CFM_1.0.1.zip"), cfms.resolve("CFM_0.9.0.zip"));
        download();
        assertEquals(2, Files.readString(Path.of("server.log")).split("GET /updates/CFM/CFM/ ").length - 1);
        assertNull(onEdt(() -> window("CFM updates")));
    }

    @Test
    public void bFindDevicesListsTheModuleTheHandControllerAndTheMount() throws Exception {
        view.deviceButton.getAction().actionPerformed(null);
        waitFor("seek", () -> view.deviceTextLabel.getText().endsWith("device(s) found"));
        assertEquals("3 device(s) found", view.deviceTextLabel.getText());
        List<Device> devices = DeviceController.INSTANCE.getAllDevices();
        assertTrue(devices.get(0) instanceof Amw007);
        assertEquals("2.1.3", devices.get(0).getAppVersion().toString());
        assertTrue(devices.stream().anyMatch(d -> d instanceof AuxNexStarPlusHC
                && d.getAppVersion().toString().equals("5.30.4200")));
        assertTrue(devices.stream().anyMatch(d -> d instanceof Evolution
                && d.getAppVersion().toString().equals("7.11.5123")));
        assertTrue(view.updateButton.getAction().isEnabled());
    }

    @Test
    public void cUpdateAsksLanguageAndVariantAndBringsEveryDeviceUpToDate() throws Exception {
        MakePackages.main(new String[]{"--wifi", "2.1.4", "Packages/WiFi"});
        view.updateButton.getAction().actionPerformed(null);

        VariantDialog vd = VariantDialog.getInstance();
        waitFor("variant dialog", vd::isShowing);
        Thread.sleep(300);
        onEdt(() -> {
            vd.selectEqRB.doClick();
            return null;
        });
        click(find(vd.getContentPane(), "selectB", JButton.class));


        LanguageDialog ld = MasterTask.getInstance().getLanguageDialog();
        waitFor("language dialog", ld::isShowing);
        onEdt(() -> {
            ld.selectAlphabetRB.doClick();
            return null;
        });
        click(find(ld.getContentPane(), "selectB", JButton.class));

        assertEquals("Every device is up to date.\n", awaitMessage("Update"));
        close("Update");
        String log = Files.readString(DEVICE_LOG);
        assertTrue(log.contains("HC 0x0D now at app version 5.31.4400"));
        assertTrue(log.contains("mount 0x10 now at app version 7.12.100"));
        assertTrue(log.contains("WiFi module AMW007 now at version 2.1.4"));
    }

    @Test
    public void dLoadPackageOnTheWifiModuleSaysItCannot() throws Exception {
        MasterTask.getInstance().add(GuiCommand.CommandList.SHOW_ADVANCED);
        press("loadPackageButton");
        answer("Select a device from the list", Amw007.class);
        chooseFile(new File("Packages/WiFi/AMW007_APP_2.1.4.cfm"));
        awaitOutput("The selected device cannot do this: Not supported");
    }
}
