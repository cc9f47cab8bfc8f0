package cfm.link;

import cfm.devicetask.MessageQueue;
import cfm.viewer.AbstractTextViewer;

/**
 * Abstract base class for objects which set and change the baud rate of 
 * bridge devices (devices which proxymetly seperate the PC and the Aux bus)
 * 
 * It is important to note that the baud rate doesn't refer to the speed of the
 * communication between the Bridge and the PC,  but the baud rate to the devices
 * on the aux bus.
 * 
 *
 */
public abstract class AbstractBridge implements Bridge
{
	protected int baudRate;
	final Link link;
	final MessageQueue queue;
	final AbstractTextViewer display;
	boolean isConnected = false;
	
	/**
	 * Abstract constructor for objects that interact with, and change baud rates
	 * on a bridge device.
	 * 
	 * @param link Link currently using as data channel
	 * @param queue object to listen for AuxBusMessages.  It is used when bridge
	 * devices must communicate with other aux devices
	 * @param display viewer for status output
	 */
	
	public AbstractBridge( Link link, MessageQueue queue, AbstractTextViewer display )
	{
		this.link = link;
		this.queue = queue;
		this.display = display;
	}
	
	/**
	 * checks the is connected status.
	 * @return true if link is connected to the bridge device will use that link to
	 * change the baud rate.
	 */
	@Override
	public boolean isConnected()
	{
		return isConnected;
	}
	
	/**
	 * attempts to start the Link.  
	 * 
	 * Relies on the start() method which should be implemented by sub-classes.
	 * 
	 * @return true if the link was started successfully.
	 */
	
	@Override
	public boolean safeStart()
	{
		// Stays false when start() is interrupted, so an interrupted start reports failure.
		boolean result = false;
		try
		{
			result = start();
		}
		catch ( InterruptedException ex )
		{
			// An interrupted start is undone through stop(), which also restores the default baud
			// rate, and the interrupt flag is set again for callers up the stack.
			stop();
			Thread.currentThread().interrupt();		
		}
		return result;		
	}
	
	@Override
	public boolean start() throws InterruptedException
	{
		// The base bridge needs no handshake, so starting only marks it connected.
		isConnected = true;
		return true;
	}
	
	@Override
	public void stop()
	{
		// Before dropping the connected flag, a rate other than 19200 is put back to 19200, so the
		// next user of the bus finds the default rate; an interrupt during that reset is
		// re-flagged rather than thrown.
		if ( baudRate != 19200 ) try
		{
			setBaudRate( 19200 );
		}
		catch ( InterruptedException ex )
		{
			Thread.currentThread().interrupt();
		}	
		isConnected = false;
	}
	
	/**
	 * Causes the current thread to sleep for at least the specified duration.
	 * If the interrupted state is set the sleep is canceled, and the interrupted
	 * state is re-set.
	 * @param duration, the duration to sleep
	 * @return true if the sleep was interrupted
	 */
	
	protected boolean safeSleep( int duration )
	{
		try
		{
			// Waits at least duration milliseconds; on interrupt a message is logged and the flag
			// is restored instead of propagating the exception.
			Thread.sleep( duration );
			return false;
		} 
		catch ( InterruptedException ex )
		{
			display.println( "thread interrupted while communicating with Pass Through Engine." );
			Thread.currentThread().interrupt();
			return true;
		} 
	}
}
