/*
 * Starts the program as a Swing Application: startup loads the cfm.ini settings, builds the main
 * window and language dialog, and starts a thread that takes GuiCommands from a blocking queue one
 * at a time. Windows enqueue commands with add; runCommand dispatches each, handing some device
 * work to DeviceController.execute, package downloads to a single download thread, and Swing
 * changes to the event thread through updateLater or runAndWait. Status, progress and messages
 * reach the main window through helpers that post to the event thread. Two MultiViewers fan text
 * out, display for command and error messages and linkDisplay for the packet trace, both into one
 * log area that Save debug info writes to a file.
 */
package cfm;

import cfm.constant.PlusConstants;
import cfm.constant.PlusVariant;
import cfm.device.AuxBusDevice;
import cfm.device.Device;
import cfm.devicetask.CollectionTask;
import cfm.dialog.LanguageDialog;
import cfm.dialog.VariantDialog;
import cfm.link.Link;
import cfm.viewer.AbstractTextViewer;
import cfm.viewer.MultiViewer;
import cfm.viewer.TextViewerWindow;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.galletia.util.ExceptionStrings;
import org.jdesktop.application.Application;

import version.PlusVersion;
import version.Version;

/**
 * The program's start. It builds the displays, the settings and the main window, then runs the
 * commands that the windows queue, one after another, on its own thread, since device work may
 * block on dialogs.
 */
public class MasterTask extends Application {

    /**
     * The platform's line separator, e.g. "\r\n" on Windows and "\n" on Linux.
     */
    public static final String NEW_LINE = System.getProperty("line.separator");
    /**
     * Matches names ending in .cfm, case-sensitively, so a file ending in .CFM is not accepted.
     */
    public static final FileFilter CFM_FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.getName().endsWith(".cfm");
        }
    };

    /**
     * Also names the icon beside a status text: showStatus loads graphics/<name>.png, e.g.
     * graphics/WORKING.png.
     */
    public enum StatusValues {

        SUCCESS, FAILURE, WORKING
    }

    /**
     * workOffline sets VALID when any package folder on disk holds a .cfm file; otherwise callers
     * of setPackageStatus decide.
     */
    public enum PackageStatus {

        VALID, INVALID
    }

    /**
     * The bundle holding Application.title and Application.version.
     */
    static final String APP_BUNDLE = "cfm/resources/CelestronFirmwareManager";
    /**
     * The package folders of the update server, one for each programmer.
     */
    private static final String[] PACKAGE_DIRECTORIES = {"Plus/", "SS/", "SSA/", "WiFi/", "Evolution/",
        "AdvancedVX/", "AstroFi/", "CGX/", "CGXL/", "SsInterface/", "CgxSensors/"};
    /**
     * Keys in cfm.ini; isSet counts them as on only when the value reads TRUE in any case.
     */
    private static final String WORK_OFFLINE = "WorkOffline";
    private static final String CFM_UPDATES = "CfmUpdates";
    private static final String SUPPRESS_CONNECTION_DIALOG = "SuppressConnectionDialog";

    /**
     * Counts one per package folder, 11 for the list above; each downloadPackages call replaces
     * it, and volatile lets other threads read the newest latch.
     */
    volatile CountDownLatch downloadLatch;
    /**
     * What the displays logged, for the debug file.
     */
    private final JTextArea log = new JTextArea();
    /**
     * display prints to the log window plus any display added later, such as the debug window's.
     */
    private final MultiViewer display = new MultiViewer(new TextViewerWindow(log));
    /**
     * The packets in the log; paused while Packet trace is off.
     */
    final TextViewerWindow packetLog = new TextViewerWindow(log);
    /**
     * While the debug window is open its link display is added here beside packetLog.
     */
    private final MultiViewer linkDisplay = new MultiViewer(packetLog);
    /**
     * Unbounded, so add returns at once from any thread and commands run in arrival order on the
     * command thread.
     */
    private final BlockingQueue<GuiCommand> commands = new LinkedBlockingQueue<>();
    /**
     * One thread, so downloads run one after another in submission order.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor(
            new NamedThreadFactory("Download", true));
    private final IconFactory icons = new IconFactory();
    /**
     * Created in startup; every settings read and write goes through it, so getConfigProperty
     * needs startup to have run.
     */
    private FileProperties config;
    private ResourceBundle basicViewBundle;
    private BasicView basicView;
    private LanguageDialog languageDialog;
    private AdvancedView advancedView;
    /**
     * The device whose link the debug window writes to after AUX connect.
     */
    private Device auxConnectedDevice;
    /**
     * Shared by Load package, Save debug info and getFileChooser callers; the .cfm filter set by
     * loadPackage stays on it for later uses.
     */
    private JFileChooser fileChooser;
    /**
     * Both volatile because worker threads write them and enableUpdateIfReady reads them on other
     * threads.
     */
    private volatile PackageStatus packageStatus = PackageStatus.INVALID;
    private volatile int deviceCount = 0;

    public static void main(String[] args) {
        // Creates the single MasterTask that getInstance returns and calls its startup.
        Application.launch(MasterTask.class, args);
    }

    public static MasterTask getInstance() {
        return Application.getInstance(MasterTask.class);
    }

    /**
     * Packet tracing starts off; the Options menu turns it on.
     */
    @Override
    protected void startup() {
        packetLog.pause();
        // Must exist before the isSet calls below, which all read it.
        config = new FileProperties("cfm.ini", "cfm/resources/cfm");
        basicViewBundle = ResourceBundle.getBundle("cfm/resources/BasicView");
        basicView = new BasicView();
        basicView.configureInvertCgx();
        basicView.setUpdateCB(isSet(CFM_UPDATES));
        basicView.setWorkOfflineCB(isSet(WORK_OFFLINE));
        basicView.setSuppressConnectionDialogCB(isSet(SUPPRESS_CONNECTION_DIALOG));
        basicView.enableSeekDevicesAction(true);
        basicView.enableDownloadPackageAction(true);
        fileChooser = new JFileChooser();
        languageDialog = new LanguageDialog();
        // Offline mode is applied before the window shows, so the download action is off and the
        // package status comes from the folders on disk.
        if (isSet(WORK_OFFLINE)) {
            workOffline();
        }
        basicView.setVisible(true);
        // Started last, so every field the command loop reads is already set.
        new NamedThreadFactory("MasterTask", true).newThread(new Runnable() {
            @Override
            public void run() {
                runCommands();
            }
        }).start();
    }

    /**
     * Runs until the thread is interrupted; a runtime error from one command is printed and the
     * loop takes the next, so a failing command does not stop later ones.
     */
    private void runCommands() {
        while (true) {
            try {
                runCommand(commands.take());
            } catch (InterruptedException ex) {
                return;
            } catch (UnsupportedOperationException ex) {
                display.println("The selected device cannot do this: " + ex.getMessage());
            } catch (RuntimeException ex) {
                display.println(ExceptionStrings.fullTraceToString(ex));
            }
        }
    }

    /**
     * Logs each command with its data, then dispatches; cases that touch Swing hand work to the
     * event thread, and some device work goes to DeviceController.execute so the queue keeps
     * moving.
     */
    private void runCommand(final GuiCommand command) throws InterruptedException {
        Device device;
        display.println("Command: " + command.command + (command.data == null ? "" : " " + command.data));
        switch (command.command) {
            case BUILD_DEVICE_LIST:
                // The seek and update actions stay off until cleanUpSeekAll turns them back on at
                // the end of the seek.
                releaseAuxConnection();
                basicView.enableSeekDevicesAction(false);
                basicView.enableUpdateAction(false);
                setDeviceStatus(StatusValues.WORKING, "SEEKING_COMPATIBLE_TELESCOPES...");
                DeviceController.INSTANCE.seekAll();
                // Only the data Build Lists also rebuilds the serial port list, on a device
                // thread.
                if ("Build Lists".equals(command.data)) {
                    DeviceController.execute(new Runnable() {
                        @Override
                        public void run() {
                            listSerialPorts();
                        }
                    });
                }
                break;
            case DOWNLOAD_FILES:
                downloadPackages();
                break;
            case INSTALL_PACKAGES:
            // Both commands do the same: the update action goes off and programAll runs on a
            // device thread.
            case PROGRAM_ALL:
                basicView.enableUpdateAction(false);
                setTaskStatus(StatusValues.WORKING, "LOADING_PACKAGES");
                DeviceController.execute(new Runnable() {
                    @Override
                    public void run() {
                        DeviceController.INSTANCE.programAll();
                    }
                });
                break;
            case SET_LANGUAGES_VISIBLE:
                showLanguageDialog();
                break;
            case SET_LANGUAGES_HIDE:
                hideLanguageDialog();
                break;
            case SET_VARIANT_VISIBLE:
                // Blocks this command thread until the user chooses; the returned variant is not
                // used here.
                getVariantFromUser();
                break;
            case WORK_OFFLINE:
                // TRUE and FALSE are the values isSet reads back.
                setConfigProperty(WORK_OFFLINE, "TRUE");
                workOffline();
                break;
            case WORK_ONLINE:
                setConfigProperty(WORK_OFFLINE, "FALSE");
                basicView.enableDownloadPackageAction(true);
                break;
            case CFM_UPDATES:
                // The data is stored as given; only TRUE in any case later counts as set.
                setConfigProperty(CFM_UPDATES, command.data);
                break;
            case SUPPRESS_CONNECTION_DIALOG:
                setConfigProperty(SUPPRESS_CONNECTION_DIALOG, command.data);
                break;
            case SHOW_CONNECTION_HELP:
                // Data "true" means the user asked, which shows the help even when it is
                // suppressed.
                showConnectionHelp("true".equals(command.data));
                break;
            case SHOW_CONNECTION_OPTIONS:
                // The connectivity dialog is a Swing frame, so it is opened on the event thread.
                updateLater(new Runnable() {
                    @Override
                    public void run() {
                        DeviceController.INSTANCE.showConnectivityDialog();
                    }
                });
                break;
            case SHOW_DETAILS:
                updateLater(new Runnable() {
                    @Override
                    public void run() {
                        DeviceController.INSTANCE.showDeviceDisplay();
                    }
                });
                break;
            case TOGGLE_PACKET_TRACE:
                if (packetLog.isPaused()) {
                    packetLog.resume();
                } else {
                    packetLog.pause();
                }
                break;
            case SHOW_ADVANCED:
                // Waits for the window swap, so a following command finds advancedView built.
                runAndWait(new Runnable() {
                    @Override
                    public void run() {
                        showAdvancedView();
                    }
                });
                break;
            case SHOW_BASIC:
                // Leaving the debug window drops the AUX connection and stops copying output to
                // its displays before it is hidden.
                releaseAuxConnection();
                display.removeDisplay(advancedView.getDisplay());
                linkDisplay.removeDisplay(advancedView.getLinkDisplay());
                updateLater(new Runnable() {
                    @Override
                    public void run() {
                        advancedView.setVisible(false);
                        basicView.setVisible(true);
                    }
                });
                break;
            case PROGRAM:
                loadPackage();
                break;
            case READ_CORE:
                device = selectDevice();
                // A null device was already reported by selectDevice.
                if (device != null) {
                    device.exportCore();
                }
                break;
            case RESET_DEVICE:
                device = selectDevice();
                if (device instanceof AuxBusDevice) {
                    // its restart sends on the link as it is: open the link and start the boot
                    // loader first, and close them after, as Read Core does
                    try {
                        device.acquire();
                    } catch (IOException ex) {
                        break; // acquire has said why
                    }
                    try {
                        device.startBoot();
                        device.restart((byte) 0);
                    } finally {
                        // The finally closes the link and releases the device even when startBoot
                        // or restart throws, so the device is not left held.
                        device.getLink().close();
                        device.release();
                    }
                } else if (device != null) {
                    // Other devices restart without acquiring.
                    device.restart((byte) 0);
                }
                break;
            case AUX_CONNECT:
                auxConnect();
                break;
            case CANCEL:
                // Seek is re-enabled, and Update is re-evaluated from the stored package status
                // and device count.
                DeviceController.INSTANCE.cancelAll();
                basicView.enableSeekDevicesAction(true);
                enableUpdateIfReady();
                setTaskStatus(StatusValues.FAILURE, "UPDATE_CANCELLED");
                break;
            case CLEAR:
                updateLater(new Runnable() {
                    @Override
                    public void run() {
                        log.setText("");
                    }
                });
                // Progress goes back to 0 together with the log.
                displayProgress(0);
                break;
            case DEBUG1:
            case DEBUG2:
            case DEBUG3:
            case DEBUG4:
                // placeholders: the line above logs their arrival
                break;
            case SAVE_DEBUG_INFO:
                // Runs on the event thread because it shows a file chooser and reads the log area.
                updateLater(new Runnable() {
                    @Override
                    public void run() {
                        saveDebugInfo();
                    }
                });
                break;
            case TERMINATE:
                // Devices are stopped before the windows go, and runAndWait makes the disposal
                // finish before exit; advancedView is null unless the debug window was ever
                // opened.
                DeviceController.INSTANCE.terminate();
                runAndWait(new Runnable() {
                    @Override
                    public void run() {
                        VariantDialog.disposeDialog();
                        languageDialog.dispose();
                        basicView.dispose();
                        if (advancedView != null) {
                            advancedView.dispose();
                        }
                    }
                });
                exit();
                break;
            default:
                display.println("No action for command " + command.command);
        }
    }

    /**
     * With CfmUpdates set, the CFM check is queued first and so runs before the package downloads;
     * the latch counts only the folder tasks.
     */
    private void downloadPackages() {
        basicView.enableDownloadPackageAction(false);
        setInternetStatus(StatusValues.WORKING, "SEEK_INTERNET");
        downloadLatch = new CountDownLatch(PACKAGE_DIRECTORIES.length);
        if (isSet(CFM_UPDATES)) {
            downloads.execute(new Runnable() {
                @Override
                public void run() {
                    lookForNewerCfm();
                }
            });
        }
        for (String directory : PACKAGE_DIRECTORIES) {
            downloads.execute(new DownloadTask(directory, PlusConstants.UPDATES_URL_ROOT));
        }
    }

    /**
     * Names the newest CFM that the update server's CFM folder lists, when it is newer than this
     * one.
     */
    private void lookForNewerCfm() {
        // The folder listing is read as ASCII and split at double quotes, so each quoted attribute
        // value in an HTML listing becomes its own piece; only pieces starting with CFM_ are
        // parsed.
        String listing;
        try (InputStream in = new URL(PlusConstants.CFM_UPDATE_DIRECTORY).openStream()) {
            listing = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        } catch (IOException ex) {
            display.println(basicViewBundle.getString("CAN_NOT_FIND_DOWNLOAD_SERVER")
                    + PlusConstants.CFM_UPDATE_DIRECTORY);
            return;
        }
        String newest = null;
        // Starting from this program's own version keeps only strictly newer files, and among
        // several newer ones the highest wins.
        Version newestVersion = getCfmVersion();
        for (String name : listing.split("\"")) {
            if (name.startsWith("CFM_")) {
                Version version = PlusVersion.fromFileName(name);
                if (version.greaterThan(newestVersion)) {
                    newest = name;
                    newestVersion = version;
                }
            }
        }
        if (newest != null) {
            showMessage(newest + basicViewBundle.getString("NEWER_CFM") + PlusConstants.CFM_UPDATE_DIRECTORY,
                    basicViewBundle.getString("updatesCB.text"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * The debug window takes the place of the main window and shows what the displays print.
     */
    private void showAdvancedView() {
        // Built once on first use; later calls only rejoin its displays and swap the windows.
        if (advancedView == null) {
            advancedView = new AdvancedView();
            advancedView.serialPortCombo.setModel(new DefaultComboBoxModel<>(
                    DeviceController.INSTANCE.serialLink.getPortals().toArray()));
            advancedView.serialPortCombo.addActionListener(advancedView);
            advancedView.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // Closing queues SHOW_BASIC instead of acting at once, so the swap runs in
                    // order with other commands.
                    add(GuiCommand.CommandList.SHOW_BASIC);
                }
            });
        }
        // Added on each show and removed by SHOW_BASIC, so the pairs balance across show and hide
        // cycles.
        display.addDisplay(advancedView.getDisplay());
        linkDisplay.addDisplay(advancedView.getLinkDisplay());
        basicView.setVisible(false);
        advancedView.setVisible(true);
    }

    private void listSerialPorts() {
        // The list is rebuilt here off the event thread and copied to an array, so the combo gets
        // a fixed snapshot.
        DeviceController.INSTANCE.serialLink.buildPortalList();
        final Object[] ports = DeviceController.INSTANCE.serialLink.getPortals().toArray();
        updateLater(new Runnable() {
            @Override
            public void run() {
                advancedView.serialPortCombo.setModel(new DefaultComboBoxModel<>(ports));
            }
        });
    }

    /**
     * Asks for one of the devices found and shows it in the debug window.
     *
     * @return the device, or null when none is found or chosen
     */
    private Device selectDevice() {
        // DeviceController does the asking; the device is returned at once while the debug window
        // label is updated later on the event thread.
        final Device device = DeviceController.INSTANCE.selectDevice();
        if (device == null) {
            display.println("No device selected. Find devices first.");
            return null;
        }
        updateLater(new Runnable() {
            @Override
            public void run() {
                advancedView.setActiveDevice(device.toString());
            }
        });
        return device;
    }

    /**
     * Programs one package file into a device; the collection task acquires and boots it.
     */
    private void loadPackage() {
        Device device = selectDevice();
        if (device == null) {
            return;
        }
        fileChooser.setFileFilter(new FileNameExtensionFilter("CFM package", "cfm"));
        // A cancelled chooser prints a note and programs nothing.
        if (fileChooser.showOpenDialog(advancedView) != JFileChooser.APPROVE_OPTION) {
            display.println("Load package cancelled.");
            return;
        }
        device.startCollectionTask(new CollectionTask(device, new File[]{fileChooser.getSelectedFile()}));
    }

    /**
     * Opens the link of a device and joins the debug window's output to it, so that its camera
     * and time packets go out through the link.
     */
    private void auxConnect() {
        Device device = selectDevice();
        if (device == null) {
            return;
        }
        // Any earlier AUX device is released before the new one is acquired, so only one is held
        // at a time.
        releaseAuxConnection();
        try {
            device.acquire();
        } catch (IOException ex) {
            return; // acquire has said why
        }
        auxConnectedDevice = device;
        final Link link = device.getLink();
        // Bytes reach the link only when the stream is flushed or its buffer fills; e.g. with the
        // default 8192-byte buffer a 10-byte packet goes out only on flush. Each write checks the
        // link first and throws IOException once it is closed.
        final BufferedOutputStream out = new BufferedOutputStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Single bytes go through the array write so both paths share the connection
                // check.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int offset, int length) throws IOException {
                if (!link.isConnected()) {
                    throw new IOException(link + " is not connected");
                }
                link.sendData(b, offset, length);
            }
        });
        updateLater(new Runnable() {
            @Override
            public void run() {
                // Handed over on the event thread, where the debug window uses it.
                advancedView.serBufferedOut = out;
            }
        });
        display.println("AUX connected: " + device);
    }

    private void releaseAuxConnection() {
        // Clearing the field after release makes a second call do nothing.
        if (auxConnectedDevice != null) {
            auxConnectedDevice.release();
            auxConnectedDevice = null;
        }
    }

    /**
     * Without the update server, the packages already downloaded decide the package status.
     */
    private void workOffline() {
        basicView.enableDownloadPackageAction(false);
        PackageStatus status = PackageStatus.INVALID;
        for (String directory : PACKAGE_DIRECTORIES) {
            // Relative to the working folder, e.g. Packages/Plus/; listFiles gives null for a
            // missing folder, which counts as empty.
            File[] files = new File("Packages/" + directory).listFiles(CFM_FILE_FILTER);
            if (files != null && files.length > 0) {
                // One .cfm file in any one folder is enough to make the whole status VALID.
                status = PackageStatus.VALID;
            }
        }
        setPackageStatus(status);
    }

    private void saveDebugInfo() {
        // Cancelling the chooser saves nothing.
        if (fileChooser.showSaveDialog(basicView) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = fileChooser.getSelectedFile();
        // FileWriter replaces an existing file and uses the platform's default charset.
        try (Writer writer = new FileWriter(file)) {
            writer.write(log.getText());
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(basicView, ex.toString(), "Unable to save debug info",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void showConnectionHelp(boolean userAsked) {
        // Shown when asked, or otherwise only while SuppressConnectionDialog is not set.
        if (userAsked || !isSet(SUPPRESS_CONNECTION_DIALOG)) {
            showMessage(basicViewBundle.getString("CONNECTION_HELP"),
                    basicViewBundle.getString("CONNECTION_HELP_TITLE"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Posting to the event thread lets any thread call this; the modal dialog does not block the
     * caller.
     */
    private void showMessage(final String message, final String title, final int type) {
        updateLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(basicView, message, title, type);
            }
        });
    }

    private boolean isSet(String key) {
        // A missing key reads as not set.
        return "TRUE".equalsIgnoreCase(getConfigProperty(key));
    }

    /**
     * Runs r on the event thread and waits. An interrupt while waiting is set back on the thread
     * instead of thrown, so runCommands ends at its next take; an exception in r comes back as
     * IllegalStateException, which runCommands prints.
     */
    private static void runAndWait(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ex) {
            throw new IllegalStateException(ex.getCause());
        }
    }

    public static BasicView getBasicView() {
        return getInstance().basicView;
    }

    public static ResourceBundle getBasicViewBundle() {
        return getInstance().basicViewBundle;
    }

    public static Version getCfmVersion() {
        // Parsed with the same parser as CFM file names, so lookForNewerCfm compares like with
        // like.
        return PlusVersion.fromFileName(ResourceBundle.getBundle(APP_BUNDLE).getString("Application.version"));
    }

    public static JFileChooser getFileChooser() {
        return getInstance().fileChooser;
    }

    public static void updateLater(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    public static void setTaskStatus(StatusValues status, String keyOrText) {
        // The three status setters differ only in which icon and text label pair of the main
        // window they update.
        getInstance().showStatus(getBasicView().taskIconLabel, getBasicView().taskTextLabel, status, keyOrText);
    }

    public static void setInternetStatus(StatusValues status, String keyOrText) {
        getInstance().showStatus(getBasicView().internetIconLabel, getBasicView().internetTextLabel, status,
                keyOrText);
    }

    public static void setDeviceStatus(StatusValues status, String keyOrText) {
        getInstance().showStatus(getBasicView().deviceIconLabel, getBasicView().deviceTextLabel, status,
                keyOrText);
    }

    /**
     * @param keyOrText a key of the BasicView bundle, a text shown as it is, or null to keep the
     * text
     */
    private void showStatus(final JLabel iconLabel, final JLabel textLabel, final StatusValues status,
            final String keyOrText) {
        updateLater(new Runnable() {
            @Override
            public void run() {
                // The icon file comes from the enum name; e.g. FAILURE loads graphics/FAILURE.png.
                iconLabel.setIcon(icons.get("graphics/" + status + ".png"));
                if (keyOrText != null) {
                    // Keys found in the bundle are translated; other text is shown as it is, e.g.
                    // the device count text built by cleanUpSeekAll.
                    textLabel.setText(basicViewBundle.containsKey(keyOrText)
                            ? basicViewBundle.getString(keyOrText) : keyOrText);
                }
            }
        });
    }

    public void add(GuiCommand.CommandList command) {
        add(command, null);
    }

    public void add(GuiCommand.CommandList command, String data) {
        commands.add(new GuiCommand(command, data));
    }

    public MultiViewer getDisplay() {
        return display;
    }

    public AbstractTextViewer getLinkDisplay() {
        return linkDisplay;
    }

    public FileProperties getConfig() {
        return config;
    }

    public String getConfigProperty(String key) {
        return config.getProperty(key);
    }

    public void setConfigProperty(String key, String value) {
        config.setProperty(key, value);
    }

    public void displayProgress(final int percent) {
        updateLater(new Runnable() {
            @Override
            public void run() {
                basicView.displayProgress(percent);
            }
        });
    }

    public void setPackageStatus(PackageStatus status) {
        // Both actions are re-evaluated: Update from status and device count, Download left off
        // while working offline.
        packageStatus = status;
        enableUpdateIfReady();
        basicView.enableDownloadPackageAction(!isSet(WORK_OFFLINE));
    }

    /**
     * Update needs both valid packages and found devices.
     */
    private void enableUpdateIfReady() {
        // E.g. VALID with 0 devices, or INVALID with 2, leaves Update disabled; VALID with 2
        // enables it.
        basicView.enableUpdateAction(packageStatus == PackageStatus.VALID && deviceCount > 0);
    }

    /**
     * Called when a seek ends, before DeviceController releases its seek latch.
     */
    void cleanUpSeekAll(int count) {
        // The count is stored first so the enableUpdateIfReady below sees it; e.g. 2 gives SUCCESS
        // with "2 " and the found text, and 0 gives FAILURE and the connection help unless
        // suppressed.
        deviceCount = count;
        setDeviceStatus(count > 0 ? StatusValues.SUCCESS : StatusValues.FAILURE,
                count + " " + basicViewBundle.getString("DEVICES_FOUND"));
        basicView.enableSeekDevicesAction(true);
        enableUpdateIfReady();
        basicView.enableViewDetails(count > 0);
        if (count == 0) {
            showConnectionHelp(false);
        }
    }

    /**
     * @param failedDevice the first device not up to date, or null when all are
     */
    void showResultsForUpdate(Device failedDevice) {
        String message;
        // The same message goes to the task status and to a dialog, which uses the error type on
        // failure.
        if (failedDevice == null) {
            message = basicViewBundle.getString("ALL_DEVICES_UP_TO_DATE");
            setTaskStatus(StatusValues.SUCCESS, message);
        } else {
            message = failedDevice.getName() + ": " + basicViewBundle.getString("DEVICE_UPDATE_FAILED");
            setTaskStatus(StatusValues.FAILURE, message);
        }
        showMessage(message, basicViewBundle.getString("UPDATE_RESULTS_TITLE"), failedDevice == null
                ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
    }

    public void showCanNotReachAuxBusDialog(Device device) {
        // A warning naming the device, shown without waiting.
        showMessage(device.getName() + ": " + basicViewBundle.getString("BOOT_LOADER_TOO_OLD"),
                basicViewBundle.getString("UPDATE_RESULTS_TITLE"), JOptionPane.WARNING_MESSAGE);
    }

    public LanguageDialog getLanguageDialog() {
        return languageDialog;
    }

    /**
     * Shows the dialog with the stored choice; it is visible when this returns.
     */
    public void showLanguageDialog() {
        // Running on the event thread and waiting is what leaves the dialog visible on return; the
        // stored language is applied first.
        runAndWait(new Runnable() {
            @Override
            public void run() {
                languageDialog.setLanguage(getConfigProperty("Language"));
                languageDialog.setVisible(true);
            }
        });
    }

    /**
     * Stores the choice made in the dialog.
     */
    public void hideLanguageDialog() {
        languageDialog.setVisible(false);
        // Read after hiding and stored under Language, the key showLanguageDialog reads.
        setConfigProperty("Language", languageDialog.getLanguage());
    }

    /**
     * Blocks until the user chooses in the variant dialog.
     */
    public PlusVariant getVariantFromUser() throws InterruptedException {
        return VariantDialog.getVariant();
    }
}
