/*
 * Programs an AMW007 Wi-Fi module over the air through the ZentriOs task flow. startUpdate sends
 * the OTA command for targetVersion. The datagram validator accepts a broadcast only when it
 * passes the Celestron check and reports exactly that version, which is how the update is
 * confirmed.
 */
package cfm.devicetask;

import cfm.MasterTask;
import cfm.device.Device;
import cfm.link.NetworkBroadcastListener;
import cfm.link.NetworkPortal;
import cfm.link.WifiCommander;

import java.net.DatagramPacket;

import org.galletia.util.AsciiStrings;

import version.Version;
import version.Versions;

public class ProgramAmw007Task extends ProgramZentriOsTask
{

   public ProgramAmw007Task(Device device, NetworkPortal port3000, Version version)
   {
      super(device, port3000, version);
      // The validator is built once here and returned by getDatagramValidator each time.
      validator = new Amw007DatagramValidator();
   }
   
   @Override
   void startUpdate(WifiCommander commander) throws InterruptedException
   {
      // Starts an over-the-air update to targetVersion with a CRLF-ended command.
      commander.command("ota -b " + targetVersion + "\r\n");
   }

   @Override
   int minimumDuration()
   {
      return 15000;
   }

   @Override
   NetworkBroadcastListener.DatagramPacketValidator getDatagramValidator()
   {
      return validator;
   }

   private class Amw007DatagramValidator extends NetworkBroadcastListener.CelestronDatagramValidator
   {
      @Override
      public boolean isValid(DatagramPacket packet)
      {
         // The base Celestron check runs first, so version parsing happens only for packets that
         // pass it.
         boolean result = super.isValid(packet);
         if (!result)
         {
            return false;
         }

         byte[] data = packet.getData();
         String packetString = AsciiStrings.fromAsciiBytes(data);
         Version reportedVersion = Versions.fromString(packetString);
         // A broadcast that still reports the old version is rejected, so confirmation waits until
         // the module runs the newly programmed firmware.
         result = targetVersion.equals(reportedVersion);
         MasterTask.getInstance().getDisplay().println("detected broadcast with Version info " + reportedVersion + ". Returning " + result);
         //returns true if the reported version is the same one that we just programmed.
         return result;

      }
   }
}
