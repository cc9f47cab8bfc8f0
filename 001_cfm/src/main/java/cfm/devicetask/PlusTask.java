package cfm.devicetask;

import cfm.constant.PlusConstants;
import cfm.device.PlusDevice;
import cfm.message.Message;
import cfm.message.PlusMessage;

import org.galletia.util.ErrorCode;
import org.galletia.util.Hex;

import version.PlusVersion;

/**
 * This {@code DeviceTask} is implemented for Celestron devices that use
 * the Plus protocol. It acts as a base class for other classes that do specific
 * actions for identified devices using this protocol. The class sets up the
 * information required to be consistent with the Celestron Plus protocol.
 *
 */
public abstract class PlusTask<T, V> extends DeviceTask<T, V>
{
   //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~FIELDS~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   PlusDevice device;
   //~~~~~~~~~~~~~~~~~~~~~~~~~~~~CONSTRUCTOR~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   public PlusTask()
   {
      request = new PlusMessage();
      reply = new PlusMessage();
   }

   //~~~~~~~~~~~~~~~~~~~~~~~~~~~METHODS~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
   //     These are various queue, packet and Serialization methods commonly used by PlusTasks
   //This method waits for the next message in the queue for up to timeOut milliseconds
   ErrorCode waitForReply(int timeOut)
   {
      // The default allows 4 retries.
      return waitForReply(timeOut, 4);
   }

   /**
    * This method waits for the next message in the queue for up to timeOut
    * milliseconds. It can be called again to wait for another allotment of time
    * with {@code timeOut} milliseconds if needed.
    *
    * @param timeOut
    * @param maxRetries
    * @return error code
    */
   ErrorCode waitForReply(int timeOut, int maxRetries)
   {
      int retryCount = 0;
      byte crcErrorCount = 0;

      while (true)
      {
         try
         {
            getNextReply(timeOut);
         }
         catch (InterruptedException ex)
         {
            reply = null;
            String s = "PlusTask interrupted while waiting for reply";
            display.println(s);
            return new ErrorCode(s);
         }
         if (isTerminated)
         {
            String s = "PlusTask terminated while waiting for reply";
            display.println(s);
            return new ErrorCode(s);
         }

         // A null reply is a timeout; a partial buffer asks for retransmit, an empty one resends
         // the whole request.
         if (reply == null)
         {
            display.print(": Timed out waiting for reply from Link."
                          + "  TimeOut =  " + timeOut + " : ");

            //check whether part of a reply is available in the link buffer
            Message badMessage = link.getMessage();
            // The link's buffered bytes show whether the device started replying.
            byte[] replyBytes = badMessage.getData();
            int replyLength = replyBytes.length;

            if (replyLength > 0)
            {
               display.println("Found partial reply in buffer of length: " + replyLength + " " + Hex.toHexString(replyBytes));
               if (retryCount != maxRetries)
               {
                  retryCount++;
                  display.println("Sending request for retransmission. retry: " + retryCount + PlusConstants.NEW_LINE);
                  crcErrorCount++;
                  requestRetransmit(crcErrorCount);
                  continue;
               }
            }
            else
            {
               //here we know the whole request was not received
               display.println("The packet buffer was empty.");
               if (retryCount != maxRetries)
               {
                  retryCount++;
                  display.println("Resending my original request. retry: "
                                  + retryCount + PlusConstants.NEW_LINE);
                  if (link.sendMessage(request) != 0)
                  {
                     display.println("write failure during attempted resend "
                                     + "original message");
                     return new ErrorCode(link.getType() + " Link can not send");
                  }
                  continue;
               }
            }
         } //We have a reply; the remaining possibilities are bad packet, CRC error, or success
         else //if not bad packet then stop
            if (!(reply.type == PlusConstants.MESS_TYPE_ERROR && reply.params[0] == PlusConstants.MESS_ERROR_CRC))
            {
               return null;
            }
            else
            {
               display.println("The device recieved a bad packet.");
               try
               {
                  Thread.sleep(100);
               }
               catch (InterruptedException ex)
               { 
                  String s = "PlusTask interrupted while waiting to resend message.";
                  display.println(s);
                  display.println("Cancelling task");
                  cancel(false);
                  return new ErrorCode(s);				   
               }

               if (retryCount != maxRetries)
               {
                  // crcCountDiff is fixed at 1, so only the resend branch runs.
                  int crcCountDiff = 1;

                  if (crcCountDiff == 1)
                  {
                     display.println("Resending my original request. retry: "
                                     + ++retryCount);
                     link.sendMessage(request);
                     continue;
                  }
                  else
                     if (crcCountDiff > 1)
                     {
                        display.println("We have lost Sync with HC");
                        return new ErrorCode("Bootloader is out of Sync");
                     }
                     else
                     {
                        display.println("Resending request for retransmission. "
                                        + "retry: " + ++retryCount);
                        crcErrorCount++;
                        requestRetransmit(crcErrorCount);
                        continue;
                     }
               }

            }
         // Reached only when retryCount equals maxRetries, so the retries are exhausted.
         break;
      }
      display.println("Original message and " + maxRetries + " copies were sent but no reply");
      return new ErrorCode("Original message and " + maxRetries + " copies were sent but no reply");
   }

   /**
    * This private method constructs the message for retransmitting a message
    * and then sends it to the communications link.
    *
    * @param errorCount how many times error-count has been indicated in message
    * @return error code
    */
   private int requestRetransmit(byte errorCount)
   {
      byte[] message = new byte[3];
      message[0] = PlusConstants.MESS_TYPE_ERROR;
      message[1] = PlusConstants.MESS_ERROR_CRC;
      // The byte sent is one more than the count passed in, so the first retransmit request sends
      // 2.
      errorCount++;
      message[2] = errorCount;
      Message retransmit = new PlusMessage(message);
      int stat = link.sendMessage(retransmit);
      if (stat != 0)
      {
         System.out.println("Unable to write to the serial port");
         display.println("Unable to write to the serial port during retransmission request" + PlusConstants.NEW_LINE);
         return 1;
      }
      else
      {
         return 0;
      }
   }

   /**
    * This method tries to start Serialization. If it can not be turned on, this method
    * throws an exception that is handled by the do-background method. The
    * purpose of this is that this is an eas- to - use routine but the packets
    * are completely worthless until it has worked properly. The method sets the
    * message contents, sends the message, and then waits for a reply. If it can
    * not turn Serialization on, the correct status bit is set.
    *
    */
   void setSerialization()
   {
      //TODO get rid of any queued up messages from either the CPU boot-loader
      // or display boot-loader
      if (!device.getBootVersion().greaterThan(new PlusVersion(3, 0, 0)))
      {
         display.println("Device does not support serialization.  Version: ");
         device.supportsSerialization = false;
      }
      else
      {
         display.print("Turning Serialization... ");

         byte[] message = new byte[20];
         message[0] = PlusConstants.MESS_TYPE_REQUEST;
         message[1] = PlusConstants.MESS_REQUEST_SERIALIZATION;
         message[2] = 1;

         request = new PlusMessage(message, 0, 3);
         link.sendMessage(request);

         ErrorCode error = waitForReply(500);
         // Only a reply of type 6 counts as serialization turned on.
         if (error != null || reply == null || reply.type != PlusConstants.MESS_TYPE_ACKNOWLEDGE)
         {
            device.supportsSerialization = false;
            display.println("OFF.");
            // Thrown so the calling doInBackground fails; DeviceTask.done() then records it as an
            // execution error.
            throw new IllegalStateException("serialization failed to start in PlusTask.");
         }
         else
         {
            device.supportsSerialization = true;
            display.println("ON.");
         }
      }
   }
}
