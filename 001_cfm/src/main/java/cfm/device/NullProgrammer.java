/*
 * Programmer that installs nothing: program() only marks its device UPDATE_COMPLETED and returns
 * null.
 */
package cfm.device;

import org.galletia.util.ErrorCode;

public class NullProgrammer implements Programmer {

    Device device;

    public NullProgrammer(Device device) {
        this.device = device;
    }

    @Override
    public ErrorCode program() {
        device.setStatus(Device.Status.UPDATE_COMPLETED);
        return null;
    }

    @Override
    public String getName() {
        return "<programmable device>";
    }
}
