package cfm.link;

import cfm.devicetask.MessageQueue;
import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.viewer.AbstractTextViewer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HcBridge extends AbstractBridge {

   /**
    * A bridge that runs the pass through engine over a hand controller.
    */
   public HcBridge( Link link, MessageQueue queue, AbstractTextViewer display){
      super( link, queue, display);
   }

   @Override
   public boolean safeStart() {
      boolean result = false;

      try {
         result = start();
      } catch (InterruptedException ex) {
         // On interruption the pass through is stopped and the interrupt flag restored; false is
         // returned.
         Logger.getLogger(HcBridge.class.getName()).log(Level.SEVERE, null, ex);
         display.println("open pass through was interrupted");
         stop();
         Thread.currentThread().interrupt();
      }
      return result;
   }

   /**
    * This method sends the pass through command at 19200 baud and waits for
    * the device to acknowledge it.
    *
    * @return true if the pass through was started, false otherwise.
    * @throws java.lang.InterruptedException The calling thread was interrupted
    * and needs to terminate
    */
   @Override
   public boolean start() throws InterruptedException {

      this.link.setMessage( new PlusMessage());
      this.queue.clear();

      display.println("sending passThrough Command 19200");
      byte[] messageData = new byte[ 6];
      ByteBuffer mb = ByteBuffer.wrap( messageData);
      mb.order( ByteOrder.LITTLE_ENDIAN);
      mb.put(  (byte) 2);
      mb.put(  (byte) 8);
      mb.putInt( 19200);
      this.link.sendMessage( new PlusMessage( messageData));

      Message reply = (Message)this.queue.poll( 250);
      // Reply types 6 and 8 are both taken as acknowledgement; anything else, or no reply within
      // 250 ms, stops the bridge.
      boolean success = !(reply == null || (reply.type != 6 && reply.type != 8));

      if( success){
         display.println("Pass through starts.");
         this.isConnected = success;
      } else{
         display.println("Pass through fails to start");
         stop();
      }

      return success;
   }

   @Override
   public void stop() {
      display.println("Exit the pass through engine");
      try {
         // A baud rate of 0 tells the engine to exit.
         this.setBaudRate( 0);
         Thread.sleep( 250); // give the message time to go out
      } catch (InterruptedException ex) {
                  Thread.currentThread().interrupt();
         display.println( "THREAD Interrupt during stopPassThroughEngine");
         Logger.getLogger( HcBridge.class.getName()).log(Level.SEVERE, null, ex);
      }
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

      if( baudRate == 0) baudRate = 0;
      byte[] message = new byte[ 7];
      ByteBuffer mb = ByteBuffer.wrap( message);
      mb.order( ByteOrder.LITTLE_ENDIAN);
      // The 7 byte message holds a little-endian short 32, a zero byte, then the baud rate as a
      // little-endian int.
      mb.putShort( (short) 32);
      mb.put(  (byte) 0);
      mb.putInt( baudRate);

      this.link.setMessage( new PlusMessage());
      this.queue.clear();

      this.link.sendMessage( new PlusMessage( message));
      if( baudRate == 0) baudRate = 0;

      // The reply wait is timed so the total before returning is at least 210 ms; for example a
      // reply after 50 ms leads to a further 160 ms sleep.
      long messageSentTime =  System.currentTimeMillis();
      Message reply = (Message)this.queue.poll( 250);
      long elapsedTime =  System.currentTimeMillis() -messageSentTime;
      if( elapsedTime < 210){
         // must wait for UART to complete transmitting BEFORE we change the baud rate.
         Thread.sleep( 210 - elapsedTime);
      }
      boolean success = !(reply == null || reply.type != 6);

      if( success){
         display.println("PTE acknowledges change of baud rate.");
         // An acknowledged rate of 0 leaves the bridge disconnected.
         this.isConnected = (baudRate == 0)? false : true;
      } else{
         display.println("PTE does not acknowledge -----------------------");
      }
      
      return success;
   }

   @Override
   public Link.Type getType() {
      return Link.Type.PTE_HC;
   }


}
