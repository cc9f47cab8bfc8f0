package cfm.link;

import cfm.devicetask.MessageQueue;
import cfm.viewer.AbstractTextViewer;

import org.galletia.util.ErrorCode;

/**
 * Bridge which changes the baud rate of the WiFi module by sending text
 * commands to it over port 3000.
 * 
 *
 */

public class Amw106Bridge extends AbstractBridge
{
	private final NetworkPortal port3000;
	
	/**
	 * Constructor must be called when controlling a AMW of rev. v 1.0.6
	 * @param link Link currently using as data channel
	 * @param queue object to listen for AuxBusMessages.  It is used when bridge
	 * devices must communicate with other aux devices
	 * @param display viewer for status output
	 * @param port3000 portal used to command the WiFi module
	 */
	
	public Amw106Bridge
	( 
			Link link,
			MessageQueue queue,
			AbstractTextViewer display, 
			NetworkPortal port3000
	)
	{
		super( link, queue, display );
		this.port3000 = port3000;
	}
	
	@Override
	public boolean setBaudRate( int baudRate ) throws InterruptedException
	{
		return setWifiBaudRate( baudRate );
	}
	
	boolean setWifiBaudRate( int baudRate ) throws IllegalStateException
	{
		display.println( "Changing WiFi module baud rate: " + baudRate );
		WifiCommander wifiCommander = new WifiCommander( display, link );
		// The current portal is remembered so the link can return to it after talking to the
		// module on port 3000.
		Portal<?> oldPortal = link.getActivePortal();
		ErrorCode errorCode = acquireNewPort( port3000 );
		if ( errorCode != null )
		{
			// On failure the old portal is reacquired before throwing, so the link is not left
			// without a port.
			acquireNewPort( oldPortal );
			throw new IllegalStateException( "Unable to acquire port 3000.  Link may be in invalid state.  ErrorCode = " + errorCode );		
		}
		
		link.open( port3000 );
		boolean result = setWifiBaudSafely( wifiCommander, baudRate, oldPortal );
		// Port 3000 is released and the old portal reacquired even when the baud command failed;
		// errors from that are thrown only after clean-up and a 200 ms settle.
		errorCode = acquireNewPort( oldPortal );
		wifiCommander.release();
		link.enableMessageParsing( true );
		safeSleep( 200 );				
		
		if ( errorCode != null )
		{
			throw new IllegalStateException( "Unable to re-acquire port 2000. " +
										     "  ErrorCode = " + errorCode );		
		}
		
		return result;
	}
	
	private boolean setWifiBaudSafely( WifiCommander wifiCommander, int baudRate, Portal<?> oldPortal ) throws IllegalStateException
	{
		try 
		{
			// Parsing is switched off because the module replies in text, not framed messages;
			// setWifiBaudRate turns it back on.
			link.enableMessageParsing( false );
			// The second command runs only if the first returns its expected reply; the baudRate
			// field changes only when both succeed.
			if 
				( 
					wifiCommander.command
					( 							
							"set uart.baud 0 " + Integer.toString( baudRate ) + "\r\n",
							"Set OK" 
					) 
					&&
					wifiCommander.command
					(
						"uart_update 0\r\n",
						"Success"
					)
				)
			{
				display.println( "successfully changed network baud rate." );
				this.baudRate = baudRate;
				return true;
			}
			else
			{
				display.println( "failed to change network baud rate" );
				return false;
			}
		} 
		catch ( InterruptedException ex )
		{
			display.println( "Interuppted while commanding Wifi in NetworkLink.setBuad()."  );
			Thread.currentThread().interrupt();
			return false;
		} 
	}	


	ErrorCode acquireNewPort( Portal<?> newPort )
	{
		// The link is closed and released before acquiring the new portal.
		link.close();
		link.releaseLink();
		return link.acquireLink( newPort );
	}
	
	@Override
	public Link.Type getType() { return Link.Type.PTE_WIFI; }
}
