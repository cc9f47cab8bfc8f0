/*
 * Updates a device over the Aux bus from package files in one directory. program() lists the files
 * accepted by MasterTask.CFM_FILE_FILTER and picks the APP package and an optional BOOT package by
 * name. It then compares the APP version, parsed from the file name, with the device's current
 * application version. Only a newer file leads to a single CollectionTask being handed to
 * installCollection; every other path logs the reason and stops. All paths return null.
 */
package cfm.device;

import cfm.MasterTask;
import cfm.devicetask.CollectionTask;

import java.io.File;

import org.galletia.util.ErrorCode;

import version.PlusVersion;

class AuxBusProgrammer extends AbstractProgrammer {

  private final String directoryName;
  private final String deviceName;
  private final String filePrefix;

  /**
   * The three-argument form uses deviceName as the file-name prefix too.
   */
  AuxBusProgrammer(PlusDevice device, String directoryName, String deviceName) {
    this(device, directoryName, deviceName, deviceName);
  }

  AuxBusProgrammer(PlusDevice device, String directoryName, String deviceName, String filePrefix) {
    super(device);
    this.directoryName = directoryName;
    this.deviceName = deviceName;
    this.filePrefix = filePrefix;
  }

  @Override
  public ErrorCode program() {
    final File directory = new File(directoryName);
    display.println(deviceName + " programmer starts");
    final File[] files = directory.listFiles(MasterTask.CFM_FILE_FILTER);
    // listFiles gives null when the directory is absent or unreadable, so a bad directoryName ends
    // here without any update.
    if (files == null) {
      display.println("could not open directory.  " + deviceName + " programmer aborts without update");
      return null;
    }

    final File appFile = findPackageFromFiles("APP", files);
    if (appFile == null) {
      display.println("no application file.  " + deviceName + " programmer aborts without update");
      return null;
    }

    // Only a strictly greater APP version goes on; an equal or older one marks the device
    // UP_TO_DATE and submits nothing.
    if (!PlusVersion.fromFileName(appFile.getName()).greaterThan(device.getAppVersion())) {
      display.println("application file is not newer than device firmware.  "
        + deviceName + " programmer aborts without update.");

      device.setStatus(Device.Status.UP_TO_DATE);
      return null;
    }

    int fileCount = 1;
    final File bootFile = findPackageFromFiles("BOOT", files);
    if (bootFile != null) {
      // we have a boot file.
      fileCount = 2;
    }

    // Sized 1 or 2 so that a BOOT file takes index 0 and the APP file the last slot; with both
    // found the array is [boot, app].
    File[] collectionFiles = new File[fileCount];
    if (bootFile != null) {
      collectionFiles[0] = bootFile;
    }
    // app file is always last
    collectionFiles[fileCount - 1] = appFile;

    final CollectionTask collectionTask = new CollectionTask(device, collectionFiles);
    installCollection(collectionTask);

    display.println(deviceName + " programmer has submitted tasks for execution: " + collectionFiles.length);
    return null;
  }

  @Override
  public String getName() {
    return deviceName;
  }

  /**
   * Returns the first file whose name contains prefix_identifier_. For example, prefix "CGX" with
   * "APP" matches "CGX_APP_" but not "CGXL_APP_". With several matches, the order of the listFiles
   * array decides.
   */
  File findPackageFromFiles(String packageIdentifier, File[] files) {
    for (File f : files) {
      if (f.getName().contains(filePrefix + "_" + packageIdentifier + "_")) {
        return f;
      }
    }
    return null;
  }

}
