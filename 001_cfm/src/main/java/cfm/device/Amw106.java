/*
 * A Wi-Fi accessory that relays traffic through an Amw106Bridge over its link and is programmed by
 * an Amw106Programmer through a second, network portal. The boot, package loading, read, core
 * export, collection and core map operations throw UnsupportedOperationException, and restart does
 * nothing.
 */
package cfm.device;

import cfm.devicetask.CollectionTask;
import cfm.devicetask.DeviceTask;
import cfm.devicetask.MessageQueue;
import cfm.link.Amw106Bridge;
import cfm.link.BridgeLink;
import cfm.link.Link;
import cfm.link.NetworkPortal;
import cfm.link.Portal;

import java.io.File;

/**
 * WiFi accessory (AMW106), programmed through a NetworkPortal.
 */
public class Amw106 extends LinkingDevice {

  public Amw106(Link link, Portal<?> portal, NetworkPortal portal3000) {
    super(link, portal);
    // Built before the bridge and bridge link, which both take the queue; Amw007 replaces all
    // three after this constructor returns.
    queue = new WifiQueue(5, this);
    bridge = new Amw106Bridge(link, queue, display, portal3000);
    bridgeLink = new BridgeLink(bridge, this, queue);
    programmer = new Amw106Programmer(this, portal3000, "AMW106");
  }

  @Override
  public String getName() {
    return "WiFi Accessory  (AMW106)";
  }

  @Override
  public void setBootLoaderOptions() {
    display.println("Wifi Accessory has no boot options");
  }

  @Override
  public void restart(byte value) {
  }

  /**
   * Unlike the Amw006 queue, this one does not override poll, so waits use the caller's timeout
   * unchanged.
   */
  private static class WifiQueue extends MessageQueue {

    private final Amw106 device;

    private WifiQueue(int size, Amw106 device) {
      super(size);
      this.device = device;
    }
  }

  @Override
  public boolean startBoot() {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public DeviceTask loadPackage(File packageFile) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public byte[] read(int startAddress, int length) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public void exportCore() {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public Boolean startCollectionTask(CollectionTask collectionTask) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  PlusDevice.CoreMap getCoreMap() {
    throw new UnsupportedOperationException("Not supported");
  }

}
