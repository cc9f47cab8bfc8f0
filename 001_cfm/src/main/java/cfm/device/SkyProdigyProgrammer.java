/*
 * Programmer for the SkyProdigy hand control that installs nothing. program() prints a notice,
 * sets the device's status to UPDATE_COMPLETED and returns null without starting any background
 * task.
 */
package cfm.device;

import cfm.MasterTask;

import org.galletia.util.ErrorCode;

public class SkyProdigyProgrammer implements Programmer {
    
    /**
     * Final and set once in the constructor; program() uses it only to set the completed status.
     */
    private final Device device;
    
    public SkyProdigyProgrammer(Device device) {
        this.device = device;
    }
    
    @Override
    public String getName() {
        return "SkyProdigy";
    }
    
    @Override
    public ErrorCode program() {
        MasterTask.getInstance().getDisplay().println("SkyProdigy hand control has no available updates.  Programmer ends without background task");
        device.setStatus(Device.Status.UPDATE_COMPLETED);
        return null;
    }
}
