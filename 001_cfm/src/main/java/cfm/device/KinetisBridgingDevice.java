/*
 * Shared base for the Kinetis-style bridging devices. It creates a new message queue, installs
 * NullProgrammer and maps a fixed core region. It allows a seek for Aux-bus devices only when its
 * boot version reads 0; otherwise it shows a warning dialog and returns null. Boot start, package
 * loading, memory reads, core export, collection tasks and boot options all throw
 * UnsupportedOperationException.
 */
package cfm.device;

import cfm.MasterTask;
import cfm.devicetask.CollectionTask;
import cfm.devicetask.DeviceTask;
import cfm.devicetask.MessageQueue;
import cfm.link.Link;
import cfm.link.Portal;

import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;

/*
 * Common base for the Kinetis style bridging devices.
 */
public abstract class KinetisBridgingDevice extends LinkingDevice {

  public KinetisBridgingDevice(Link link, Portal<?> portal) {
    super(link, portal);
    // This runs after LinkingDevice's field initializers. The bridge and bridgeLink built there
    // keep the earlier queue unless a subclass rebuilds them, as CgxUsbBridgingDevice does.
    queue = new MessageQueue(5);
    programmer = new NullProgrammer(this);
  }

  @Override
  public String getName() {
    return "Kinetis style bridging device";
  }

  @Override
  CoreMap getCoreMap() {
    return new CoreMap(0x0, 0x10000);
  }

  /**
   * Scans the Aux bus only when the boot version is 0; otherwise warns the
   * user and cancels the seek.
   *
   * @param list
   * @return the seek task, or null if the seek was cancelled.
   */
  @Override
  public DeviceTask getSeekAuxDeviceTask(List<Device> list) {
    // Zero is the only boot version that lets the seek go ahead; callers must treat the null
    // result as a cancelled seek.
    if (getBootVersion().asInt() == 0) {
      return super.getSeekAuxDeviceTask(list);
    }

    final String s
      = "CFM can not scan the Aux bus for devices"
      + " until it first updates the motor controller."
      + "  After this update is complete press the 'Seek Devices' button"
      + " to search for more devices.";
    JOptionPane.showMessageDialog(
      MasterTask.getBasicView(), s, "Warning",
      JOptionPane.WARNING_MESSAGE);
    display.println("Kinetis Bridge found in boot mode. Second seek cancelled.");
    return null;
  }

  @Override
  public boolean startBoot() {
    // Each operation from here down throws, so no boot or flashing work can go through this device
    // itself.
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public DeviceTask loadPackage(File pkg) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public byte[] read(int start, int length) {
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
  public void setBootLoaderOptions() {
    throw new UnsupportedOperationException("CGX USB brdige has no boot options");
  }
}
