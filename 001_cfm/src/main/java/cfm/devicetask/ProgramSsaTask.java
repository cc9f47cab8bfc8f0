/*
 * Updates the StarSense Accessory camera firmware by copying a package file onto the flash drive
 * the camera exposes over USB, then rebooting the camera. doInBackground runs the whole sequence.
 * It picks the firmware file from Packages/SSA and skips the update when the camera already
 * reports that version. Otherwise it opens pass-through on the device link and talks to the camera
 * with AUX bus commands whose replies are collected by the shared queue. Each command helper
 * overwrites the shared reply field, so a caller must read it before the next send. A null
 * ErrorCode means success; failure() logs the message and marks the device as in error.
 */
package cfm.devicetask;

import cfm.BasicView;
import cfm.DeviceController;
import cfm.MasterTask;
import cfm.constant.AuxConstants;
import cfm.device.Device;
import cfm.message.AuxBusMessage;
import cfm.message.Message;
import cfm.viewer.Viewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import org.galletia.util.ErrorCode;
import org.galletia.util.Unsigned;

import version.PlusVersion;
import version.Version;

public class ProgramSsaTask extends DeviceTask<ErrorCode, Integer> {
    
    final Device device;
    /**
     * Once registered as a listener in doInBackground, this collects incoming messages.
     * sendTimedAuxCommand clears it before every send, so a poll only sees what arrived after that
     * command.
     */
    final MessageQueue queue = new MessageQueue();
    final BasicView basicView = MasterTask.getBasicView();
    /**
     * Set once the USB-on step has run, even if the camera never confirmed it, so the interrupt
     * handler knows to send a USB-off.
     */
    boolean usbDriveIsOn = false;
    
    public ProgramSsaTask(Device device) {
        this.device = device;
        this.link = device.getLink();
    }
    
    @Override
    public ErrorCode doInBackground() {
        
        // The finally block closes the link and removes the queue listener only when startBoot
        // succeeded.
        boolean passThroughEngineStarted = false;
        setProgress(0);
        basicView.enableUpdateAction(true);
        basicView.enableSeekDevicesAction(true);

        MasterTask.setTaskStatus(
                MasterTask.StatusValues.WORKING, "updating StarSense Accessory Camera");

        // A relative path, so it resolves against the working directory of the process.
        File ssaDirectory = new File("Packages/SSA");
        File[] files = ssaDirectory.listFiles(MasterTask.CFM_FILE_FILTER);
        if(files == null || files.length == 0) {
            return failure( "SSA firmware directory is empty");
        }
        
        List<File> ssaFiles = Arrays.asList(files);
        // Only the first listed file is checked for the SSA_APP_ name and supplies the version,
        // but copySsaFiles later sends every file in the list; listFiles gives no ordering
        // guarantee.
        String fileName = ssaFiles.get(0).getName();
        if(!fileName.contains("SSA_APP_")) {
            return failure( "Unable to locate firmware file.");
        }
        
        PlusVersion fileVersion = PlusVersion.fromFileName(fileName);
        display.println("found camera firmware file with version: " + fileVersion.toString());
        
        // Equal versions end the task as a success without acquiring the link or touching the
        // camera.
        if(fileVersion.asInt() == device.getAppVersion().asInt()) {
            device.setStatus(Device.Status.UP_TO_DATE);
            return success();
        }
        
        // Acquiring before the try means the finally block's releaseLink only runs once the link
        // is held.
        try {
            device.acquire();
        }
        catch(IOException ex) {
            final String s = "unable to acquire link for device: " + device;
            display.println(s);
            return failure( s);
        }
        
        try {

            // turn on pass through for camera.
            passThroughEngineStarted = device.startBoot();
            if(!passThroughEngineStarted) {
                final String s = "The SSA Camera failed to open its Link. Camera update aborted with change to camera.";
                return failure( s);
            }
            
            link.setMessage(new AuxBusMessage());
            link.addMessageListener(queue);
            setProgress(5);
            
            // getVersion returns version 0 after five failed attempts rather than throwing, so
            // this read only logs.
            Version v = getVersion();
            display.println("Camera reported version (before): " + v);

            Thread.sleep(300);

            // try twice.
            if(!sendCameraUsbOn()) {
                if(!sendCameraUsbOn()) {
                    display.println("WARNING: no confirmating of USB drive actiavtion.");
                }
            }
            // The task goes on after two unconfirmed attempts; whether the drive really came up is
            // settled by getSsaDrive finding it.
            usbDriveIsOn = true;            
            setProgress(10);
            
            v = getVersion();
            display.println("Camera reported version (after): " + v);
            String status = getDriveStatus();
            display.println("Drive status reports: " + status);            

            // Waits 15 seconds, or longer if the user chooses to keep waiting; null covers both
            // the user aborting and an unsupported OS.
            File ssaRoot = getSsaDrive(15 * 1000);
            
            if(ssaRoot == null) {
                return failure( "Couldn't find SSA flash drive");
            }

            setProgress(20);
            
            // copySsaFiles returns null on success or an error message; on error the drive is
            // switched off before failing.
            String result = copySsaFiles(ssaFiles, ssaRoot);
            if(result != null) {
                sendCameraUsbOff();
                return failure(result);
            }

            setProgress(25);

            // ejectUsbDrive does nothing; the USB-off command that follows is what takes the drive
            // away.
            ejectUsbDrive(ssaRoot);
            if(!sendCameraUsbOff()) {
                display.println("Warning: Camera did not respond to requst to turn of USB drive.");
            }
            
            // Its boolean result is not checked; the version comparison below decides success. The
            // reboot wait inside moves progress from 25 toward 95.
            sendCameraBootSwap();
            
            // A camera that does not answer yields version 0, which fails the comparison unless
            // the file version is also 0.
            PlusVersion currentVersion = getVersion();
            display.println("Camera version after wait 5 seconds: " + currentVersion);
            
            if(currentVersion.asInt() == fileVersion.asInt()) {
                MasterTask.setTaskStatus(
                        (MasterTask.StatusValues.SUCCESS), "StarSense Accessory camera is updated");
                device.setAppVersion(currentVersion);
                DeviceController.INSTANCE.refreshDeviceDisplay();
                device.setStatus(Device.Status.UPDATE_COMPLETED);
                return success();
            }

            // The dialog blocks this background thread until dismissed, then the task reports
            // failure.
            JOptionPane.showMessageDialog(basicView, "Unexpected SSA camera version"+ Viewer.NEW_LINE +
                    "expected:  " + fileVersion.toString() + Viewer.NEW_LINE +
                    "found: " + currentVersion.toString() + Viewer.NEW_LINE +
                    "Cycle power on HC and check for expected" + Viewer.NEW_LINE +
                    "camera version using hand controller.",
                    "WARNING",
                    JOptionPane.WARNING_MESSAGE);
            return failure( "new camera version not equal to file name");
        
        }
        catch(InterruptedException ex) {
            // On interrupt the drive is switched off if it was turned on; an interrupt during that
            // cleanup is ignored so the failure is still returned.
            final String s = "System interrupted while attempting to program camera";
            display.println(s);
            System.out.println(s);
            if(usbDriveIsOn) {
                try {
                    sendCameraUsbOff();
                }
                catch(InterruptedException ex1) {
                    // swallow.
                }
            }
            return failure(s);
        }
        finally {
            // Closing and listener removal depend on a successful startBoot, while the lock taken
            // by device.acquire is released in every case that reached this try.
            if(passThroughEngineStarted) {
                link.close();
                link.removeMessageListener(queue);
            }
            link.releaseLink();
        }
    }
    
    /**
     * Also used for the up-to-date shortcut, which is why its status text speaks of being up to
     * date; the null return is the success signal.
     */
    private ErrorCode success() {
        MasterTask.setTaskStatus(
                (MasterTask.StatusValues.SUCCESS), "StarSense Accessory camera is up to date");
        display.println("SUCCESS: Camera Update sucessful (or no file found)");
        setProgress(100);
        return null;
    }
    
    private ErrorCode failure(String s) {
        display.println(s);
        device.setStatus(Device.Status.ERROR);
        return new ErrorCode(s);
    }

    // May return null if user aborts search.
    private File getSsaDrive(long timeOut) throws InterruptedException {

        // Turns the relative timeout into an absolute deadline, then polls every 250 ms for the
        // camera drive. On Windows that is any root whose system display name contains CELESTRON;
        // on macOS it is any entry under /Volumes whose name starts with it. When several match,
        // the last one scanned wins. At the deadline the user can abort, which returns null, or
        // extend the deadline by 15 seconds.
        File result = null;
        long sleepTime;
        String message;
        timeOut += System.currentTimeMillis();
        display.println("display drive names.");
        final String osName = System.getProperty("os.name", "lookup failed");
        display.println("Underlying OS: " + osName);

        do {
            // This is more complicated than it seems that it ought to be.  However,
            // there appears to be no way to get this information using more natural
            // means.  

            if(osName.startsWith("Windows")) {
                FileSystemView fsv = FileSystemView.getFileSystemView();

                List<File> files = Arrays.asList(File.listRoots());

                for(File f : files) {
                    String displayName = fsv.getSystemDisplayName(f);
                    String typeDescription = fsv.getSystemTypeDescription(f);

                    display.println("getSystemDisplayName : " + displayName);
                    display.println("getSystemTypeDescription : " + typeDescription);

                    if(displayName.contains("CELESTRON")) {
                        result = f;
                        display.println("SSA found");
                    }
                }
            }
            else if(osName.startsWith("Mac OS X")) {
                File volumes = new File("/Volumes");
                List<File> files = Arrays.asList(volumes.listFiles());
                for(File f : files) {
                    String name = f.getName();
                    display.println("filename: " + name);
                    if(name.startsWith("CELESTRON")) {
                        result = f;
                        display.println("SSA found");
                    }
                }
            }
            else {
                // Any other OS stops the search immediately with null, before any polling.
                message = "OS Name: '" + osName + "' is unknown. Camera can not be updated." +
                        Viewer.NEW_LINE + "Please report this error to Technical Support.";
                JOptionPane.showMessageDialog(basicView, message, "Update Failure", JOptionPane.ERROR_MESSAGE);
                return null;
            }

            if(result != null) {
                return result;
            }
            long currentTime = System.currentTimeMillis();

            // Example: with 600 ms left the loop sleeps 250 ms; with 100 ms left it sleeps 100 ms;
            // at 0 or less it asks the user.
            sleepTime = timeOut - currentTime;
            // 250 milliseconds seems a reasonable time between looks
            if(sleepTime > 250) {
                sleepTime = 250;
            }
            
            if(sleepTime <= 0) {
                Object[] options = {"Abort Camera update",
                        "Wait 15 seconds longer"};
                message = "The Flash drive for the StarSense Accessory camera was not found."
                        + "  This can take a long time " + " on some computers. "
                        + Viewer.NEW_LINE
                        + "This condition can also be "
                        + " caused by failing to plug the StarSense Accessory" +
                        " camera into the computer with the USB cable."
                        + Viewer.NEW_LINE + "You can do this now if you forgot."
                        + Viewer.NEW_LINE
                        + Viewer.NEW_LINE
                        + "If you press abort, your camera will not be updated.";

                // Option index 1 is Wait. Abort gives 0 and closing the dialog gives -1; in both
                // cases sleepTime stays at or below zero, so the loop ends and null is returned.
                int n = JOptionPane.showOptionDialog(basicView,
                        message,
                        "Error",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.ERROR_MESSAGE,
                        null,
                        options,
                        options[1]);

                if(n == 1) {
                    // wait another 15 seconds.
                    currentTime = System.currentTimeMillis();
                    timeOut = currentTime + 15 * 1000;
                    // Resetting sleepTime to a positive value keeps the do-while running for
                    // another round.
                    sleepTime = 250;
                }
            }
            else {
                Thread.sleep(sleepTime);
            }
        }
        while(sleepTime > 0);
        display.println(Viewer.NEW_LINE);
        return null;
    }
        
    /**
     * Copies each package file to a single file named starsense at the root of the camera drive,
     * dropping the first 16 bytes of each, then checks the written length. Every file goes to the
     * same destination name, so with several files each copy replaces the previous one. Returns
     * null when all files pass, otherwise a message for failure().
     */
    private String copySsaFiles(List<File> ssaFiles, File ssaRoot) throws InterruptedException {
        
        basicView.taskTextLabel.setText("Sending " + ssaFiles.size()
                + " File(s) to camera. Please wait...");

        String dest, orig;
        
        for(File f : ssaFiles) {
            
            if(f.length() < 32) {
                // skip files too short to hold firmware.
                continue;
            }
            InputStream in = null;
            OutputStream out = null;
            orig = f.getPath();
            dest = "";

            try { 
                basicView.taskTextLabel.setText("copying file: " + f.getName());
                
                dest = ssaRoot.getAbsolutePath()+ File.separator + "starsense";
                display.println("copying file: " + f.getName() + ": to " + dest);

                in = new FileInputStream(orig);
                out = new FileOutputStream(dest);

                byte[] buf = new byte[1024];
                int len;
                try {
                    // skip the first 16 bytes of the file.
                    for(int i = 0; i < 16; ) {
                        int r = in.read();
                        // A read of -1 does not count toward the 16 skipped bytes; the loop sleeps
                        // 10 ms and reads again, so it leaves only once 16 bytes have been
                        // consumed.
                        if(r  >= 0) {
                            i++;
                        }
                        else {
                            Thread.sleep(10);
                        }
                    }
                    // Copies the rest in 1 KB chunks until read returns -1.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
                catch (IOException ex) {
                    Logger.getLogger(MasterTask.class.getName()).log(
                            Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(basicView,
                            "Problem copying files to camera.  No update performed", 
                            "Critical Error", JOptionPane.ERROR_MESSAGE);
                    
                    // USB-off is sent here, and doInBackground sends it again on the returned
                    // error.
                    sendCameraUsbOff();
                    return "Failed to copy files to camera.  Update aborted.";
                }
            }
            catch(FileNotFoundException ex) {            
                // Failing to open either stream lands here, with no dialog shown.
                display.println("Could not open file ()" + Viewer.NEW_LINE + ex);
                Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
                return "Could not open file for reading or writing.";
            }
            finally {
                try {
                    if(in != null) {
                        in.close();
                    }
                    if(out != null) {
                        out.flush();
                        out.close();
                    }
                }
                catch(IOException ex) {
                    Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
                    final String errorString = "problem closing files.  No update preformed!";
                    JOptionPane.showMessageDialog(basicView,
                            errorString, "Critical Error", JOptionPane.ERROR_MESSAGE);
                    return "Could not verify files on Camera's Flash drive.";
                }
            }
            // Having closed the file, look for length of file copied.
            long endTime = System.currentTimeMillis() + 5 * 1000;
            File f_in = new File(orig);
            File f_out;
            do {
                f_out = new File(dest);
                // The length is polled every 300 ms for up to 5 seconds, since the drive may
                // report the final size late. Example: a 1,048,592-byte package must appear as
                // 1,048,576 bytes once the 16 skipped bytes are dropped.
                if(f_out.length() == f_in.length() - 16) {
                    break;
                }
                Thread.sleep(300);
            }
            while(System.currentTimeMillis() < endTime);

            // Checked again after the loop, because the loop also ends on timeout.
            if(f_out.length() != f_in.length() - 16) {
                final String errorString = "File copied to SSA camera failed to verify.  "
                        + "No update performed.";
                JOptionPane.showMessageDialog(basicView, errorString,
                        "Critical Error", JOptionPane.ERROR_MESSAGE);
                display.println(errorString);
                return "Could not verify proper file length.";
            }
            else {
                display.println("copied file: " + dest + " length: " + f_out.length());
            }
            // Let flush complete.
            Thread.sleep(500);
        }
        return null;
    }
        
    // The camera has an identity as a single AuxBusDevice, addressed with
    // destination byte 0xB4.
    private AuxBusMessage sendCameraMessage(byte data[]) throws InterruptedException {

        // Uses the 250 ms default wait and adds a 50 ms pause only after a reply has arrived; a
        // missing reply returns at once.
        AuxBusMessage result = this.sendAuxCommand(data, AuxConstants.ADDRESS_SSA_CAMERA);
        if(result == null) {
            return null;
        }
        Thread.sleep(50);
        return result;
    }
    
    private void ejectUsbDrive(File ssaRoot) {
        // Computer will notice requst to shut down on its own.
    }
    
    /**
     * Used by sendCameraBootSwap as a liveness probe: true only means the camera answered.
     */
    private boolean sendCameraVersion() throws InterruptedException {
        byte data[] = new byte[1];
        data[0] = AuxConstants.COMMAND_VERSION;
        reply = sendCameraMessage(data);
        return reply != null;
    }
    
    /**
     * Returns true when any reply arrives within 500 ms; the reply's content is not examined.
     */
    private boolean sendCameraUsbOn() throws InterruptedException {
        display.println("Attempting to activate SSA flash drive...");
        byte data[] = new byte[2];
        data[0] = AuxConstants.COMMAND_CAMERA_USB;
        data[1] = 0x01;
        // Forcefully use a 500 millisecond timeout.
        reply = sendTimedAuxCommand(data, AuxConstants.ADDRESS_SSA_CAMERA, 500);
        return reply != null;
    }
    
    /**
     * Makes up to two tries at 250 ms each; the reply's content is not checked.
     */
    private boolean sendCameraUsbOff() throws InterruptedException {
        byte data[] = new byte[2];
        data[0] = AuxConstants.COMMAND_CAMERA_USB;
        data[1] = 0x00;
        reply = sendCameraMessage(data);
        if(reply == null) {
            // retry once.
            reply = sendCameraMessage(data);
        }
        return reply != null;
    }
    
    /**
     * Sends the reboot command up to three times. A reply counts as failure because none is
     * expected. No reply is followed by a version probe: a camera that answers is taken to have
     * ignored the command, while silence is taken as the reboot having started. The method then
     * waits 3 seconds and moves progress from 25 toward 95; for example, 1500 ms in gives
     * 1500*70/3000+25 = 60.
     */
    private boolean sendCameraBootSwap() throws InterruptedException {
        
        int rebootTime = 3000;
        int retry = 0;
        byte[] data = new byte[1];
        data[0] = AuxConstants.COMMAND_CAMERA_REBOOT;
        reply = null;
        for(;retry < 3; retry++) {
            reply = sendCameraMessage(data);
            if(reply != null) {
                // The Boot Swap message shouldn't generate any response.
                // This is unexpected.
                display.println("Camera sent a response to BootSwap.  None expected.");
                return false;
            }
            // make sure camera(s) are still alive.
            if(sendCameraVersion()) {
                // camera is alive.  retry BOOT_SWAP
                display.println("Camera did not accept BootSwap command atempt " + (retry + 1)
                        + " of 3.");
                continue;
            }
            else {
                break;  // Boot Swap initiated probably.
            }
        }
        // Reached only when the camera answered the version probe on all three attempts.
        if(retry == 3) {
            // camera did not accept Boot_SWAP.
            return false;
        }

        display.println("Sleeping 4.5 seconds waiting for camera reboot.");
        
        long startTime = System.currentTimeMillis();
        long endTime = startTime + rebootTime;
        long currentTime;
        do {
            Thread.sleep(50);
            currentTime = System.currentTimeMillis();
            long progress = (currentTime - startTime) * 70 / rebootTime + 25;
            setProgress((int)progress);
            System.out.println((int)progress);
        }
        while(currentTime < endTime);
        return true;
    }
    
    /**
     * Sends the USB command with no on/off byte and reads the answer from the first parameter
     * byte: 0 means off, 1 means active, anything else is reported as is.
     */
    private String getDriveStatus() throws InterruptedException {
        byte[] data = new byte[1];
        data[0] = AuxConstants.COMMAND_CAMERA_USB;
        reply = sendTimedAuxCommand(data, AuxConstants.ADDRESS_SSA_CAMERA, 500);
        if(reply == null) {
            return "No Response";
        }
        byte status = reply.getParameters()[0];
        if(status == 0) {
            return "Turned Off";
        }
        if(status == 1) {
            return "Active";
        }
        return "unrecognized response: " + status;
    }
    
    /**
     * Resets the link's message and clears the queue before sending, so a reply left over from an
     * earlier command cannot be taken as this one's answer. The result of queue.poll(delay) is
     * also stored in the shared reply field, and callers treat null as no answer.
     */
    private AuxBusMessage sendTimedAuxCommand(byte command[], byte destination, int delay)
            throws InterruptedException {
        reply = null;
            
        AuxBusMessage message = new AuxBusMessage(command, destination);
        link.setMessage(new AuxBusMessage());
        queue.clear();
        link.sendMessage(message);
        reply = queue.poll(delay);
        return (AuxBusMessage)reply;
    }
    
    // This uses a hard-coded, 250 millisecond timeout
    private AuxBusMessage sendAuxCommand(byte command[], byte destination)
            throws InterruptedException {
        return sendTimedAuxCommand(command, destination, 250);
    }
    
    /**
     * Makes up to five attempts. A reply counts only when its data holds at least 10 bytes, and
     * the version is the 4 bytes at offset 5 read big-endian. After five misses it returns version
     * 0, which callers compare like any other version.
     */
    private PlusVersion getVersion() throws InterruptedException {
        
        int retryCount = 0;
        byte data[];
        
        while(retryCount < 5) {
            retryCount++;
            data = new byte[1];
            data[0] = AuxConstants.COMMAND_VERSION;
            reply = sendCameraMessage(data);
            if(reply == null) {
                display.println("no valid message from version command. retry:" + 
                        retryCount + " of 5.");
                continue;
            }
            data = reply.getData();
            if(data.length >= 10) {
                return new PlusVersion(Unsigned.toIntBE(data, 5, 4));
            }
            display.println("Reply to version command was not version. retry:" + 
                    retryCount + " of 5.");
        }
        return new PlusVersion(0);
    }
}
