package cfm.devicetask;

import cfm.link.MessageListener;
import cfm.message.Message;

import org.galletia.util.BoundedBuffer;

/**
 * A bounded buffer that only receives incoming messages from the
 * communications link. These can then be polled to extract them.
 */
public class MessageQueue extends BoundedBuffer<Message> implements MessageListener
{

   /**
    * This method adds incoming messages to the queue. The queue size
    * is set in the constructor.
    *
    * @param message
    */
   @Override
   public void recieveLinkMessage(Message message)
   {
      // offer follows BoundedBuffer's full-queue policy, including any overflow handler given to
      // the constructor.
      this.offer(message);
   }

   /**
    * This constructor sets the size of the message queue to a default of 5
    * messages.
    */
   public MessageQueue()
   {
      // The default capacity is 5 messages.
      this(5);
   }

   /**
    * This constructor sets the size of the message queue based on an
    * expectation of the number of messages expected in the received queue.
    *
    * @param maxSize
    */
   public MessageQueue(int maxSize)
   {
      super(maxSize);
   }

   /**
    * This constructor adds a handler for what to do on
    * message queue overflow.
    *
    * @param maxSize
    * @param overflowHandler
    */
   public MessageQueue(int maxSize, BoundedBuffer.OverflowHandler<Message> overflowHandler)
   {
      super(maxSize, overflowHandler);
   }
}
