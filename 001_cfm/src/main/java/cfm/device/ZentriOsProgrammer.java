/*
 * Finds a firmware file for the named Wi-Fi module and, if one is found, schedules a programming
 * task that a subclass builds. program() marks the device up to date, scans Packages/WiFi for the
 * first file whose name contains the module name followed by "_APP", and reads the version from
 * that file name. It then hands the subclass's task to DeviceController, so the update runs after
 * program() has returned.
 */
package cfm.device;

import cfm.DeviceController;
import cfm.MasterTask;
import cfm.devicetask.DeviceTask;
import cfm.link.NetworkPortal;
import cfm.viewer.AbstractTextViewer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.galletia.util.ErrorCode;

import version.Version;
import version.Versions;

abstract class ZentriOsProgrammer implements Programmer
{

   final Device device;
   private final NetworkPortal portal3000;
   private final AbstractTextViewer display;
   private final String name;

   ZentriOsProgrammer(Device device, NetworkPortal portal3000, String name)
   {
      this.device = device;
      this.portal3000 = portal3000;
      this.name = name;
      display = MasterTask.getInstance().getDisplay();
   }

   @Override
   public ErrorCode program()
   {
      display.println(name + " programmer starts... Current Version: " + device.getAppVersion());
      // The device is marked up to date before the search, so every early return leaves it in that
      // state. It only becomes READY once a matching file has been found.
      device.setStatus(Device.Status.UP_TO_DATE);

      File wifiDirectory = new File("Packages/WiFi");
      File[] files = wifiDirectory.listFiles(MasterTask.CFM_FILE_FILTER);
      // listFiles returns null when the directory is missing or unreadable, so null is treated the
      // same as an empty directory.
      if (files == null || files.length == 0)
      {
         display.println("No files in WiFi directory");
         // Every path returns null, so the caller gets no ErrorCode. The outcome is shown only
         // through the display and the device status.
         return null;
      }

      //find the current Wifi files
      List<File> wifiFiles = Arrays.asList(files);
      boolean foundUpdate = false;
      String fileName = null;
      for (File f : wifiFiles)
      {
         fileName = f.getName();
         // The loop stops at the first match. listFiles guarantees no order, so if several files
         // match, which one is chosen is not fixed.
         if (fileName.contains(name + "_APP"))
         {
            foundUpdate = true;
            break;
         }
      }
      if (!foundUpdate)
      {
         display.println("No WiFi version files were found in Packages/Wifi");
         return null;
      }

      Version fileVersion = Versions.fromString(fileName);

      display.println("found " + name + " firmware file with version: " + fileVersion.toString());
      display.println("scheduling Update task");
      device.setStatus(Device.Status.READY);
      DeviceTask task = createProgramingTask(device, portal3000, fileVersion);
      DeviceController.execute(task);
      return null;
   }

   abstract DeviceTask createProgramingTask(Device device, NetworkPortal portal, Version version);

   @Override
   public String getName()
   {
      return name;
   }
}
