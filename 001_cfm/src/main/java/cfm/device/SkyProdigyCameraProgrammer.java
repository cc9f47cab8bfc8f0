/*
 * Programmer for the SkyProdigy camera that installs nothing. program() prints that no update
 * exists, marks the device UPDATE_COMPLETED and returns null without starting a background task.
 */
package cfm.device;

import cfm.MasterTask;

import org.galletia.util.ErrorCode;

public class SkyProdigyCameraProgrammer implements Programmer {

    Device device;

    SkyProdigyCameraProgrammer(Device device) {
        this.device = device;
    }

    @Override
    public ErrorCode program() {
        MasterTask.getInstance().getDisplay().println("SkyProdigy Camera has no available updates.  Programmer ends without background task");
        // Setting the status directly is what completes the update, since no task ever reports
        // success.
        device.setStatus(Device.Status.UPDATE_COMPLETED);
        return null;
    }

    @Override
    public String getName() {
        return "SkyProdigy Camera";
    }
}
