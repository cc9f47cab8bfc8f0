package cfm.device;

import cfm.link.Link;
import cfm.link.Portal;

/**
 * Sky Prodigy hand control.  It has no updates of its own; its core can be
 * exported from internal or external memory.
 */
public class SkyProdigyHC extends LinkingDevice {

    public SkyProdigyHC(Link lnk, Portal<?> portal) {
        super(lnk, portal);
        programmer = new SkyProdigyProgrammer(this);
    }

    @Override
    CoreMap getCoreMap() {
        // 0 and 1 pick internal or external memory; anything else, such as a closed dialog,
        // cancels the export.
        int n = requestMapFromUser();
        if (n == 0) {
            return new CoreMap(0x0800_0000, 0x8_0000); //internal
        } else if (n == 1) {
            return new CoreMap(0x6400_0000, 0x40_0000); //external
        }
        return null;
    }
}
