/*
 * USB form of the Kinetis bridging device, reported by name as the CGX USB Bridge and by type as a
 * USB link.
 */
package cfm.device;

import cfm.link.BridgeLink;
import cfm.link.Link;
import cfm.link.Portal;
import cfm.link.UsbKinetisBridge;

public class CgxUsbBridgingDevice extends KinetisBridgingDevice {

  public CgxUsbBridgingDevice(Link link, Portal<?> portal) {
    super(link, portal);
    // Rebuilds the bridge and bridge link so that both use the queue made in
    // KinetisBridgingDevice's constructor, not the one from LinkingDevice's field initializer.
    bridge = new UsbKinetisBridge(link, queue, display);
    bridgeLink = new BridgeLink(bridge, this, queue);
  }

  @Override
  public String getName() {
    return "CGX USB Bridge";
  }

  @Override
  public Link.Type getType() {
    return Link.Type.USB;
  }

}
