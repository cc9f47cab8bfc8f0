/*
 * Aux-bus CGX device whose programmer reads Packages/CGX, or Packages/CGXL when the InvertCgx
 * config property equals "True" in any case. It returns 128 from requiresSmallPackets. It skips
 * starting the boot loader when that loader is flagged as running. After a restart it clears that
 * flag, sets the Aux baud rate to 19200 and disables the remote sensor switches.
 */
package cfm.device;

import cfm.MasterTask;
import cfm.link.AuxBusCommander;
import cfm.link.Link;
import cfm.link.Portal;

public class Cgx extends AuxBusDevice {

  /**
   * True when the boot loader is known to be running; restart resets it, so the next startBoot
   * starts the loader again.
   */
  boolean isBootLoaderStarted;

  public Cgx(Link lnk, Portal<?> portal, AuxBusCommander auxCommander) {
    this(lnk, portal, auxCommander, false);
  }

  public Cgx(Link lnk, Portal<?> portal, AuxBusCommander auxCommander, boolean isBootLoaderStarted) {
    super(lnk, portal, auxCommander);
    if ("True".equalsIgnoreCase(MasterTask.getInstance().getConfigProperty("InvertCgx"))) {
      programmer = new AuxBusProgrammer(this, "Packages/CGXL", "CGX ---> CGXL", "CGXL");
    } else {
      programmer = new AuxBusProgrammer(this, "Packages/CGX", "CGX");
    }
    this.isBootLoaderStarted = isBootLoaderStarted;
  }

  @Override
  CoreMap getCoreMap() {
    return new CoreMap(0x0, 0x10000);
  }

  @Override
  public int requiresSmallPackets() {
    return 128;
  }

  @Override
  public boolean startBoot() {
    // The link must open on this portal first; if it fails, startBoot fails even when the loader
    // is flagged as running.
    if (!link.open(portal)) {
      return false;
    }

    if (isBootLoaderStarted) {
      // no need to start it again.
      return true;
    }

    return auxCommander.safeStartBootLoader(portal);
  }

  @Override
  public void restart(byte value) throws InterruptedException {
    super.restart(value);
    isBootLoaderStarted = false;

    auxCommander.setBaudRate(19200);
    RemoteSensors.disableSwitches(auxCommander);
  }
}
