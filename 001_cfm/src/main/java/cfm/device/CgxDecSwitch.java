/*
 * CGX Dec switch sensor that updates from Packages/CgxSensors using files with the CgxSensor
 * prefix.
 */
package cfm.device;

import cfm.link.AuxBusCommander;
import cfm.link.Link;
import cfm.link.Portal;

public class CgxDecSwitch extends RemoteSensors {

  public CgxDecSwitch(Link lnk, Portal<?> portal, AuxBusCommander auxCommander) {
    super(lnk, portal, auxCommander);
    programmer = new AuxBusProgrammer(this, "Packages/CgxSensors", "CGX Dec Switch", "CgxSensor");
  }

}
