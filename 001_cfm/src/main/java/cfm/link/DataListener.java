package cfm.link;

/**
 * Receives raw byte chunks from a link, before they are turned into messages.
 */
public interface DataListener extends LinkListener{

   /**
    * This method recieves notification of data that flows through this link.
    * It should parse data as far as needed to determine if the data creates a
    * Message object,   create the message object, and then call notify
    * messageListeners so they can be notified of the event if requested.
    * <p>
    * Classes implementing this interface should recieve data in chunks, not
    * byte by byte.
    *
    * @param data array of incoming byte data containing that carrying the data
    * component of a message.
    */
   public void receiveLinkData( byte[] data);

}
