package cfm.link;

import cfm.constant.AuxConstants;
import cfm.devicetask.MessageQueue;
import cfm.message.AuxBusMessage;
import cfm.message.Message;
import cfm.viewer.AbstractTextViewer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A bridge whose baud rate is changed through an AuxBus command sent by its own commander.
 */
public abstract class KinetisBridge  extends AbstractBridge {

   AuxBusCommander auxCommander;

   public KinetisBridge ( Link link, MessageQueue queue, AbstractTextViewer display){
      super( link, queue, display);
      auxCommander = new AuxBusCommander( link, this, queue);
   }

   /**
    * Sends a baud rate change over the AuxBus and waits before returning so
    * the acknowledgement can be sent before the rate changes.
    * <p>
    * @param baudRate The baudRate to configure the PLUS devices to listen to.
    * @return the result of the wait that follows the command.
    * @throws java.lang.InterruptedException The thread  made a blocking call and
    * was interrupted.  Thread needs to recognize interrupt and abort.
    */
   @Override
   public boolean setBaudRate( int baudRate) throws InterruptedException {
      // The caller's message type is put back in the finally block on every path.
      Message oldMessage = this.link.getMessage();
      try{
         display.println( "Setting KinetisBridge buad rate: " +baudRate);
         this.link.setMessage( new AuxBusMessage());
         // The five command bytes are the bridge baud rate command (0x51) followed by the baud rate as a
         // big-endian int.
         byte[] commandData = ByteBuffer.allocate( 5)
                  .order( ByteOrder.BIG_ENDIAN)
                  .put( AuxConstants.COMMAND_BRIDGE_BAUD_RATE)
                  .putInt( baudRate)
                  .array();
         AuxBusMessage auxMessage =  this.auxCommander.robustSend( commandData, 0, 2);
         if( auxMessage != null){
            display.println( "recieved acknowlegment from Kinetis PTE");
         }else{
            display.println( "didn't recieve acknowledge from PTE,.... <------------");
         }
         // The return value reflects only the 200 ms sleep, not whether the command was
         // acknowledged.
         if( !this.safeSleep( 200)){
            return true;
      }
         return false;
      } finally{
         this.link.setMessage( oldMessage);
      }
   }

}
