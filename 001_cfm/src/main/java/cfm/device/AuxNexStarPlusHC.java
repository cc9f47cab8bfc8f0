/*
 * Aux-bus form of the Plus hand control that programs through NexStarPlusProgrammer, asks for no
 * small packets, and lets the user choose its core map.
 */
package cfm.device;

import cfm.link.AuxBusCommander;
import cfm.link.Link;
import cfm.link.Portal;

public class AuxNexStarPlusHC extends AuxBusDevice {

  public AuxNexStarPlusHC(Link lnk, Portal<?> portal, AuxBusCommander auxCommander) {
    super(lnk, portal, auxCommander);
    programmer = new NexStarPlusProgrammer(this);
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
      return new CoreMap(0x0, 0x8000);
    } else if (n == 1) {
      return new CoreMap(0x0, 0x200000);
    } else {
      return null;
    }
  }

}
