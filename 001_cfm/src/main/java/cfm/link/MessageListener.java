package cfm.link;

import cfm.message.Message;

/**
 * Receives whole messages parsed from a link's data, after registering with addMessageListener.
 */
public interface MessageListener  extends LinkListener {

   /**
    * This method recieves interpreted message from the data that flows through
    * this link. It should parse data as far as needed to determine what message
    * type has been recieved and then calle notify messageListeners so they can
    * be notified of the event if requested.
    * <p>
    * Classes implementing this interface should recieve data in chunks, not byte
    * by byte.
    *
    * @param data array of incoming byte data containing that carrying the data
    * component of a message.
    */
   public void recieveLinkMessage( Message data);

}
