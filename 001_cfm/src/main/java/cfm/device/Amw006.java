/*
 * A Wi-Fi accessory that relays traffic through a TcelBridge over its link and has a
 * NullProgrammer. Its message queue lengthens every poll by an amount that depends on the device's
 * app version. The boot, package load, read, core export, collection and core map operations all
 * throw UnsupportedOperationException.
 */
package cfm.device;

import cfm.devicetask.CollectionTask;
import cfm.devicetask.DeviceTask;
import cfm.devicetask.MessageQueue;
import cfm.link.BridgeLink;
import cfm.link.Link;
import cfm.link.Portal;
import cfm.link.TcelBridge;
import cfm.message.Message;

import java.io.File;

import version.PlusVersion;
import version.Version;

/**
 * Amw006 Wifi Device
 */
public class Amw006 extends LinkingDevice {

  public Amw006(Link link, Portal<?> portal) {
    super(link, portal);
    // The queue is built first because both the bridge and the bridge link take it.
    queue = new WifiQueue(5, this);
    bridge = new TcelBridge(link, queue, display);
    bridgeLink = new BridgeLink(bridge, this, queue);
    programmer = new NullProgrammer(this);
  }

  @Override
  public String getName() {
    return "WiFi Accessory  (AMW006)";
  }

  @Override
  public void setBootLoaderOptions() {
    display.println("Wifi Accessory has no boot options");
  }

  @Override
  public int getMaximumPacketSize() {
    return 128;
  }

  @Override
  public void restart(byte value) {
  }

  private static class WifiQueue extends MessageQueue {

    /**
     * The owning device is kept so that each poll reads the device's current app version rather
     * than the one it had at construction.
     */
    private final Amw006 device;

    private WifiQueue(int size, Amw006 device) {
      super(size);
      this.device = device;
    }

    @Override
    public Message poll(int timeout) throws InterruptedException {
      // For example, poll(1000) waits up to 2500 ms on app version 2.0.0 or later, and up to 4000
      // ms otherwise, including when no version is set.
      Version v = device.getAppVersion();
      // app versions from 0x02000000 up get a shorter extra wait
      if (v != null && v.greaterThanOrEqualTo(new PlusVersion(2, 0, 0))) {
        return super.poll(timeout + 1500);
      }
      return super.poll(timeout + 3000);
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
