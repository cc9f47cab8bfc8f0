/*
 * A ZentriOS programmer whose only change is to create a ProgramAmw106Task from the device,
 * network portal and version.
 */
package cfm.device;

import cfm.devicetask.DeviceTask;
import cfm.devicetask.ProgramAmw106Task;
import cfm.link.NetworkPortal;

import version.Version;

public class Amw106Programmer extends ZentriOsProgrammer {

  public Amw106Programmer(Device device, NetworkPortal portal3000, String name) {
    super(device, portal3000, name);
  }

  @Override
  DeviceTask createProgramingTask(Device device, NetworkPortal port3000, Version version) {
    return new ProgramAmw106Task(device, port3000, version);
  }

}
