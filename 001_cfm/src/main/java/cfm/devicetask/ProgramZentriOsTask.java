/*
 * Shared base for updating the WiFi module over the network. A subclass starts the update through
 * a WifiCommander and supplies the minimum expected duration and a packet validator.
 * doInBackground holds port 3000 on the device link for the whole run and calls doProgramming.
 * doProgramming starts the update, waits for the module to broadcast again, and rejects an update
 * that finished faster than the minimum. A null ErrorCode means success; failWith logs the
 * message, marks the device as in error and sets the failure status.
 */
package cfm.devicetask;

import cfm.MasterTask;
import cfm.device.Device;
import cfm.link.NetworkBroadcastListener;
import cfm.link.NetworkPortal;
import cfm.link.WifiCommander;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.galletia.util.ErrorCode;
import org.galletia.util.ExceptionStrings;

import version.Version;

abstract class ProgramZentriOsTask extends DeviceTask<ErrorCode, Integer> {
        
    final Device device;
    NetworkPortal port3000;
    final Version targetVersion;
    
    /**
     * This filter is needed to help distinguish Braodcast packets from near
     * identical packets coming from other ports.  This filter is used when
     * awaiting return of the module from networking.
     */
    NetworkBroadcastListener.DatagramPacketValidator validator = null;
        
    ProgramZentriOsTask(Device device, NetworkPortal port3000, Version version) {
        this.device = device;
        this.link = device.getLink();
        this.port3000 = port3000;
        this.display = MasterTask.getInstance().getDisplay();
        targetVersion = version;
    }

    @Override
    ErrorCode doInBackground() {
        
        ErrorCode result;
        MasterTask.setTaskStatus(MasterTask.StatusValues.WORKING,
                "Updating WiFi module....");
        MasterTask.getInstance().displayProgress(0);
        device.setStatus(Device.Status.ACTIVE);
        display.println("AMW106 Programming commensing in thread: "
                + Thread.currentThread().getName());
        // A non-null result means the port could not be acquired; nothing is open yet, so the
        // method returns before the try and its cleanup.
        result = link.acquireLink(port3000);
        if(result != null) {
            display.println("unable to acquire port 3000.  No attmept to program made");
            return result;
        }
        WifiCommander commander =
                new WifiCommander(display, device.getLink());
        try {
            link.open(port3000);            
            result = doProgramming(commander);
        }
        catch(InterruptedException ex) {
            // An interrupt returns the stack trace as the error without calling failWith, so the
            // device status stays ACTIVE.
            display.println("Interrupted during Module programming. Device may be corrupted");
            return new ErrorCode(ExceptionStrings.traceToString(ex));
        }
        finally {
            commander.release();
            // this port was opened by this task
            link.close();
            link.releaseLink();
        }
        return result;
    }
    
    private ErrorCode doProgramming(WifiCommander commander) throws InterruptedException {
        ErrorCode result;
        StringBuilder sb;

        // Timing starts before startUpdate, so the measured duration includes the wait for the
        // broadcast.
        long startTime = System.currentTimeMillis();
        startUpdate(commander);

        result = awaitCompletion();
        if(result != null) {
            return result;
        }
        final int minimumDuration = minimumDuration();
        final long duration = System.currentTimeMillis() - startTime;
        sb = new StringBuilder(1000);
        sb.append("Update time[ms] was: ").append(duration).
                append("  (should be > ").append(minimumDuration).
                append("[ms] ) ");
        // Finishing faster than the subclass minimum counts as failure; for example, with a 60000
        // ms minimum, a broadcast after 40000 ms fails.
        if(duration < minimumDuration) {
            sb.append("  Update time too short.  returning with error code.");
            return failWith(sb.toString());
        }
        display.println("Update complete.  " + sb.toString());
        device.setStatus(Device.Status.UPDATE_COMPLETED);

        device.setAppVersion(targetVersion);
        MasterTask.setTaskStatus(MasterTask.StatusValues.SUCCESS,
                "WiFi module updated successfully");
        MasterTask.getInstance().displayProgress(100);
        Thread.sleep(1000);
        return null;
    }

    private ErrorCode awaitCompletion() {
        
        validator = getDatagramValidator();
        display.println("Waiting for braodcast to return");

        // The wait is capped at five times the minimum and split into 90 listening intervals, each
        // timeout advancing progress by one. Example: a 60000 ms minimum gives a 300000 ms cap and
        // 3333 ms intervals.
        final long MAX_DURATION = 5 * minimumDuration();
        final long CHECK_INTERVAL = MAX_DURATION / 90L;
        final long startTime = System.currentTimeMillis();
        final long endTime = startTime + MAX_DURATION;
        int progress = 0;
            
        for(;;) {
            DatagramPacket packet;
            try {
                packet = NetworkBroadcastListener.acquireValidatedPacket(CHECK_INTERVAL, validator);
            }
            catch(SocketTimeoutException e) {
                progress++;
                MasterTask.getInstance().displayProgress(progress);
                // The deadline is checked only after a timeout, so the last wait can overrun it by
                // up to one interval.
                if(System.currentTimeMillis() >= endTime) {
                    return failWith("Timed out waiting for the module to begin broadcasting.");
                }
                continue;
            }
            catch(IOException ex) {
                return failWith("After started programming, CFM couldn't listten to UDP socket" +
                        ExceptionStrings.traceToString(ex));
            }
            display.println("Valid UDP packet received.  " + packet);
            return null;
        }
    }

    /**
     * Returns false on timeout; any other IOException propagates to the caller.
     */
    boolean awaitBroadcast(long timeout) throws IOException {
        try {
            InetSocketAddress socketAddress =
                    NetworkBroadcastListener.getSocketAddress(timeout);
            display.println("BraodcastPacket found on socket: " + socketAddress);
            return true;
        }
        catch(SocketTimeoutException ex) {
            return false;
        }
    }
    
    abstract void startUpdate(WifiCommander commander) throws InterruptedException;

    abstract int minimumDuration();
    
    abstract NetworkBroadcastListener.DatagramPacketValidator getDatagramValidator();

    ErrorCode failWith(String s) {
        display.println(s);
        device.setStatus(Device.Status.ERROR);
        MasterTask.setTaskStatus(MasterTask.StatusValues.FAILURE, s);
        return new ErrorCode(s);
    }
}
