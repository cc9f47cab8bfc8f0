/*
 * A Kinetis bridging device that swaps in a WifiKinetisBridge built on the inherited queue,
 * reports its link type as NETWORK, and names itself Astro-Fi.
 */
package cfm.device;

import cfm.link.BridgeLink;
import cfm.link.Link;
import cfm.link.Portal;
import cfm.link.WifiKinetisBridge;

public class AstroFiBridgingDevice extends KinetisBridgingDevice {

  public AstroFiBridgingDevice(Link link, Portal<?> portal) {
    super(link, portal);
    bridge = new WifiKinetisBridge(link, queue, display);
    bridgeLink = new BridgeLink(bridge, this, queue);
  }

  @Override
  public String getName() {
    return "Astro-Fi WiFi Bridge";
  }

  @Override
  public Link.Type getType() {
    return Link.Type.NETWORK;
  }

}
