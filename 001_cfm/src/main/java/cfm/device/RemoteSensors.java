/*
 * Aux-bus sensor device with a static helper that switches off the CGX sensor array. It reports
 * 32-byte small packets and dumps the first 0x8000 bytes as its core.
 */
package cfm.device;

import cfm.MasterTask;
import cfm.link.AuxBusCommander;
import cfm.link.Link;
import cfm.link.Portal;

public class RemoteSensors extends AuxBusDevice {

    public RemoteSensors(Link lnk, Portal<?> portal, AuxBusCommander auxCommander) {
        super(lnk, portal, auxCommander);
    }

    /**
     * Needs no instance. It sends the same two-byte payload with robustSend to 0x10 and then 0x11,
     * and each send may throw InterruptedException.
     */
    public static final void disableSwitches(AuxBusCommander auxCommander) throws InterruptedException {
        MasterTask.getInstance().getDisplay().println("disabling CGX sensor array...");
        byte[] data = new byte[]{(byte) 0xef, (byte) 0};
        auxCommander.robustSend(data, 0x10, 2);//SUN_SAMPLE_SWITCH_MASK
        auxCommander.robustSend(data, 0x11, 2);//TEMP_SWITCH_MASK
    }

    /**
     * speed line transfer rate is 32 bytes on Plus, but other length for Core
     */
    @Override
    public int requiresSmallPackets() {
        return 0x20;
    }

    @Override
    CoreMap getCoreMap() {
        // Dumps addresses 0x0000 through 0x7FFF, which is 32 KiB.
        return new CoreMap(0x0000, 0x8000);
    }
}
