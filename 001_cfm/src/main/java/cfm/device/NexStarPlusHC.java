package cfm.device;

import cfm.MasterTask;
import cfm.devicetask.DeviceTask;
import cfm.link.Link;
import cfm.link.Portal;

import java.util.List;

import version.PlusVersion;

/**
 * NexStarPlusHC
 *
 * <p/>Plus Hand Control.
 *
 * <p/>The Hand control is a bridging device that gives access to the Aux bus.
 *
 */
public class NexStarPlusHC extends LinkingDevice {

  public NexStarPlusHC(Link link, Portal<?> portal) {
    super(link, portal);
    programmer = new NexStarPlusProgrammer(this);
  }

  @Override
  CoreMap getCoreMap() {
    // the user picks which memory region to use
    int n = requestMapFromUser();
    if (n == 0) {
      return new CoreMap(0x0, 0x8000);
    } else if (n == 1) {
      return new CoreMap(0x0, 0x200000);
    } else {
      return null;
    }
  }

  @Override
  public DeviceTask getSeekAuxDeviceTask(List<Device> list) {
    // Aux bus scans need boot loader 1.3.0 or later; older ones get a dialog and return null.
    if (getBootVersion().greaterThanOrEqualTo(new PlusVersion(1, 3, 0))) {
      return super.getSeekAuxDeviceTask(list);
    } else {
      MasterTask.getInstance().showCanNotReachAuxBusDialog(this);
      display.println("Hand control found with old boot loader. Second seek cancelled.");
      return null;
    }
  }
}
