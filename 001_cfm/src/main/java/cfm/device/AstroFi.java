/*
 * An AUX bus device whose programmer loads packages from the AstroFi folder and whose core map is
 * built from 0x00000 and 0x10000.
 */
package cfm.device;

import cfm.link.AuxBusCommander;
import cfm.link.Link;
import cfm.link.Portal;

public class AstroFi extends AuxBusDevice {

    public AstroFi(Link lnk, Portal<?> portal, AuxBusCommander auxCommander) {
        super(lnk, portal, auxCommander);
        programmer = new AuxBusProgrammer(this, "Packages/AstroFi", "AstroFi");
    }

    @Override
    CoreMap getCoreMap() {
        return new CoreMap(0x00000, 0x10000);
    }

}
