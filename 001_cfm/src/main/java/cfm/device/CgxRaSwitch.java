/*
 * CGX RA switch sensor that updates from Packages/CgxSensors using files with the CgxSensor
 * prefix.
 */
package cfm.device;

import cfm.link.AuxBusCommander;
import cfm.link.Link;
import cfm.link.Portal;

public class CgxRaSwitch extends RemoteSensors {

  public CgxRaSwitch(Link lnk, Portal<?> portal, AuxBusCommander auxCommander) {
    super(lnk, portal, auxCommander);
    programmer = new AuxBusProgrammer(this, "Packages/CgxSensors", "CGX RA Swtich", "CgxSensor");
  }
}
