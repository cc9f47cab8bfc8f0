/*
 * Drives the main window's menu items and buttons against one program started from a fixed cfm.ini
 * text. It checks the settings, dialogs and labels those controls change. The tests run in name
 * order and share that program, so each test starts from the state the earlier ones left. For
 * example, SuppressConnectionDialog starts TRUE, test b turns it FALSE and test c turns it back to
 * TRUE. Settings are read from cfm.ini again on every check, so a check sees what was written to
 * the file.
 */
package cfm;

import static cfm.ProgramFixture.*;
import static org.junit.Assert.*;

import cfm.GuiCommand.CommandList;
import cfm.device.Device;
import cfm.dialog.LanguageDialog;
import cfm.dialog.VariantDialog;
import cfm.link.Link;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import version.PlusVersion;

/**
 * The main window's jobs, from their controls, with no device and no update server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MasterTaskTest {

    /**
     * Set once in startProgram and shared by every test.
     */
    private static MasterTask mt;
    private static BasicView view;

    @BeforeClass
    public static void startProgram() throws Exception {
        // This text is the starting state the later tests rely on: offline, no update checks,
        // connection help suppressed, ASIAN language and GEM variant.
        mt = start(NETWORK_NOWHERE, "Language=ASIAN\nVariant=GEM\nInvertCgx=False\nInvertCgxVisible=False\n"
                + "WorkOffline=TRUE\nCfmUpdates=FALSE\nSuppressConnectionDialog=TRUE\n", "Plus/BOOT_1.0.0.cfm");
        view = MasterTask.getBasicView();
    }

    private static AbstractButton menuItem(String name) {
        return find(view.getJMenuBar(), name, AbstractButton.class);
    }

    /**
     * Clicks on the event dispatch thread, where Swing components are meant to be used.
     */
    private static void choose(String menuItemName) throws Exception {
        onEdt(() -> {
            menuItem(menuItemName).doClick();
            return null;
        });
    }

    /**
     * Loads cfm.ini from the working directory on each call. A missing key gives null, and a read
     * failure gives an unchecked exception.
     */
    private static String setting(String key) {
        Properties p = new Properties();
        try (Reader r = new FileReader("cfm.ini")) {
            p.load(r);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return p.getProperty(key);
    }

    @Test
    public void aStartRestoresSettingsAndOfflinePackageStatus() throws Exception {
        assertTrue(menuItem("workOfflineCB").isSelected());
        assertFalse(menuItem("updatesCB").isSelected());
        assertTrue(menuItem("suppressConnectionDialogCB").isSelected());
        assertFalse(view.internetButton.getAction().isEnabled());
        assertTrue(view.deviceButton.getAction().isEnabled());
        // offline, the package already in Packages/ makes Update possible once devices are found
        mt.cleanUpSeekAll(1);
        waitFor("Update enabled", () -> view.updateButton.getAction().isEnabled());
    }

    @Test
    public void bFindDevicesFindingNoneOffersHelpUnlessSuppressed() throws Exception {
        // Suppression is still TRUE from start-up, so a seek that finds nothing leaves Update
        // disabled and shows no help. The half-second sleep gives a help window time to appear
        // before its absence is checked.
        view.deviceButton.getAction().actionPerformed(null);
        waitFor("seek result", () -> view.deviceTextLabel.getText().equals("0 device(s) found"));
        assertTrue(view.deviceButton.getAction().isEnabled());
        assertFalse(view.updateButton.getAction().isEnabled());
        Thread.sleep(500);
        assertNull(window("Connection help"));

        // Turning suppression off makes the same empty seek show the help, and writes FALSE to
        // cfm.ini.
        choose("suppressConnectionDialogCB");
        view.deviceButton.getAction().actionPerformed(null);
        assertTrue(awaitMessage("Connection help").contains("No telescope device was found."));
        close("Connection help");
        assertEquals("FALSE", setting("SuppressConnectionDialog"));
    }

    @Test
    public void cConnectionHelpShownWhenAskedEvenIfSuppressed() throws Exception {
        // This click turns suppression back on after test b turned it off. The stored value ends
        // TRUE, yet help that is asked for directly still shows.
        choose("suppressConnectionDialogCB");
        choose("helpContentsMenuItem");
        assertTrue(awaitMessage("Connection help").contains("Options > Connections"));
        close("Connection help");
        assertEquals("TRUE", setting("SuppressConnectionDialog"));
    }

    @Test
    public void dLanguagesAndVariantShowTheStoredChoiceAndStoreTheNewOne() throws Exception {
        choose("jMenuItem3");
        LanguageDialog ld = mt.getLanguageDialog();
        waitFor("language dialog", ld::isShowing);
        // The dialog opens on the ASIAN choice stored at start-up.
        assertTrue(ld.selectedRB.isSelected() && ld.selectAsianRB.isSelected());
        onEdt(() -> {
            ld.selectAlphabetRB.doClick();
            return null;
        });
        click(find(ld.getContentPane(), "selectB", JButton.class));
        waitFor("language stored", () -> "ALPHABET".equals(setting("Language")));

        choose("jMenuItem4");
        VariantDialog vd = VariantDialog.getInstance();
        waitFor("variant dialog", vd::isShowing);
        // Gives the dialog time to show its stored choice; the stored GEM is expected to appear as
        // selectEqRB.
        Thread.sleep(300);
        assertTrue(vd.selectEqRB.isSelected());
        onEdt(() -> {
            vd.selectAltAzRB.doClick();
            return null;
        });
        click(find(vd.getContentPane(), "selectB", JButton.class));
        // The selectAltAzRB choice is stored as AAM, and the dialog closes.
        waitFor("variant stored", () -> "AAM".equals(setting("Variant")));
        assertFalse(vd.isShowing());
    }

    @Test
    public void eWorkOnlineOfflineAndUpdatesAreStored() throws Exception {
        // Going online enables Download. Packages is deleted before going offline again, so no
        // package is left for Update and it stays disabled.
        choose("workOfflineCB");
        waitFor("Download enabled", () -> view.internetButton.getAction().isEnabled());
        assertEquals("FALSE", setting("WorkOffline"));

        deleteTree(Path.of("Packages"));
        choose("workOfflineCB");
        waitFor("Download disabled", () -> !view.internetButton.getAction().isEnabled());
        assertEquals("TRUE", setting("WorkOffline"));
        assertFalse(view.updateButton.getAction().isEnabled());

        // CfmUpdates starts FALSE, so this single click stores TRUE.
        choose("updatesCB");
        waitFor("updates stored", () -> "TRUE".equals(setting("CfmUpdates")));
    }

    /**
     * Deletes any old debug.txt first, so the wait ends only on the file this save writes.
     */
    private static String debugInfo() throws Exception {
        Path file = Path.of("debug.txt").toAbsolutePath();
        Files.deleteIfExists(file);
        choose("saveDebugInfoMenuItem");
        chooseFile(file.toFile());
        waitFor("debug file", () -> Files.exists(file));
        return Files.readString(file);
    }

    @Test
    public void fSaveDebugInfoWritesTheLog() throws Exception {
        assertTrue(debugInfo().contains("Command: SAVE_DEBUG_INFO"));
    }

    @Test
    public void gViewDetailsAndPacketTrace() throws Exception {
        // View details stays disabled until a seek has finished. The list window opened by the
        // seek is disposed, so the window that appears afterwards comes from the menu item.
        assertFalse(menuItem("viewDetailsMenuItem").isEnabled());
        mt.cleanUpSeekAll(2);
        waitFor("details enabled", () -> menuItem("viewDetailsMenuItem").isEnabled());
        onEdt(() -> {
            window("List of Devices").dispose();
            return null;
        });
        choose("viewDetailsMenuItem");
        waitFor("device list", () -> window("List of Devices") != null);

        // The packet log starts paused, and each click on Packet trace flips it.
        assertTrue(mt.packetLog.isPaused());
        choose("packetTraceCB");
        waitFor("packet trace on", () -> !mt.packetLog.isPaused());
        choose("packetTraceCB");
        waitFor("packet trace off", () -> mt.packetLog.isPaused());
    }

    @Test
    public void hAboutBoxShowsTitleAndVersion() throws Exception {
        // modal: clicked later, since the click returns when the box closes
        SwingUtilities.invokeLater(() -> menuItem("aboutBoxMenuItem").doClick());
        // The box is titled CFM, and its text carries the program version.
        assertTrue(awaitMessage("CFM").contains("CFM  1.0.0"));
        close("CFM");
    }

    @Test
    public void iStatusTextIsLookedUpOrShownAsGiven() throws Exception {
        // A known key is shown as its text and other text as given; a null text leaves the label
        // unchanged, checked after 200 ms.
        MasterTask.setTaskStatus(MasterTask.StatusValues.SUCCESS, "DEVICE_UPDATED");
        waitFor("looked up", () -> view.taskTextLabel.getText().equals("Device updated"));
        MasterTask.setTaskStatus(MasterTask.StatusValues.FAILURE, "Insufficient files");
        waitFor("as given", () -> view.taskTextLabel.getText().equals("Insufficient files"));
        MasterTask.setTaskStatus(MasterTask.StatusValues.WORKING, null);
        Thread.sleep(200);
        assertEquals("Insufficient files", onEdt(view.taskTextLabel::getText));
    }

    @Test
    public void jUpdateReportsAFailedPrimaryDevice() throws Exception {
        // A proxy link that reports isConnected false and returns null for every other call.
        Link idle = (Link) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Link.class},
                (proxy, method, args) -> method.getName().equals("isConnected") ? false : null);
        // A proxy device with ERROR status, version 0 for both app and boot, and the link above.
        Device mount = (Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Device.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getName": case "toString": return "Mount";
                        case "getPortName": return "";
                        case "getLink": return idle;
                        case "getStatus": return Device.Status.ERROR;
                        case "getAppVersion": case "getBootVersion": return new PlusVersion(0);
                        default: return null;
                    }
                });
        // Added to the shared device list for this test only; the finally block empties the list
        // so later tests see no devices.
        DeviceController.INSTANCE.networkDevices.add(mount);
        try {
            // The failed mount is expected to be reported both in an Update dialog and on the task
            // label.
            mt.add(CommandList.INSTALL_PACKAGES);
            assertTrue(awaitMessage("Update").contains("Mount: the update failed"));
            close("Update");
            assertTrue(view.taskTextLabel.getText().startsWith("Mount: the update failed"));
        } finally {
            DeviceController.INSTANCE.networkDevices.clear();
        }
    }

    @Test
    public void kDebugWindowTakesThePlaceOfTheMainWindowWhileItShows() throws Exception {
        // Opening the debug window hides the main window. Program text reaches the debug window,
        // and so does link text while Packet trace is off.
        choose("advancedViewMenuItem");
        AdvancedView debugWindow = await(AdvancedView.class);
        waitFor("main window hidden", () -> !view.isShowing());
        assertTrue(debugWindow.getTitle().endsWith(" " + MasterTask.getCfmVersion()));
        mt.getDisplay().println("to both windows");
        mt.getLinkDisplay().println("a packet, with Packet trace off");
        awaitOutput("to both windows");
        waitFor("packet", () -> debugWindow.inputTextArea.getText().contains("a packet"));
        // The version button is expected to log its command as DEBUG1.
        press("getVersionButton");
        awaitOutput("Command: DEBUG1");

        onEdt(() -> {
            find(debugWindow.getJMenuBar(), "showBasicMenuItem", AbstractButton.class).doClick();
            return null;
        });
        // After switching back, program text no longer reaches the hidden debug window, checked
        // after 300 ms.
        waitFor("main window", view::isShowing);
        assertFalse(debugWindow.isShowing());
        mt.getDisplay().println("main window only");
        Thread.sleep(300);
        assertFalse(onEdt(debugWindow.outputTextArea::getText).contains("main window only"));
    }

    @Test
    public void lDebugWindowWithoutDevicesOrTimeSaysSoAndClearEmptiesTheLog() throws Exception {
        choose("advancedViewMenuItem");
        // With no devices found and no internet time, both buttons report why they can't act.
        press("loadPackageButton");
        awaitOutput("No device selected. Find devices first.");
        press("setTimeB");
        awaitOutput("retrieve time from internet first");

        // Clear resets the progress bar and empties the log, so the earlier message is gone from
        // the saved debug info.
        mt.displayProgress(50);
        press("ClearButton");
        waitFor("progress cleared", () -> view.getProgressBar().getValue() == 0);
        assertFalse(debugInfo().contains("No device selected"));
    }

    @Test
    public void zExitEndsTheProgram() throws Exception {
        AtomicReference<Integer> exitStatus = new AtomicReference<>();
        // The security manager catches System.exit: checkExit records the status and throws, so
        // the test JVM keeps running, and checkPermission allows everything else. It is removed in
        // the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus.set(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            choose("exitMenuItem");
            waitFor("exit", () -> exitStatus.get() != null);
        } finally {
            System.setSecurityManager(null);
        }
        // The exit status is 0, and both the main window and the language dialog are disposed.
        assertEquals(Integer.valueOf(0), exitStatus.get());
        assertFalse(view.isDisplayable());
        assertFalse(mt.getLanguageDialog().isDisplayable());
    }
}
