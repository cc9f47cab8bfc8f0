package cfm.link;

import cfm.constant.PlusConstants;
import cfm.devicetask.MessageQueue;
import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.viewer.AbstractTextViewer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A bridge commanded in-band with TCEL (Plus) messages.
 */
public class TcelBridge extends AbstractBridge {

   public TcelBridge( Link link, MessageQueue queue, AbstractTextViewer display){
      super( link, queue, display);
      // 19200 stays the recorded rate until setBaudRate gets a change acknowledged.
      baudRate = 19200;
   }

   /**
    * Sends a baud rate change to the pass through engine and waits for its
    * acknowledgement.  Calling this method with the baud rate set to zero
    * stops the pass through engine.
    *
    * @param baudRate desired baud rate.
    * @return true if the device acknowledged the change.
    * @throws java.lang.InterruptedException The calling thread was interrupted
    * and needs to terminate
    */
   @Override
   public boolean setBaudRate( int baudRate) throws InterruptedException {
      display.println( "updating the Pass Through buad rate to " +baudRate);

      byte[] message = new byte[ 7];
      ByteBuffer mb = ByteBuffer.wrap( message);
      mb.order( ByteOrder.LITTLE_ENDIAN);
      // The 7 byte message holds a little-endian short 32, a zero byte, then the baud rate as a
      // little-endian int.
      mb.putShort( (short) 32);
      mb.put(  (byte) 0);
      mb.putInt( baudRate);

      // Resets the link's message and empties the queue before sending, so nothing received
      // earlier can be taken as the reply.
      this.link.setMessage( new PlusMessage());
      this.queue.clear();

      this.link.sendMessage( new PlusMessage( message));

      // The reply wait is timed so the total before returning is at least 210 ms; for example a
      // reply after 50 ms leads to a further 160 ms sleep.
      long messageSentTime =  System.currentTimeMillis();
      // Waits at most 250 ms; null means no reply arrived.
      Message reply = this.queue.poll( 250);
      long elapsedTime =  System.currentTimeMillis() -messageSentTime;
      if( elapsedTime < 210){
         // must wait for UART to complete transmitting BEFORE we change the baud rate.
         Thread.sleep( 210 - elapsedTime);
      }
      // Only an acknowledge counts as success. Any other reply type, or no reply, leaves baudRate
      // and isConnected unchanged.
      boolean success = !(reply == null || reply.type != PlusConstants.MESS_TYPE_ACKNOWLEDGE);

      if( success){
         display.println("PTE acknowledges change of baud rate.");
         this.baudRate = baudRate;
         // An acknowledged rate of 0 leaves the bridge disconnected.
         this.isConnected = baudRate != 0;
      } else{
         display.println("PTE does not acknowledge -----------------------");
      }
      
      return success;
   }

   @Override
   public Link.Type getType() {
      return Link.Type.PTE_WIFI;
   }
}
