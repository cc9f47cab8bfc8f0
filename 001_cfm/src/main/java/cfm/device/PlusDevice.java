/*
 * Base for NexStar+ family devices that exchange PlusMessage frames over a Link. Device work runs
 * as background DeviceTasks tracked in the task field. Loads, reads and collections are refused
 * while that task is unfinished, and release() cancels it before closing the link. Bootloader
 * control messages for reset, execute-code and serialization are sent directly with fixed sleeps,
 * and the path chosen depends on the boot version. Subclasses supply getCoreMap, which exportCore
 * uses to dump a memory range.
 */
package cfm.device;

import cfm.constant.PlusConstants;
import cfm.devicetask.CollectionTask;
import cfm.devicetask.CorePlusTask;
import cfm.devicetask.DeviceTask;
import cfm.devicetask.MessageQueue;
import cfm.devicetask.ProgramPlusTask;
import cfm.devicetask.ReadPlusTask;
import cfm.link.Link;
import cfm.link.Portal;
import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.viewer.AbstractTextViewer;
import cfm.viewer.NullViewer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.galletia.util.ErrorCode;

import version.PlusVersion;

public abstract class PlusDevice extends AbstractDevice {

    static final int INPUT_BUFFER_SIZE = 4096;
    final AbstractTextViewer linkDisplay;
    long lastLinkDataTime = 0;
    /**
     * The one background task the busy checks in read, loadPackage and canAcceptCollectionTask
     * look at.
     */
    DeviceTask<?, ?> task;
    Boolean messageWaiting = false;
    /**
     * Volatile, so the value written by setBootLoaderOptions is seen by other threads that read
     * it.
     */
    public volatile boolean supportsSerialization = false;

    public PlusDevice(Link lnk, Portal<?> portal) {
        super(lnk, portal);
        linkDisplay = new NullViewer();
        link.setMessage(new PlusMessage());
        // Starting at version 0 means restart uses the pre-2.0.0 path and setBootLoaderOptions
        // reports no serialization until the boot version is updated.
        setBootVersion(new PlusVersion(0));      //initialize the bootloader version to 0
    }

    @Override
    public void release() {
        // Cancels a running task before closing the link; get() on it then throws
        // CancellationException at once.
        if (task != null && !task.isDone()) {
            // cancel(false) does not interrupt a task that is already running.
            task.cancel(false);
            try {
                task.get();
            } catch (CancellationException ex) {
                // the cancel above; the link is released below
            } catch (InterruptedException ex) {
                Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // The link is released whether or not a task was running; a close error is only printed.
        ErrorCode error = link.releaseLink();
        if (error != null) {
            display.println("Error Closing Link Portal" + error);
        }
    }

    @Override
    public DeviceTask loadPackage(File packageFile) {
        if (task != null && !task.isDone()) {
            display.println("task already in progress. load package ignored");
            return null;
        }
        task = new ProgramPlusTask(this, packageFile);
        task.execute();
        return task;
    }

    @Override
    public Boolean startCollectionTask(CollectionTask collectionTask) {
        // A busy device returns false and the collection task is never executed.
        if (canAcceptCollectionTask(collectionTask.getLength())) {
            collectionTask.execute();
            return true;
        } else {
            return false;
        }
    }

    private boolean canAcceptCollectionTask(int length) {
        // Uses isFinished(), unlike the isDone() checks in read and loadPackage.
        if (task != null && !task.isFinished()) {
            display.println("task already in progress. load collection ignored");//TODO something else to ignore duplicate?
            return false;
        }
        return true;
    }

    /**
     * Starts a ReadPlusTask and blocks for its result with a timeout of length/10 + 3000 ms. For
     * example, 0x20 bytes gives 3 + 3000 = 3003 ms. Returns null when busy, interrupted, failed or
     * timed out.
     */
    @Override
    public byte[] read(int startAddress, int length) {
        byte[] retValue = null;
        if (task != null && !task.isDone()) {
            display.println("task already in progress. read operation returns null");
            return null;
        }
        task = new ReadPlusTask(this, startAddress, length);
        task.execute();
        try {
            retValue = (byte[]) task.get(length / 10 + 3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExecutionException ex) {
            display.println("PlusDevice.read() terminated by exception. "
                    + "StartAddress: " + startAddress + " length: " + length);
            Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
        } catch (TimeoutException ex) {
            display.println("A read Operation timed out.  "
                    + "Device: " + this
                    + " StartAddress: " + startAddress + " length: " + length);
            Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
        }

        // After a failure it waits, polling every 30 ms, until the task is done, so the next read
        // or load is not refused as busy. A timed-out task is not cancelled, so this waits as long
        // as the task keeps running.
        if (retValue == null) {
            while (!task.isDone()) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException ex) {
                    Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return retValue;
    }

    /**
     * Modal dialog that returns 0 for Internal, 1 for External and JOptionPane.CLOSED_OPTION (-1)
     * if the dialog is closed.
     */
    int requestMapFromUser() {
        String[] options = {"Internal", "External"};
        int n = JOptionPane.showOptionDialog(null,
                "Select internal or External Memory",
                "Memory selection",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]);
        return n;
    }

    /**
     * Returns the memory range to dump, or null to abort the export.
     */
    abstract CoreMap getCoreMap();

    /**
     * Start address and byte length of the range exportCore dumps.
     */
    static class CoreMap {

        int startAddress;
        int length;

        CoreMap(int s, int l) {
            startAddress = s;
            length = l;
        }
    }

    @Override
    public void exportCore() {
        // A null map is reported as a user abort and no task starts.
        CoreMap map = getCoreMap();
        if (map == null) {
            display.println("User aborted Core dump operaiton");
        } else {
            DeviceTask<?, ?> coreTask = new CorePlusTask(this, map.startAddress, map.length);
            coreTask.execute();
        }
    }

    /**
     * Send a reset request to HC.  A NexStar+ HC with an older bootloader
     * is restarted through an explicit EXEC Code message instead.
     */
    @Override
    public void restart(byte value) throws InterruptedException {
        // Below boot 2.0.0 only a NexStarPlusHC gets a reset, done as an execute-code at address 0
        // with boot status 0. Other devices get nothing, and value is ignored.
        if (getBootVersion().lessThan(new PlusVersion(2, 0, 0))) {
            if (this instanceof NexStarPlusHC) {
                this.executeCode(0, (byte) 0);
            }
        } else {
            boolean requiresDisconnection;
            // If the link is not already open it is acquired and the bootloader started here, and
            // it is released again afterward.
            if (link.isConnected()) {
                requiresDisconnection = false;
            } else {
                requiresDisconnection = true;
                try {
                    this.acquire();
                    this.startBoot();
                } catch (IOException ex) {
                    Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
                    display.println("could not open Link to device to send reset");
                    return;
                }
            }
            // Two-byte message: the reset type followed by the caller's value.
            byte[] resetMessage = new byte[2];
            resetMessage[0] = PlusConstants.MESS_TYPE_RESET;
            resetMessage[1] = value;
            Message request = new PlusMessage(resetMessage);
            link.sendMessage(request);
            try {
                // Message parsing is off for 200 ms after the reset is sent. finally releases the
                // link if it was opened here and then turns parsing back on, even on interrupt.
                link.enableMessageParsing(false);
                Thread.sleep(200);
            } finally {
                if (requiresDisconnection) {
                    this.release();
                }
                link.enableMessageParsing(true);
            }
            Thread.sleep(400);   //wait to make sure we do not terminate link before device resets itself.
        }
    }

    /**
     * Tells the bootloader to execute the code at the given address.
     * @param address
     * @param bootStatus
     * @return successfulTransmission
     */
    private boolean executeCode(int address, byte bootStatus) {
        boolean requiresDisconnection;
        if (link.isConnected()) {
            requiresDisconnection = false;
        } else {
            requiresDisconnection = true;
            try {
                this.acquire();
            } catch (IOException ex) {
                display.println("call to executeCode failed.  Unable to acquire link.");
                return false;
            }
        }
        display.println("telling bootloader to execute remote code.");
        // The buffer holds 10 bytes but only the first 7 are sent: type, request code, the address
        // as 4 little-endian bytes, and boot status. Example: address 0x8000 is sent as 00 80 00
        // 00.
        byte[] message = new byte[10];
        ByteBuffer mb = ByteBuffer.wrap(message);
        mb.order(ByteOrder.LITTLE_ENDIAN);
        mb.put(PlusConstants.MESS_TYPE_REQUEST);
        mb.put(PlusConstants.MESS_REQUEST_EXECUTE);
        mb.putInt(address);
        mb.put(bootStatus);
        Message request = new PlusMessage(message, 0, 7);
        link.sendMessage(request);
        try {
            // Pauses before releasing the link. An interrupt returns false, but finally still
            // releases a link opened here.
            Thread.sleep(200);
        } catch (InterruptedException ex) {
            Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } finally {
            if (requiresDisconnection) {
                this.release();
            }
        }
        return true;
    }

    /**
     * Turns on serialization in the Bootloader; throws if it could not be
     * enabled on a device that supports it.
     */
    @Override
    public void setBootLoaderOptions() {
        // Only boot versions strictly above 3.0.0 are asked; 3.0.0 itself and lower return here
        // without throwing.
        if (!getBootVersion().greaterThan(new PlusVersion(3, 0, 0))) {
            display.println("Device does not support serialization.  Version: " + getBootVersion());
            supportsSerialization = false;
            return;
        }

        // The queue is registered before the request is sent so the acknowledgement is captured,
        // and it is removed in finally.
        MessageQueue queue = new MessageQueue(5);
        link.addMessageListener(queue);
        try {
            display.print("Turning Serialization... ");
            byte[] message = new byte[8];
            message[0] = PlusConstants.MESS_TYPE_REQUEST;
            message[1] = PlusConstants.MESS_REQUEST_SERIALIZATION;
            // Three bytes are sent: request type, serialization code and 1 to turn it on.
            message[2] = 1;
            Message request = new PlusMessage(message, 0, 3);
            Message response;
            link.sendMessage(request);
            response = queue.poll(500);
            if (response != null && response.type == PlusConstants.MESS_TYPE_ACKNOWLEDGE) {
                supportsSerialization = true;
                display.println("ON.");
            } else {
                // One retry: the request is sent at most twice before serialization is reported
                // OFF.
                link.sendMessage(request);
                response = queue.poll(500);
                if (response != null && response.type == PlusConstants.MESS_TYPE_ACKNOWLEDGE) {
                    supportsSerialization = true;
                    display.println("ON.");
                } else {
                    supportsSerialization = false;
                    display.println("OFF.");
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag. The check below then sees whatever
            // supportsSerialization held before this call.
            display.println("We were interrupted during waiting for Serialization response.");
            Thread.currentThread().interrupt();
        } finally {
            link.removeMessageListener(queue);
        }
        // Both attempts unacknowledged ends in IllegalStateException rather than a silent OFF.
        if (!supportsSerialization) {
            throw new IllegalStateException("Serialization failed to start");
        }
    }
}
