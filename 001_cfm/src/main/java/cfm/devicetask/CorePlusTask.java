package cfm.devicetask;

import cfm.DeviceController;
import cfm.MasterTask;
import cfm.device.PlusDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class CorePlusTask extends PlusTask<byte[], Integer>
{

   //*********************************FIELDS**********************************
   private final int maxBytes;
   private final int startAddress;
   private final int length;
   private int retryCount;

   //******************************CONSTRUCTOR********************************
   /**
    * This constructor configures the task from the given parameters.
    *
    * @param device
    * @param startAddress
    * @param length
    */
   public CorePlusTask(PlusDevice device, int startAddress, int length)
   {
      this.device = device;
      this.startAddress = startAddress;
      this.length = length;
      display = MasterTask.getInstance().getDisplay();
      link = device.getLink();
      setProgress(0);

      // A return of 0 means no packet limit is needed.
      int packetSize = device.requiresSmallPackets();
      //use the device's packet size if it requires small packets, otherwise 256 bytes
      if (packetSize == 0)
      {
         maxBytes = 256;
      }
      else
      {
         maxBytes = packetSize;
      }

   }

   //**************************LIFECYCLE METHODS******************************

   /**
    * This is an override of the normal Swing-worker method. Don't call
    * directly.
    *
    * @return
    * @throws RuntimeException
    */
   @Override
   protected byte[] doInBackground() throws RuntimeException
   {
      // The whole dump is held in memory; length bytes are allocated before the user even picks a
      // file.
      byte[] data = new byte[length];
      ByteBuffer dataBuffer = ByteBuffer.wrap(data);
      int endAddress = startAddress + length;
      int address = startAddress;

      //use file chooser to set the filename and directory from UI
      FileNameExtensionFilter imageFilter = new FileNameExtensionFilter("Image File", "bin", "BIN");
      JFileChooser fc = MasterTask.getFileChooser();
      fc.setFileFilter(imageFilter);
      int status = fc.showSaveDialog(null);
      if (status != JFileChooser.APPROVE_OPTION)
      {
         display.println("CoreDump operation cancelled by user.");
         return null;
      }
      File file = fc.getSelectedFile();

      display.println("Core Dump in progress for " + device.toString());
      MasterTask.getInstance().displayProgress(0);

      try
      {
         device.acquire();
      }
      catch (IOException ex)
      {
         display.println("unable to acquire link for Core task.  Returning null.");
         return null;
      }

      retryCount = 0;
      try
      {
         // The acquire lock is held for the full read loop and always cleared in the finally
         // block.
         link.setAcquireLock(true);
         device.startBoot();
         do
         {
            if (isCancelled() || Thread.currentThread().isInterrupted())
            {
               display.println("corePlusTask was cancelled and returns null");
               return null;
            }

            //set the chunk length to be read based on if we know we have a bootloader that needs small packets
            int count = endAddress - address; //the # of bytes left
            // Reads in chunks of at most maxBytes; e.g. length 600 with maxBytes 256 reads 256,
            // 256, then 88 bytes.
            if (count > maxBytes)
            {
               count = maxBytes;
            }
			
			byte[] newData = device.read(address, count);

			//deal with retries if the read operation fails
			if (newData == null)
			{
            // A failed read is retried at the same address; the third consecutive failure aborts,
            // and retryCount resets after each good chunk.
            if (retryCount >= 2)
            {
               display.println("Retries exhaused!  Core Dump aborted");
               return null;
            }
            retryCount++;
            display.println ("Retry of ReadOperation #" + retryCount + ". StartAddress: " + address);
			}
			else
			{
            retryCount = 0;
            dataBuffer.put(newData);
            address += count;
            // Progress is the percent of bytes read, e.g. 512 of 1024 gives 50.
            setProgress(100 * (address - startAddress) / length);
			}
         }
         while (address < endAddress);
      }
      finally
      {
         try
         {
            // Restart runs even on cancel or abort, so the device leaves boot mode whatever
            // happened in the loop.
            device.restart(device.getUpdateCode());
         }
         catch (InterruptedException ex)
         {
            Thread.currentThread().interrupt();
         }

         link.setAcquireLock(false);
         link.close();
         link.releaseLink();
      }

      // Checked after cleanup because the restart may have restored the interrupt flag.
      if (Thread.currentThread().isInterrupted())
      {
         String s = "interrupted during core plus task. Returning empty data.";
         display.println(s);
         return null;
      }

      FileOutputStream fos = null;

      display.println("Opening: " + file.getName() + ".");
      try
      {
         boolean newFileCreated = file.createNewFile();
         if (!newFileCreated)
         {
            display.println("File already exists. Overwriting...");
         }
         fos = new FileOutputStream(file);
         // On a write error the data is still returned; only a message reports the failure.
         fos.write(data);
      }
      catch (IOException ex)
      {
         display.println("ERROR creating/opening/writing file: " + file);
      }
      if (fos != null)
      {
         try
         {
            fos.close();
            display.println("closed: " + file.getName() + ".");
         }
         catch (IOException ex)
         {
            display.println("Unable to close file: " + file);
         }
      }
      return data;
   }

   /*
    * Nothing to do here; the link is cleaned up in doInBackground.
    */
   @Override
   protected void finish()
   {
   }

   @Override
   public void execute()
   {
      DeviceController.execute(this);
   }
}
