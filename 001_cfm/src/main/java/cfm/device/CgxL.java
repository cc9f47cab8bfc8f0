/*
 * CGXL form of Cgx with the package choice swapped: Packages/CGXL normally, and Packages/CGX when
 * InvertCgx is "True".
 */
package cfm.device;

import cfm.MasterTask;
import cfm.link.AuxBusCommander;
import cfm.link.Link;
import cfm.link.Portal;

public class CgxL extends Cgx {

  public CgxL(Link lnk, Portal<?> portal, AuxBusCommander auxCommander) {
    this(lnk, portal, auxCommander, false);
  }

  public CgxL(Link lnk, Portal<?> portal, AuxBusCommander auxCommander, boolean isBootLoaderStarted) {
    // The parent constructor first installs a CGX programmer and sets the flag to false; both are
    // replaced below.
    super(lnk, portal, auxCommander);
    if ("True".equalsIgnoreCase(MasterTask.getInstance().getConfigProperty("InvertCgx"))) {
      programmer = new AuxBusProgrammer(this, "Packages/CGX", "CGXL ---> CGX", "CGX");
    } else {
      programmer = new AuxBusProgrammer(this, "Packages/CGXL", "CGXL");
    }
    this.isBootLoaderStarted = isBootLoaderStarted;
  }

}
