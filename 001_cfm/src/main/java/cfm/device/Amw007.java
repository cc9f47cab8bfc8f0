/*
 * The AMW007 Wi-Fi accessory, built on Amw106 and programmed through a network portal.
 */
package cfm.device;

import cfm.devicetask.MessageQueue;
import cfm.link.Amw007Bridge;
import cfm.link.BridgeLink;
import cfm.link.Link;
import cfm.link.NetworkPortal;
import cfm.link.Portal;
import cfm.message.Message;

public class Amw007 extends Amw106 {

  public Amw007(Link link, Portal<?> portal, NetworkPortal portal3000) {
    // The parent constructor first builds the AMW106 queue, bridge, bridge link and programmer.
    // The lines below replace all four with AMW007 versions, starting with the queue because the
    // bridge and bridge link both take it.
    super(link, portal, portal3000);
    queue = new Amw007Queue(5);
    bridge = new Amw007Bridge(link, queue, display, portal3000);
    bridgeLink = new BridgeLink(bridge, this, queue);
    programmer = new Amw007Programmer(this, portal3000, "AMW007");
  }

  @Override
  public String getName() {
    return "WiFi Accessory  (AMW007)";
  }

  private static class Amw007Queue extends MessageQueue {

    private Amw007Queue(int size) {
      super(size);
    }

    @Override
    public Message poll(int timeout) throws InterruptedException {
      // Adds 40 ms to every poll, far less than the Amw006 queue adds.
      return super.poll(timeout + 40);
    }
  }

}
