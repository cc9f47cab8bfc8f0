/*
 * Base class for devices reached through a Link and a Portal. It holds the link and portal, the
 * boot and app versions, and a status, and it routes acquire, boot start and release through the
 * link. Naming and programming go to a Programmer that subclasses assign, and several hooks return
 * neutral defaults for subclasses to override.
 */
package cfm.device;

import cfm.MasterTask;
import cfm.devicetask.DeviceTask;
import cfm.link.Link;
import cfm.link.Portal;
import cfm.viewer.AbstractTextViewer;

import java.io.IOException;
import java.util.List;

import org.galletia.util.ErrorCode;

import version.PlusVersion;
import version.Version;

public abstract class AbstractDevice implements Device {

  private Version bootVersion = null;
  private Version appVersion = null;
  final Link link;
  private Status status = Status.READY;
  final Portal<?> portal;
  final AbstractTextViewer display;
  Programmer programmer;


  public AbstractDevice(Link link, Portal<?> portal) {
    if (link == null) {
      throw new NullPointerException("link can not be null.");
    }
    if (portal == null) {
      throw new NullPointerException("portal can not be null.");
    }
    this.link = link;
    this.portal = portal;
    display = MasterTask.getInstance().getDisplay();
    // Both versions start out as the same version-0 object until a setter replaces one of them.
    bootVersion = appVersion = new PlusVersion(0);
  }

  @Override
  public Version getBootVersion() {
    return bootVersion;
  }

  @Override
  public Version getAppVersion() {
    return appVersion;
  }

  @Override
  public final void setBootVersion(Version bootVersion) {
    this.bootVersion = bootVersion;
  }

  @Override
  public final void setAppVersion(Version appVersion) {
    this.appVersion = appVersion;
  }

  @Override
  public Link getLink() {
    return link;
  }

  @Override
  public Status getStatus() {
    return status;
  }

  @Override
  public void setStatus(Status newStatus) {
    status = newStatus;
  }

  /**
   * @throws IOException, only if the connection couldn't be opened.
   */
  @Override
  public void acquire() throws IOException {
    // A null ErrorCode means the link was acquired; any other value is printed and then thrown as
    // an IOException.
    ErrorCode errorCode = link.acquireLink(portal);
    if (errorCode != null) {
      display.println("Couldn't open portal " + portal + " on " + link);
      display.println("Error was: " + errorCode);
      throw new IOException("Could not open Device's Portal.  " + errorCode);
    }
  }

  @Override
  public void release() {
    link.releaseLink();
  }

  @Override
  public boolean startBoot() {
    return link.open(portal);
  }

  @Override
  public String getName() {
    // With no programmer set the name is null, and toString then prints it as "null".
    return programmer != null ? programmer.getName() : null;
  }

  @Override
  public String getPortName() {
    StringBuilder sb = new StringBuilder(" on Link: ");
    sb.append(link.getType());
    sb.append(" using portal: ");
    sb.append(portal.toString());
    return sb.toString();
  }

  @Override
  public String toString() {
    return "Device: " + getName() + getPortName();
  }



  @Override
  public DeviceTask getSeekAuxDeviceTask(List<Device> deviceList) {
    // Returning null means this device offers no task for finding AUX devices.
    return null;
  }

  @Override
  public void setBootLoaderOptions() {
  }

  @Override
  public int requiresSmallPackets() {
    // Returns zero here; AUX bus devices override it to return 128.
    return 0;
  }

  @Override
  public ErrorCode programDevice() {
    // Relies on the subclass constructor having set programmer; if none was set, this throws a
    // NullPointerException.
    return programmer.program();
  }


}
