package cfm.devicetask;

import cfm.BasicView;
import cfm.DeviceController;
import cfm.MasterTask;
import cfm.device.Device;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

import org.galletia.util.ErrorCode;

/**
 *
 * This task programs a collection of packages on a device.
 */
public class CollectionTask extends DeviceTask<ErrorCode, Integer>
{

   //******************************FIELDS********************************
   final File[] collection;
   protected final Device device;
   private final int length;
   private int i;
   private final BasicView basicView = MasterTask.getBasicView();

   //******************************CONSTRUCTOR********************************
   /**
    *
    * @param device is the device to be programmed.
    * @param collection is an array of files containing the data to program into
    * the device
    */
   public CollectionTask(Device device, File[] collection)
   {
      if (collection == null)
      {
         // A null collection becomes an empty array, so length is 0 and execute() declines to run.
         collection = new File[0];
      }
      this.collection = collection;
      this.device = device;
      display = MasterTask.getInstance().getDisplay();
      length = collection.length;
      link = device.getLink();
   }

   //**************************LIFECYCLE METHODS******************************
   //Link cleanup does not happen here; it is handled by finish().
   /**
    * This is an override of the normal Swing-worker method. Don't call directly
    * in the creating thread.
    *
    * @return
    */
   @Override
   public ErrorCode doInBackground()
   {
      ErrorCode error = new ErrorCode();
      try
      {
         device.acquire();
      }
      catch (IOException ex)
      {
         String s = "unable to acquire link for device: " + device;
         display.println(s);
         return new ErrorCode(s);
      }

      // Boot starts once for the whole collection, not once per package.
      device.startBoot();

      //see if device type needs to set bootLoader type  like Plus series.
      device.setBootLoaderOptions();

      MasterTask.setTaskStatus(MasterTask.StatusValues.WORKING, null);

      device.setStatus(Device.Status.ACTIVE);
      int retry = 0;
      // i is a field so the UI runnable, getIndex() and finish() can read progress; finish()
      // treats i < length as a failure.
      for (i = 0; i < length; i++)
      {
         display.println("LOADING PACAKGE: " + (i + 1) + " of " + length + " :"
                         + collection[i]
                         + (retry == 0 ? "" : "(retry " + retry + ")"));

         final int index = i;
         SwingUtilities.invokeLater(new Runnable()
         {
            @Override
            public void run()
            {
               basicView.taskTextLabel.setText(MasterTask.getBasicViewBundle().getString("LOADING_PACKAGES")
                                               + " (" + (index + 1) + "/" + length + ")  " + collection[index]);
            }
         });

         DeviceTask<?, ?> task = device.loadPackage(collection[i]);

         // Polls every 100 ms until the package task finishes, checking for cancellation and
         // interruption between polls.
         do
         {
            try
            {
               Thread.sleep(100);
            }
            catch (InterruptedException ex)
            {
               String s = "Collection Load Package operation interrupted";
               display.println(s);
               System.out.println(s);
               task.cancel(true);
               // Link release is done here because of the early return; finish() will also run its
               // own cleanup.
               link.releaseLink();
               device.setStatus(Device.Status.ERROR);
               return new ErrorCode("Collection Task Interrupted");
            }
            if (isCancelled())
            {
               task.cancel(true);
               String s = "Collection loading cancelled by user";
               display.println(s);
               System.out.println(s);
               link.releaseLink();
               device.setStatus(Device.Status.ERROR);
               return new ErrorCode("Collection loading cancelled by user");
            }
         }
         while (!task.isFinished());

         if (!task.isCompletedWithoutError())
         {
            // Each file gets the first attempt plus up to 4 retries; retry resets to 0 after any
            // success.
            if (retry < 4)
            {
               display.println("Pkg Load failure.  retry:" + retry + "  ");
               retry++;
               error.add("retry attempt " + retry + ".");
               //repeat the same file
               i--;
               continue;
            }
            else
            {
               error.add("Collection Halted because " + retry + " program operation(s) failed.");
               device.setStatus(Device.Status.ERROR);
               return error;
            }
         }
         else
         {
            retry = 0;
         }
      }

      device.setStatus(Device.Status.UPDATE_COMPLETED);

      return null;
   }

   public int getIndex()
   {
      return i;
   }

   public int getLength()
   {
      return length;
   }

   @Override
   public void execute()
   {
      if (length != 0)
      {
         DeviceController.execute(this);
      }
      else
      {
         display.println("collection is empty.  Collection Task aborted");
      }
   }

   /**
    *  Certain methods must be run in the finally block.  In addition, non-final methods should not be run again
    * in case they throw RuntimeException and derived classes should be aware of this.
    */
   @Override
   protected final void finish()
   {
      try
      {
         if (isCancelled())
         {
            cancelFailure();
         }
         else
         {
            // After a normal loop i equals length; an early error return leaves i below length.
            if (i < length)
            {
               exceptionFailure();
            }
            else
            {
               success();
            }
         }
      }
      catch (RuntimeException ex)
      {
         display.println("Suppressed RuntimeException thrown in non-final method of CollectionTask: "+ ex);
      }
      //restart the device once the update has completed
      if (device.getStatus() == Device.Status.UPDATE_COMPLETED)
      {
         try
         {
            device.restart(device.getUpdateCode());
         }
         catch (InterruptedException ex)
         {
            // Restores the interrupt flag instead of dropping it so the link is still closed
            // below.
            Thread.currentThread().interrupt();
         }
      }

      
      //here we insure that close runs normally, even if restart method is interrupted.
      //note that in some conditions link.close may throw runtime exceptions so they must also be caught.
      try
      {
         link.close();
      }
      catch (RuntimeException e)
      {
         display.println("Suppressed RuntimeException in link.close.  " + e);
      }
      link.releaseLink();
      basicView.enableUpdateAction(true);
      basicView.enableSeekDevicesAction(true);
   }

   protected void success()
   {
      MasterTask.setTaskStatus(MasterTask.StatusValues.SUCCESS, "DEVICE_UPDATED");
      device.setStatus(Device.Status.UPDATE_COMPLETED);
   }

   protected void exceptionFailure()
   {
      display.println("Update failed due to programming error or exception");
      MasterTask.setTaskStatus(MasterTask.StatusValues.FAILURE, "UPDATE_CANCELLED");
   }

   protected void cancelFailure()
   {
      display.println("Collection update Cancelled");
      MasterTask.setTaskStatus(MasterTask.StatusValues.FAILURE, "UPDATE_CANCELLED");
   }
}
