/*
 * Starts and stops a pass-through mode on a hand controller using Plus messages over the given
 * link. start sends the pass-through request for 19200 baud and waits up to 250 ms for a reply,
 * calling stop when none fits. safeStart wraps start so an interrupt stops the bridge, restores
 * the interrupt flag and returns false. stop sets the baud rate to 0 and pauses 250 ms so that
 * message can go out.
 */
package cfm.link;

import cfm.constant.PlusConstants;
import cfm.devicetask.MessageQueue;
import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.viewer.AbstractTextViewer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HcBridge extends TcelBridge {

   public HcBridge( Link link, MessageQueue queue, AbstractTextViewer display){
      super( link, queue, display);
   }

   @Override
   public boolean safeStart() {
      boolean result = false;

      try {
         result = start();
      } catch (InterruptedException ex) {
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
      // Six bytes: message type, pass-through request code, and the 19200 rate as a little-endian
      // int, written as 00 4B 00 00.
      byte[] messageData = new byte[ 6];
      ByteBuffer mb = ByteBuffer.wrap( messageData);
      mb.order( ByteOrder.LITTLE_ENDIAN);
      mb.put(  PlusConstants.MESS_TYPE_REQUEST);
      mb.put(  PlusConstants.MESS_REQUEST_PASSTHROUGH);
      mb.putInt( 19200);
      this.link.sendMessage( new PlusMessage( messageData));

      Message reply = this.queue.poll( 250);
      // Either an ACKNOWLEDGE or an ERROR reply counts as started; only silence or another reply
      // type fails.
      boolean success = !(reply == null || (reply.type != PlusConstants.MESS_TYPE_ACKNOWLEDGE && reply.type != PlusConstants.MESS_TYPE_ERROR));

      if( success){
         display.println("Pass through starts.");
         // isConnected is set here only on success.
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
         // A rate of 0 is what this bridge sends to leave pass-through.
         this.setBaudRate( 0);
         Thread.sleep( 250); // give the message time to go out
      } catch (InterruptedException ex) {
                  Thread.currentThread().interrupt();
         display.println( "THREAD Interrupt during stopPassThroughEngine");
         Logger.getLogger( HcBridge.class.getName()).log(Level.SEVERE, null, ex);
      }
   }

   @Override
   public Link.Type getType() {
      return Link.Type.PTE_HC;
   }


}
