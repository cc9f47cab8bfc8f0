package cfm.link;

/**
 * This interface specifies the functionality of a device which proxmety seperates 
 * the Aux bus from the rest of the the system.
 * 
 *
 */
public interface Bridge
{
	/**
	 * checks the is connected status.
	 * @return true if link is connected to the bridge device will use that link to
	 * change the baud rate.
	 */
	
	boolean isConnected();	
	
	/**
	 * attempts to start the Bridge.  Assumes the corect Link set.
	 * 
	 * Relies on the start() method which should be implemented by sub-classes.
	 * If start is interruppted, or unsucessfull, the connected status will be adjusted.
	 
	 * @return true if the link was started successfully.
	 */
	
	boolean safeStart();

	/**
	 * Start is the same as safeStart excpet
	 * that when it throw an iterruption it doesn't change the conencted status
	 * 
	 * @throws InterruptedException
	 */
	
	boolean start() throws InterruptedException;
	
	/**
	 * Stops the Pass Through controler.  When the Pass through is no longer being controled
	 * the state of the bridge device should be reset to its default state.  Returning
	 * to Bridge object to its default state.  The baud rate should be restored for all devices
	 * on the aux bus.
	 */
	
	void stop();
	
	/**
	 * Sets the baud rate of the bridge devices.  The implementation 
	 * is responsible for safly and effectivly changing the baud rate.  
	 * Necessary commanding of the bridge for the baud rate change 
	 * must be facilitated.  If the baud rate is unsuccessfully set, 
	 * the baud rate field should not be updated. i.e. baudRate should remain its
	 * current state.  
	 * <BR>
	 * Setting the baud rate to be equal to the value of the baudRate field is allowed.
	 * 
	 * @param baudRate the new baud rate to be set.
	 * @throws InterruptedException
	 */
	
	boolean setBaudRate( int baudRate ) throws InterruptedException;

	/**
	 * Broad description of the Link type from which data is forwared
	 * 
	 * @return type the Link type
	 */
	
	Link.Type getType();	
}
