/*
 * Aux-bus StarSense hand control that programs through StarSenseHcProgrammer, asks for no small
 * packets, and lets the user choose between two core maps.
 */
package cfm.device;

import cfm.link.AuxBusCommander;
import cfm.link.Link;
import cfm.link.Portal;

public class AuxStarSenseHC extends AuxBusDevice {

  public AuxStarSenseHC(Link lnk, Portal<?> portal, AuxBusCommander auxCommander) {
    super(lnk, portal, auxCommander);
    programmer = new StarSenseHcProgrammer(this);
  }

  @Override
  public int requiresSmallPackets() {
    return 0;
  }

  @Override
  CoreMap getCoreMap() {
    // the user picks which memory region to use
    final int n = requestMapFromUser();
    // An answer other than 0 or 1 yields null instead of a map.
    if (n == 0) {
      return new CoreMap(0x8000000, 0x80000);
    } else if (n == 1) {
      return new CoreMap(0x64000000, 0x400000);
    } else {
      return null;
    }
  }

}
