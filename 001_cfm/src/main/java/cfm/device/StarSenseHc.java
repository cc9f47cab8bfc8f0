/*
 * Hand control on the Plus link layer, programmed by StarSenseHcProgrammer, that asks the user
 * which memory to dump.
 */
package cfm.device;

import cfm.link.Link;
import cfm.link.Portal;

/**
 * StarSenseHC runs on underlying Plus platform.
 */
public class StarSenseHc extends LinkingDevice {

    public StarSenseHc(Link lnk, Portal<?> portal) {
        super(lnk, portal);
        programmer = new StarSenseHcProgrammer(this);
    }

    @Override
    public String toString() {
        return "StarSense HC on " + link.toString();
    }

    @Override
    CoreMap getCoreMap() {
        // 0 selects internal memory (512 KiB at 0x0800_0000) and 1 selects external memory (4 MiB
        // at 0x6400_0000). Any other result, such as -1 from a closed dialog, gives null, so
        // exportCore starts nothing.
        int n = requestMapFromUser();
        if (n == 0) {
            return new CoreMap(0x0800_0000, 0x8_0000); //internal
        } else if (n == 1) {
            return new CoreMap(0x6400_0000, 0x40_0000); //external
        }
        return null;   //no action taken
    }
}
