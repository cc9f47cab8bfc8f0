/*
 * Keeps the single controller that finds, lists, programs and shuts down devices. seekAll clears
 * the three device lists and queues SeekAllDevicesTask on the shared static executor. That task
 * runs the primary seek over the serial or network link chosen in linkConfig; when devices were
 * found, it hands SecondSeekTask to auxExecutor to look for secondary devices behind each primary
 * one. seekLatch, guarded by this object's lock, marks a seek in progress; finishSeeking opens it,
 * and awaitSeekTask waits on it. programAll programs secondary devices, then primary ones, and in
 * a finally block queues CleanUpAfterProgramAllTask, which restarts the primaries and reports the
 * first device whose update did not finish.
 */
package cfm;

import cfm.device.Device;
import cfm.device.LinkingDevice;
import cfm.devicetask.DeviceTask;
import cfm.devicetask.SeekPrimaryTask;
import cfm.link.NetworkLink;
import cfm.link.SerialLink;
import cfm.viewer.Viewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;

import org.galletia.util.ExceptionStrings;

public enum DeviceController {

    INSTANCE;
    /**
     * Still unassigned while INSTANCE is constructed, because enum constants are created before
     * the later static initializer runs, so the constructor must not call execute.
     */
    private static final PersistentExecutor executor;
    private final PersistentExecutor serialExecutor;
    private final PersistentExecutor auxExecutor;
    private final PersistentExecutor wifiExecutor;
    final SerialLink serialLink;
    final NetworkLink networkLink;
    /**
     * Found devices, split by how they were reached: serialDevices and networkDevices hold primary
     * devices, and auxDevices holds secondary ones from the second seek stage. Each is a
     * synchronized GuiList built with guiUpdater.
     */
    final List<Device> serialDevices;
    final List<Device> networkDevices;
    final List<Device> auxDevices;
    private final FileProperties linkConfig;
    private ConnectivityDialog connectivityDialog;
    /**
     * A count of zero means no seek is running. seekAll swaps in a latch of count one and
     * finishSeeking counts it down; reads and swaps of this field happen under this object's lock.
     */
    private CountDownLatch seekLatch = new CountDownLatch(0);
    private final DeviceDisplay deviceDisplay = new DeviceDisplay();
    /**
     * Field initializers run before the constructor body, so guiUpdater already exists when the
     * lists are built from it.
     */
    private final GuiUpdater<Device> guiUpdater = new DeviceGuiUpdater(deviceDisplay);

    static {
        executor = new PersistentExecutor(1, 1, 5,
                new NamedThreadFactory("Device_Controller", true));
    }

    DeviceController() {
        // Supplies the ConnectionType read by getPrimarySeekTask and is handed to
        // ConnectivityDialog.
        linkConfig = new FileProperties("linkConfig.ini", "cfm/resources/linkConfig");
        serialDevices = Collections.synchronizedList(new GuiList<>(guiUpdater));
        auxDevices = Collections.synchronizedList(new GuiList<>(guiUpdater));
        networkDevices = Collections.synchronizedList(new GuiList<>(guiUpdater));
        serialExecutor = new PersistentExecutor(new NamedThreadFactory("Serial_Exec", false));

        auxExecutor = new PersistentExecutor(new NamedThreadFactory("AuxBus_Exec", false));
        wifiExecutor = new PersistentExecutor(new NamedThreadFactory("Wifi_Exec", false));

        // Each link is given its own executor, not the shared static one used by execute.
        serialLink = new SerialLink(serialExecutor);
        networkLink = new NetworkLink(wifiExecutor);
        deviceDisplay.setVisible(true);
    }

    public static DeviceController getInstance() {
        return INSTANCE;
    }

    public void refreshDeviceDisplay() {
        deviceDisplay.receiveEvent();
    }

    void showDeviceDisplay() {
        refreshDeviceDisplay();
        deviceDisplay.setVisible(true);
        deviceDisplay.toFront();
    }

    /**
     * Secondary devices come first in deviceList because the primaries are appended after the aux
     * copy: with aux [A] and serial [S], A is programmed before S. A device whose link is already
     * connected is reported busy and skipped.
     */
    void programAll() {
        List<Device> primaryDevices = getPrimaryDevices();
        List<Device> deviceList = getSecondaryDevices();
        deviceList.addAll(primaryDevices);
        try {
            for (Device device : deviceList) {
                if (device.getLink().isConnected()) {
                    MasterTask.getInstance().getDisplay().println(device.getClass().getSimpleName()
                            + "; is already busy.  Can't start update.");
                } else {
                    device.programDevice();
                }
                // Thread.interrupted clears the flag, so the flag is set again before breaking,
                // keeping the interrupt visible to the caller.
                if (Thread.interrupted()) {
                    MasterTask.getInstance().getDisplay().println(
                            "Global update interrupted. Some devices may not have started");
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        } finally {
            // Queued whether the loop finishes, breaks or throws, so primaries are still restarted
            // and results shown; the clean-up runs on the controller executor, not on this thread.
            execute(new CleanUpAfterProgramAllTask(primaryDevices, deviceList));
        }
    }

    private DeviceTask getPrimarySeekTask() {
        // Any value other than Serial, in any letter case, picks the network link and its list; so
        // does a missing property, since equalsIgnoreCase(null) is false.
        String option = linkConfig.getProperty("ConnectionType");
        DeviceTask seekTask;
        if ("Serial".equalsIgnoreCase(option)) {
            seekTask = new SeekPrimaryTask(serialLink, serialDevices);
        } else {
            seekTask = new SeekPrimaryTask(networkLink, networkDevices);
        }
        return seekTask;
    }

    /*
     * Starts a seek of all devices unless one is already running.  A CountDownLatch
     * tracks this: if its count is zero a SeekAllDevicesTask is placed into the
     * executor; if it is greater than zero, seeking devices is in progress and
     * nothing is scheduled.
     */
    void seekAll() {
        // The check and the new latch are made under one lock, so two callers cannot both start a
        // seek.
        synchronized (this) {
            if (seekLatch.getCount() != 0) {
                MasterTask.getInstance().getDisplay().println(
                        "seek called while seeking in progress.  New task not scheuduled");
                return;
            }
            seekLatch = new CountDownLatch(1);
        }
        // Lists are emptied before the task is queued, so the new seek starts from empty lists.
        clearDeviceList();
        deviceDisplay.toFront();
        execute(new SeekAllDevicesTask());
    }

    /**
     * The final device count is reported to MasterTask before the latch opens, so awaitSeekTask
     * returns only after that report.
     */
    private synchronized void finishSeeking() {
        MasterTask.getInstance().cleanUpSeekAll(deviceCount());
        seekLatch.countDown();
    }

    /**
     * Only the latch reference is read under the lock. Waiting happens outside it because
     * finishSeeking is synchronized and could not count down while a waiter held the lock. With no
     * seek running, the count is zero and this returns at once.
     */
    int awaitSeekTask() throws InterruptedException {
        CountDownLatch latch;
        synchronized (this) {
            latch = seekLatch;
        }
        latch.await();
        return deviceCount();
    }

    /**
     * The three sizes are read one after another.
     */
    int deviceCount() {
        return networkDevices.size() + serialDevices.size() + auxDevices.size();
    }

    /**
     * Builds a new list on each call, serial devices first, then network ones; callers such as
     * programAll and getAllDevices add to it without changing the stored lists.
     */
    private List<Device> getPrimaryDevices() {
        List<Device> copy = new ArrayList<>(serialDevices);
        copy.addAll(networkDevices);
        return Collections.synchronizedList(copy);
    }

    /**
     * @return a synchronized List copy of auxDevices object used
     * for storing secondary devices
     */
    private List<Device> getSecondaryDevices() {
        return Collections.synchronizedList(new ArrayList<>(auxDevices));
    }

    /**
     * @return a synchronized List copy of all the Devices found
     * after seekAll executes
     */
    List<Device> getAllDevices() {
        // Order is serial, network, then secondary devices; selectDevice and DeviceDisplay show
        // them in that order.
        List<Device> copy = getPrimaryDevices();
        copy.addAll(getSecondaryDevices());
        return copy;
    }

    /**
     * receiveEvent redraws the display from the now empty lists.
     */
    private void clearDeviceList() {
        auxDevices.clear();
        serialDevices.clear();
        networkDevices.clear();
        deviceDisplay.receiveEvent();
    }

    /**
     * Queues on the static controller executor, which also runs the seek and clean-up tasks.
     */
    public static void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Stops the controller and secondary executors before devices and links are torn down. A
     * RuntimeException from any serial device, including a failed cast to LinkingDevice, ends that
     * loop and is printed, and shutdown goes on with the links.
     */
    void terminate() {
        executor.terminate();
        auxExecutor.terminate();
        try {
            for (Device d: serialDevices) {
                ((LinkingDevice)d).terminate();
            }
        } catch (RuntimeException e) {
                MasterTask.getInstance().getDisplay().println(ExceptionStrings.fullTraceToString(e));
        }
        serialLink.releaseLink();
        networkLink.releaseLink();
        serialLink.terminate();
        networkLink.terminate();
        clearDeviceList();
        deviceDisplay.dispose();
        if (connectivityDialog != null) {
            connectivityDialog.dispose();
        }
    }

    void cancelAll() {
        executor.cancelAll();
        serialLink.cancelAll();
        networkLink.cancelAll();
    }

    /**
     * The dialog is built on first use and reused afterwards; terminate disposes it.
     */
    void showConnectivityDialog() {
        if (connectivityDialog == null) {
            connectivityDialog = new ConnectivityDialog(linkConfig);
        }
        connectivityDialog.display();
    }

    void updateConnectivity() {
        networkLink.refreshConfig();
        serialLink.refreshConfig();
    }

    /*
     * Return the actual element of the selected device
     */
    public Device selectDevice() {
        List<Device> list = getAllDevices();
        // Returns null when no device was found; showInputDialog also returns null when the user
        // cancels. Otherwise the result is the chosen element of the copied list, cast from
        // Object.
        if (list.size() < 1) {
            return null;
        }
        Device[] devices = list.toArray(new Device[list.size()]);
        return (Device) JOptionPane.showInputDialog(null,
                "Please select device",
                "Select a device from the list",
                JOptionPane.QUESTION_MESSAGE, null,
                devices, devices[0]);
    }

    /**
     * Second seek stage, run on auxExecutor. Each primary device may supply a task that seeks
     * secondary devices with auxDevices passed in.
     */
    private class SecondSeekTask implements Runnable {

        private final Viewer display = MasterTask.getInstance().getDisplay();

        @Override
        public void run() {
            display.println("begin second seek stage in thread: " + Thread.currentThread().getName());
            List<Device> devices = getPrimaryDevices();
            // Each task is started and then waited on before the next device is asked, so the
            // secondary seeks run one at a time.
            for (Device d : devices) {
                DeviceTask task = d.getSeekAuxDeviceTask(auxDevices);
                display.println("Device: " + d + " provided task: " + task);
                // Devices that provide no task are skipped.
                if (task != null) {
                    task.execute();
                    // An interrupt stops the remaining devices and restores the flag. An
                    // ExecutionException is printed and the loop moves on to the next device.
                    try {
                        task.get();
                    } catch (InterruptedException ex) {
                        display.println("Secondary Seek through PTE was interrupted!  Exiting early.");
                        Thread.currentThread().interrupt();
                        break;
                    } catch (ExecutionException ex) {
                        display.println("Secondary SeekPlusTask generated an exception!" + ex);
                    } finally {
                        display.println("finished seeking devices on " + d);
                    }
                }
            }
            // Reached after the loop, whether it was interrupted or not, so the seek latch opens
            // when stage two ends.
            finishSeeking();
        }
    }

    /**
     * Stage one, run on the controller executor: starts the primary seek and waits for it. Both
     * catch branches and the no-device case call finishSeeking here; otherwise SecondSeekTask
     * calls it.
     */
    private class SeekAllDevicesTask implements Runnable {

        @Override
        public void run() {
            DeviceTask seekTask = getPrimarySeekTask();
            seekTask.execute();
            try {
                MasterTask.getInstance().getDisplay().println(
                        "Device Controller awaiting seek task stage one in thread: "
                        + Thread.currentThread().getName());
                seekTask.get();
            } catch (InterruptedException ex) {
                finishSeeking();
                return;
            } catch (ExecutionException ex) {
                finishSeeking();
                return;
            }
            // Without primary devices there is nothing to search behind, so the second stage is
            // skipped.
            if (deviceCount() != 0) {
                MasterTask.getInstance().getDisplay().println("Scheduling Second stage seek...");
                auxExecutor.execute(new SecondSeekTask());
            } else {
                finishSeeking();
            }
        }
    }
    
    /**
     * Holds the lists built by programAll when it started, not the stored device lists.
     */
    private static class CleanUpAfterProgramAllTask implements Runnable {

        private final List<Device> primaryDevices;
        private final List<Device> allDevices;

        CleanUpAfterProgramAllTask(List<Device> primaryDevices, List<Device> allDevices) {
            this.primaryDevices = primaryDevices;
            this.allDevices = allDevices;
        }

        @Override
        public void run() {
            // Primaries are restarted in order; an interrupt stops the clean-up before any result
            // is shown.
            for (Device d : primaryDevices) {
                try {
                    d.restart((byte) 0);
                } catch (InterruptedException ex) {
                    MasterTask.getInstance().getDisplay().println("Inturrupted during clean up after program all.");
                    return;
                }
            }
            // Stays null when every device ended as UPDATE_COMPLETED or UP_TO_DATE. Otherwise it
            // is the first other device in allDevices order, where secondaries come first.
            Device failedDevice = null;
            for (Device d : allDevices) {
                Device.Status status = d.getStatus();
                if (status != Device.Status.UPDATE_COMPLETED && status != Device.Status.UP_TO_DATE) {
                    failedDevice = d;
                    break;
                }
            }
            MasterTask.getInstance().showResultsForUpdate(failedDevice);
        }
    }
}
