package cfm.devicetask;

import cfm.FileProperties;
import cfm.MasterTask;
import cfm.device.Device;
import cfm.link.Link;
import cfm.link.Portal;
import cfm.viewer.MultiViewer;

import java.util.List;

import org.galletia.util.ErrorCode;

/**
 * The SeekPrimaryTask class will open ports on a link, and check for the associated device.
 * If device is found, it will be recorded and the task will end immediately.  This task is
 * designed to ignore errors on failed ports.
 */
public class SeekPrimaryTask extends DeviceTask<ErrorCode,Integer> {
	List<Device> deviceList;
	Boolean deviceFound = false;

	/**
	 * The caller's deviceList is kept by reference and receives every Device found, so the caller
	 * sees results without a separate return value.
	 */
	public SeekPrimaryTask(Link link, List<Device> deviceList) {
		this.link = link;
		this.deviceList = deviceList;
		display = new MultiViewer(MasterTask.getInstance().getDisplay());
	}
		
	@Override
	protected ErrorCode doInBackground() throws Exception {
		// step 1: set up
		display.println("Attempting to seek Device on "+link);
        if (link.isConnected()) {
        	return new ErrorCode("Link is previously connected. Aborting operation.");
        }
        FileProperties config = new FileProperties("linkConfig.ini", "cfm/resources/linkConfig");
        if ("Auto".equalsIgnoreCase(config.getProperty("DiscoveryMode"))) {
        	// In Auto discovery mode the previously active portal is tried first; only if that
        	// fails does the full portal scan below run.
        	if (checkLastPortal()) {
        		return null;  // found a device!
        	}
        }
        link.buildPortalList();
        List<Portal<?>> portalList = link.getPortals();
        if (portalList.isEmpty()) {
        	String retValue = "No Portals found on:" + link;
        	display.println(retValue);
        	return new ErrorCode(retValue);
        }
        display.println("Found "+portalList.size() + " Portals.");

        // step 2: try opening all portals until we find a Device (or none)
        for (Portal<?> p : portalList) {
        	// Cancellation is checked only between portals, so a portal test already in progress
        	// runs to completion before the task stops.
        	if (isCancelled()) {
        		String s = "Seek Task canceleed. Some ports untested.";
        		display.println(s);
        		return new ErrorCode(s);
        	}
        	ErrorCode error = testPortal(p);
        	if (error == null) {
        		// Subclasses that return false from isPrimaryDevice keep scanning and may add
        		// several devices to deviceList.
        		if (isPrimaryDevice()) {  // Primary device terminates seek
        			return null;		// Done! Found a hand control
        		}
        		continue;  // continue seeking additional devices
        	}
    		display.println("No Device found on portal:  "+p+" : "+error.toString());
        }

        // This is reached when every portal failed or no primary device stopped the loop;
        // deviceFound distinguishes the two.
        if (!deviceFound) {
    		String retValue = "Found "+portalList.size() + " "+link.getType() + "port(s) but no hand control!";
    		display.println(retValue);
    		return (new ErrorCode(retValue));
        }
        return null;
	}
	
	/**
	 * Subclasses may optimize for the single device test for faster
	 * complete.  If faster connection fails, the doInBackround() will
	 * provide full seek.
	 * @return true if seek found a candidate hand control and stopped search
	 */
	boolean checkLastPortal() {
		Portal<?> lastPortal = link.getActivePortal();
		if (lastPortal == null) {
			return false;
		}
		ErrorCode error = testPortal(lastPortal);
		if (error == null) {
			return true;
		}
		display.println("No Device found on last portal." + error.toString());
		return false;
	}
	/**
	 * Overridable hook; returning true makes the first found device end the seek.
	 */
	boolean isPrimaryDevice() {
		return true; // stop seeking Devices when found the first one
	}
	
	/**
	 * @param p - candidate Portal to seek Device
	 * @return null if deviceList updated with found Device
	 */
	private ErrorCode testPortal (Portal<?> p) {
		ErrorCode result = null;
		display.println("testing "+p +": ");
		try {
			// If the link is already held, acquisition is skipped and the current connection is
			// reused for this portal.
			if (!link.isConnected()) {
				result = link.acquireLink(p);
			}
			if (result != null) {
				result.add("unable to acquire Link for portal: "+p);
				return result;
			}
			result = seekDeviceOnLink(p);
		} catch (RuntimeException e) {
			link.releaseLink();
			throw e;
		}
		// Runs after both success and failure, so by default the link is released after every
		// portal test.
		optionalRelease();
    	return result;
	}
    
    ErrorCode seekDeviceOnLink(Portal<?> p) {
		try { 
			// The finally block closes the link on every path, including when seekDevice throws.
			link.open(p);
			Device newDevice =  link.seekDevice(p);
			if (newDevice != null) {
				deviceList.add(newDevice);
				deviceFound = true;
			    return null;              // Found first device!
			} else {
				return link.getSeekError();
			}    		
		} finally {
			link.close();
		}
    }

    /**
     * Overridable so a subclass can keep the link acquired after a test.
     */
    void optionalRelease() {
    	link.releaseLink();
    }
}
