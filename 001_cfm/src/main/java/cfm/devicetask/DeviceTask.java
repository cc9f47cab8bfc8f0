package cfm.devicetask;

import cfm.MasterTask;
import cfm.link.Link;
import cfm.link.MessageListener;
import cfm.message.Message;
import cfm.viewer.AbstractTextViewer;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galletia.util.ErrorCode;
import org.galletia.util.ExceptionStrings;
import org.galletia.util.Hex;

/**
 * This class manages the tasks that we send to a device.
 * It is the main class that deals with the message queue of incoming link messages.
 * In addition, these tasks are designed to be run in the background
 * to perform a particular action on the device.
 * 
 * @see cfm.devicetask.DeviceTask#doInBackground
 *
 */
public abstract class DeviceTask<T, V> implements RunnableFuture<T>,MessageListener
{

   //~~~~~~~~~~~~~~~~~~~~~~~~~~~~FIELDS~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
   private final static String NEW_LINE = System.getProperty("line.separator");
   /**
    * Holds at most 7 messages; recieveLinkMessage terminates the task when the queue overflows.
    */
   BlockingQueue<Message> messageQueue = new ArrayBlockingQueue<Message>(7);
   FutureTask<T> future;
   protected Thread workerThread = null;
   AbstractTextViewer display;
   Link link;
   boolean isTerminated = false;
   Message reply;
   Message request;
   /**
    * Volatile because the polling thread reads it while done() sets it on the worker thread.
    */
   volatile Boolean finished = false;
   private boolean completedWithoutError;

   
   //~~~~~~~~~~~~~~~~~~~~~~~~~~~~CONSTRUCTOR~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
   public DeviceTask()
   {

      display = MasterTask.getInstance().getDisplay();
      final Callable<T> callable = new Callable<T>()
      {
         @Override
         public T call() throws Exception 
		 {
			String s = "Task has begun execution: "
					  +DeviceTask.this.getClass().getSimpleName()
			          + " :  " + Thread.currentThread().getName();
			display.println(s);
			System.out.println(s);		
            return doInBackground();
		 }
      };

      //NOTE: we need to make sure that we finish up certain tasks in Done regardless of anything else that happens

      //The strange thing here is that we are doing essentially a SwingWorker with a FutureTask
      // So instead of overriding process or timeout like in the normal SwingWorker, we
      // override done() which is what FutureTask uses for timeout or normal completion.
      future = new FutureTask<T>(callable)
      {
         @Override
         protected void done()
         {
            try
            {
               // A runtime exception must not escape done(), or the finished flag would never be
               // set and pollers would wait forever.
               DeviceTask.this.done();
            }
            catch (RuntimeException ex)
            {
               //letting any RTE shut down the task leads to all kinds of problems
               if (DeviceTask.this.display != null)
			   { 
				  DeviceTask.this.display.println("------Done method of " + DeviceTask.this.toString()
                        + "created an exception: ------- \r\n"
                        + ex.toString());
			   }
            }
         }
      };
   }

   /**
    * This method needs to be overriden by each {@code DeviceTask}
    * implementation.
    *
    * @return -- usually this is a type of {@code ErrorCode} but is {@code Void}
    * if there is no return value or the return is independent of success.
    *
    * @throws Exception
    */
   abstract T doInBackground() throws Exception;

 

   /**
    * This method listens to the link for any messages that occur.
    *
    * @param message received from the device
    */
   @Override
   public void recieveLinkMessage(Message message)
   {
      try
      {
         // add throws when the queue is full rather than blocking the link's delivery thread.
         messageQueue.add(message);
      }
      catch (IllegalStateException ex)
      {
         Logger.getLogger(DeviceTask.class.getName()).log(Level.SEVERE, null, ex);
         link.removeMessageListener(this);
         display.println(Thread.currentThread().getName() + ": Message queue full. Data lost. Scheduling Termination");
         // The flag is checked by waitForReply, which then gives up instead of waiting for lost
         // data.
         isTerminated = true;
      }
   }

   /**
    * This method takes an incoming message off the message queue. It blocks
    * until either something comes out of the queue or a timeout occurs.
    *
    * @param maxTimeOut
    * @throws InterruptedException
    */
   void getNextReply(int maxTimeOut) throws InterruptedException
   {
      int timeOut = maxTimeOut;
      reply = null;
      //adjust to insure that the splitTime is long enough to be of some use
      if (timeOut < 25)
      {
         // Timeouts below 25 ms are raised to 25 so the final split wait is still useful.
         timeOut = 25;
      }
      //defines the length of the last poll time
      final int splitTime;
      if (timeOut < 100)
      {
         // e.g. a 60 ms timeout gives a 30 ms split, leaving 30 ms for the polling loop.
         splitTime = timeOut / 2; //timeOut is between 25 and 100 so splitTime is between 12 and 50
      }
      else
      {
         splitTime = 50;
      }
      timeOut -= splitTime;
      // Each pass spends about 50 ms (25 ms poll plus 25 ms sleep), so time advances by 50.
      for (int time = 0; time < timeOut; time += 50)
      {
         reply = messageQueue.poll(25, TimeUnit.MILLISECONDS);
         if (reply == null)
         {
            Thread.sleep(25);
            continue;
         }
         break;
      }
      //if no message returned, a last sleep
      if (reply == null)
      {
         display.println(": got null in " + timeOut + " milliseconds.  Sleep " + splitTime + "milliseconds");
         Thread.sleep(splitTime);
         // One last non-blocking poll after the split sleep catches a reply that arrived late.
         reply = messageQueue.poll();

         if (reply == null)
         {
            display.print(": returning NULL after sleeping." + NEW_LINE);
         }
         else
         {
            display.print(": returning MESSAGE after sleeping" + Hex.toHexString(reply.getData()) + NEW_LINE);
            // Copies the link's timing list padded or cut to 32 entries and marks the current
            // index for debugging late replies.
            long[] timeList = Arrays.copyOf(link.getMonitorList(), 32);
            int timeIndex = link.getMonitorIndex();

            System.out.println("Current Time: " + System.currentTimeMillis());
            for (int i = 0; i < timeList.length; i++)
            {
               System.out.print(timeList[i]);
               if (i == timeIndex)
               {
                  System.out.print("    HERE");
               }
               System.out.println();
            }
         }
      }
   }

   /*
    * Override what to do when the operation completes normally, by an exception
    * or by cancellation.
    */
   // ----FutureTask methods----
   /**
    * This method is invoked by the {@code FutureTask} class. It is not
    * necessary to call this directly, nor override directly.
    */
   private void done()
   {
      ErrorCode error = null;
      try
      {
         Object o = get();
         if (o != null)
         {
            // Only an exact ErrorCode counts as failure; any other non-null result, or a subclass,
            // counts as success.
            if (o.getClass() == ErrorCode.class)
            {
               error = (ErrorCode) o;   // error text in there.

            }
         }
      }
      catch (ExecutionException ex)
      {
         String s = "EXCEPTION IN BACKGROUND TASK: " + getClass().getSimpleName();
		 error = new ErrorCode(s);
         System.out.println(s);
         display.println(s);
         s = ExceptionStrings.traceToString(ex);
         display.println(s);
      }
      catch (InterruptedException ex)
      {
      }
      catch (CancellationException ex)
      {
         String s = "Device task issued Cancellation Exception: " + getClass().getSimpleName();
         error=new ErrorCode(s);
         display.println(s);
      }

      if (error == null)
      {
         completedWithoutError = true;
      }
      else
      {
         display.println("Error Code was returned from background task"+error);
         completedWithoutError = false;
      }

      // finish() runs before finished is set, so a poller never sees finished while cleanup is
      // still running.
      finish();
      finished = true;
      display.println(toString() + ": has finished execution.");
   }

   public boolean isCompletedWithoutError()
   {
      return completedWithoutError;
   }

   protected void finish()
   {
   }

   public Boolean isFinished()
   {
      return finished;
   }
 
   //display progress
   protected void setProgress(int progress)
   {
      MasterTask.getInstance().displayProgress(progress);
   }

   /**
    * This hands the current task to the link for execution.
    */
   public void execute()
   {
      link.execute(this);
   }

   //~~~~~~~Runnable Future interface~~~~~~~
   @Override
   public void run()
   {         
		future.run();
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning)
   {
      return future.cancel(mayInterruptIfRunning);
   }

   @Override
   public T get() throws InterruptedException,ExecutionException
   {
      return future.get();
   }

   @Override
   public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
   {
      return future.get(timeout, unit);
   }

   @Override
   public boolean isCancelled()
   {
      return future.isCancelled();
   }

   @Override
   public boolean isDone()
   {
      return future.isDone();
   }
}
