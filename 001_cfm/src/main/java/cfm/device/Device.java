package cfm.device;

import cfm.devicetask.CollectionTask;
import cfm.devicetask.DeviceTask;
import cfm.link.Link;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.galletia.util.ErrorCode;

import version.Version;

/**
 * Device
 *
 * <p/>A target device that can be flashed and monitored.
 *
 * @see cfm.link.Link
 * @see cfm.device.AbstractProgrammer
 */
public interface Device {

  /**
   * UP_TO_DATE is set when the package is not newer than the device firmware; the meaning of the
   * other values is set by their callers.
   */
  public static enum Status {

    READY, ACTIVE, ERROR, UPDATE_COMPLETED, UP_TO_DATE,
  }

  /**
   * Returns the {@link Status Device.Status} of the device.
   *
   * @return this device's <code>status</code>
   */
  public Status getStatus();

  /**
   * Sets the Status of the Device.
   *
   * @param status the new status.
   */
  public void setStatus(Status status);

  /**
   * Returns the Application version of this device as
   * a {@link Version}
   */
  public Version getAppVersion();

  /**
   * Stores the version that programmers compare package versions against.
   */
  public void setAppVersion(Version version);

  /**
   * Returns the device Name as a string
   */
  @Override
  public String toString();

  /**
   * Returns the device name as a string
   */
  public String getName();

  public String getPortName();

  /**
   * Returns a {@link DeviceTask} instance that fills/updates the {@link cfm.MasterTask} list of devices.
   *
   * @param deviceList the list of devices to fill.
   * @return the task that seeks the devices.
   */
  public DeviceTask getSeekAuxDeviceTask(List<Device> deviceList);

  /**
   * Acquires Link access from Portal
   *
   * @throws IOException if the Portal can not be opened or acquired.
   */
  public void acquire() throws IOException;

  /**
   * Releases any previously acquired portal.
   */
  public void release();

  public Link getLink();

  /**
   * Programs the device.
   *
   * @return an {@link ErrorCode} describing the result of the programming operation.
   */
  public ErrorCode programDevice();

  /**
   * Returns the version of the current boot loader on the target device.
   */
  public Version getBootVersion();

  /**
   * Sets the version of the current boot loader on the target device.
   *
   * @param version
   */
  public void setBootVersion(Version version);

  /**
   * Returns false when the boot loader could not be started or the link could not be opened.
   */
  public boolean startBoot();

  public void restart(byte resetDestination) throws InterruptedException;

  /**
   * Return the update assist code for this device.
   */
  public byte getUpdateCode();

  /**
   * Returns the packet size limit in bytes, or 0 when no limit is needed.
   */
  public int requiresSmallPackets();

  public DeviceTask loadPackage(File pkg);

  /**
   * Reads memory of the target device.
   *
   * @param start Target address to begin reading.
   * @param length Number of bytes to read.
   * @return the bytes read.
   */
  public byte[] read(final int start, final int length);

  /**
   * Exports the application core of the device.
   */
  public void exportCore();

  /**
   * Runs a collection of package files, in array order, on this device.
   */
  public Boolean startCollectionTask(CollectionTask collectionTask);

  /**
   * Changes boot loader configuration options
   */
  public void setBootLoaderOptions();
}
