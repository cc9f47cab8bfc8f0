/*
 * program() starts a ProgramSsaTask for the device through DeviceController.execute and returns
 * null at once, without waiting for or reporting the task's outcome.
 */
package cfm.device;

import cfm.DeviceController;
import cfm.devicetask.DeviceTask;
import cfm.devicetask.ProgramSsaTask;

import org.galletia.util.ErrorCode;

public class SsaCameraProgrammer extends AbstractProgrammer {

    public SsaCameraProgrammer(Device device) {
        super(device);
    }

    @Override
    public String getName() {
        return "StarSense Accessory Camera";
    }

    @Override
    public ErrorCode program() {
        DeviceTask task = new ProgramSsaTask(device);
        DeviceController.execute(task);
        return null;
    }
}
