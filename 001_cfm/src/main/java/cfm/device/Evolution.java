/*
 * Aux-bus Evolution device that updates from Packages/Evolution/, maps a fixed core region and
 * returns 0x80 as its update assist code.
 */
package cfm.device;

import cfm.link.AuxBusCommander;
import cfm.link.Link;
import cfm.link.Portal;

public class Evolution extends AuxBusDevice {

  public Evolution(Link lnk, Portal<?> portal, AuxBusCommander auxCommander) {
    super(lnk, portal, auxCommander);
    programmer = new AuxBusProgrammer(this, "Packages/Evolution/", "Evolution");
  }

  @Override
  CoreMap getCoreMap() {
    return new CoreMap(0x0, 0x10000);
  }

  @Override
  public byte getUpdateCode() {
    return (byte) 0x80;
  }

}
