/*
 * Aux-bus camera device with its own no-update programmer. It returns 0 from requiresSmallPackets
 * and dumps 0x4_0000 bytes (256 KiB) starting at 0x0800_0000 as its core.
 */
package cfm.device;

import cfm.link.AuxBusCommander;
import cfm.link.Link;
import cfm.link.Portal;

public class SkyProdigyCamera extends AuxBusDevice {

    public SkyProdigyCamera(Link lnk, Portal<?> portal, AuxBusCommander auxCommander) {
        super(lnk, portal, auxCommander);
        programmer = new SkyProdigyCameraProgrammer(this);
    }

    @Override
    public int requiresSmallPackets() {
        return 0;
    }

    @Override
    CoreMap getCoreMap() {
        return new CoreMap(0x0800_0000, 0x4_0000);
    }
}
