package cfm.devicetask;

import cfm.device.Device;
import cfm.link.Link;

import java.util.List;

import org.galletia.util.ErrorCode;

/**
 * This class completes the verification the presence of devices on the aux
 * bus.
 */
public class SeekAuxBusTask extends SeekPrimaryTask {

    public SeekAuxBusTask(Link link, List<Device> deviceList) {
        super(link, deviceList);
    }

    @Override
    protected ErrorCode doInBackground() throws Exception {
        
        ErrorCode result;
        
        result = super.doInBackground();
        // The super call leaves the link locked because optionalRelease does nothing here, so the
        // lock is released once, after the whole seek.
        link.releaseLink();  // release lock acquired by my super
        return result;
    }
    
    @Override
    boolean isPrimaryDevice() {
        return false;
    }
    
    @Override
    protected void finish() {
    }
    
    // AuxBus search should result in a single device being reported no matter
    // how many communication ports are open.  As a result, we should ALWAYS 
    // break out of the port loop after a single device, regardless of how 
    // many ports are open.
    @Override
    boolean checkLastPortal() {
        // Returning false stops the port loop after the first device found.
        return false;
    }
    
    // also, do not release the link during a seek of the AUX bus.  This remains
    // under lock so that we don't have to reopen all the communication ports
    // several times over.
    @Override
    void optionalRelease() {
    }
}
