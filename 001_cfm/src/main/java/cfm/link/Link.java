package cfm.link;

import cfm.device.Device;
import cfm.message.Message;

import java.util.List;
import java.util.concurrent.ThreadFactory;

import org.galletia.util.ErrorCode;

public interface Link extends DataListener {

   /**
    * Identifies the kind of link or bridge; the PTE values are pass through bridge types.
    */
   public enum Type{SERIAL,USB,NETWORK,ABSTRACT,PTE_HC, PTE_WIFI,PTE_KINETIS,PTE_USB,SIMPLE}

   public void enableMessageParsing( boolean enable);

   public void addDataListener( DataListener addMe);

   public void addMessageListener( MessageListener addMe);

   /**
    * Sets the message type that will be used to construct incoming message.
    * <p>
    * The link layer indicates subclasses of Message may be constructed and fed
    * data.  The type of message constructed depends on the link layer in use.
    *
    * @param m The message object used to construct incoming messages.
    */
   public void setMessage( Message m);

   public Message getMessage();

   public ThreadFactory getMonitorThreadFactory();

   public void removeDataListener( DataListener delMe);

   public void removeMessageListener( MessageListener delMe);

   public void buildPortalList();

   public List<Portal<?>> getPortals();

   public Portal<?> getActivePortal();

   public void execute( Runnable task);

   public List<Runnable> cancelAll();

   public void terminate();

   public byte getBootUpdateCode();

   public Type getType();

   /**
    * Reacquires a link that has been released so it can be held again.
    *
    * @param timeOutMs The number of milliseconds to wait for the acquire event
    * before timing out.
    * @return true if the link can be acquired within the waiting period.
    * @throws java.lang.InterruptedException
    */
   public boolean reacquireLink( long timeOutMs) throws InterruptedException;

   public ErrorCode acquireLink( Portal<?> newPortal);

   public ErrorCode releaseLink();

   public boolean open( Portal<?> portal);

   public void close();

   public boolean isConnected();

   /**
    * Returns null when no device is found; getSeekError then describes why.
    */
   public Device seekDevice( Portal<?> portal);

   /**
    * Sets the acquire lock: while it is set, acquiring the connected link again keeps its connection.
    */
   public void setAcquireLock( boolean newSetting);

   /**
    * Holds the reason for the last failed seek, or null after a successful one.
    */
   public ErrorCode getSeekError();

   public int sendData( byte[] data, int offset, int length);

   public int sendData( byte[] data);

   /**
    * This method sends the command contained in a message.
    *
    * @param command The message to be sent.
    * @return the result of the transmission.
    */
   public int sendMessage( Message command);

   public int getMaximumPacketSize();

   /**
    * @return the list of recent message send times.
    */
   public long[] getMonitorList();

   /**
    * @return the index into the monitor list of the most recently transmitted
    * message.
    */
   public int getMonitorIndex();

}
