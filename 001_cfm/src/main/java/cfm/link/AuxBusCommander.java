package cfm.link;

import cfm.MasterTask;
import cfm.constant.AuxConstants;
import cfm.constant.PlusConstants;
import cfm.devicetask.MessageQueue;
import cfm.message.AuxBusMessage;
import cfm.message.Message;
import cfm.message.MessageValidator;
import cfm.message.PlusMessage;
import cfm.viewer.AbstractTextViewer;

import org.galletia.util.Hex;
import org.galletia.util.Unsigned;

import version.PlusVersion;

public class AuxBusCommander
{
	private final MessageQueue queue;
	private final Link link;
	private final AbstractTextViewer display;
	private final Bridge bridge;
	
	public AuxBusCommander( Link link, Bridge bridge, MessageQueue queue )
	{
		this.link = link;
		this.queue = queue;
		this.bridge = bridge;
		display = MasterTask.getInstance().getDisplay();		
	}
	

	public boolean safeStartBootLoader( Portal<?> portal )
	{
		boolean result = false;
		try
		{
			result = startBootLoader( portal );
		}
		catch ( InterruptedException ex )
		{
			display.println( "effort to start boot loader was interrupted on portal: " + portal );
			bridge.stop();
			Thread.currentThread().interrupt();
		}
		return result;
	}
	
	private boolean startBootLoader( Portal<?> portal ) throws InterruptedException
	{
		// The portal's value must be an Integer aux bus address.
		int auxAddress = (Integer) portal.getPortal();
		byte data[] = { AuxConstants.COMMAND_BOOT_START };
		Message message = new AuxBusMessage( data, auxAddress );
		link.setMessage( new AuxBusMessage() );
		// The queue is cleared before each send, so the poll below sees only replies to this
		// command.
		queue.clear();
		link.sendMessage( message );
		// Waits 200 ms before the bridge moves to 115200, then parses PlusMessages from the boot
		// loader.
		Thread.sleep( 200 );
		bridge.setBaudRate( 115200 );
				
		link.setMessage( new PlusMessage() );
		queue.clear();
		
		Thread.sleep( 500 );
		
		Message reply = queue.poll();
		// A reply of type 0x06 means the boot loader sent its sync; either way the result is only
		// logged and the method still returns true.
		if ( reply != null && reply.type == PlusConstants.MESS_TYPE_ACKNOWLEDGE )
		{
			display.println( "Boot loader started and is sending syncing signal" );
		}
		else
		{
			display.println( "Boot loader failed to send synching signal" );
		}
		
		// Byte 6 is sent back after the sync check whether or not the sync was seen.
		byte data2[] = { PlusConstants.MESS_TYPE_ACKNOWLEDGE };
		message = new PlusMessage( data2 );
		link.sendMessage( message );
		
		Thread.sleep( 210 );
				
		return true;
	}

	
	/**
	 * Asks the device to send its Firmware Version.  The device may respond with
	 * a 2 or 4 byte response.  If the response is only two bytes, the remaining
	 * parts of the Version (i.e. Preview and BootUp bytes) are initialized to 0.
	 * The Version is extracted and returned.
	 * 
	 * @param auxAddress the aux bus address of the device.
	 * @return PlusVersion the Version of the device.  Null if not such Version
	 * is their or if they achieved an error while communication with the PTE.
	 * 
	 */
	
	public PlusVersion getVersion( int auxAddress ) throws InterruptedException
	{
		Message reply = robustSend( AuxConstants.COMMAND_VERSION, auxAddress, 2 );
		if ( reply == null )
		{
			display.println( "No response to AUX Version on port address: " + auxAddress );
			return null;
		}

		byte parms[] = reply.getParameters();
		if ( parms == null )
		{
			display.println( "returning null because reply has parameter array that is null after call get Version" 
							 + MasterTask.NEW_LINE + reply );
			
			return null;
		}
		
		int length = reply.getParameters().length;
		PlusVersion result;

		// Four or more parameter bytes are read as one big-endian int; two or three bytes use the
		// first two with the last part set to 0; fewer return null.
		if ( length > 3 )
		{
			result = new PlusVersion( Unsigned.toIntBE( reply.getParameters(), 0, 4 ) );
		} 
		else if ( length > 1)
		{
			result = new PlusVersion( reply.getParameters()[0], reply.getParameters()[1], 0 );
		}
		else
		{
			display.println( "Recieved response to Version, that was too short." + Hex.toHexString( reply.getData() ) );
			return null;
		}
		return result;
	}
	
	
	public Integer getModel( int auxAddress ) throws InterruptedException
	{
		Message reply = robustSend( AuxConstants.COMMAND_MODEL, auxAddress, 2 /* trialsCount */ );
		if ( reply == null )
		{
			display.println( "No response to AUX model on port address: " + auxAddress );
			return null;
		}
		if ( reply.getParameters().length < 1 )
		{
			display.println( "Recieved response to Model, that was too short." + Hex.toHexString( reply.getData() ) );
			return null;
		}
		return Unsigned.toInt( reply.getParameters()[ 0 ] );
	}
	

	/**
	 * Send a Warning to an HC device as to the position of the gear setting
	 * switch.
	 *  
	 * @param auxAddress the destination of the auxMessage
	 * 
	 * @param warning the warning to be sent.
	 * 
	 * @return true if recieved a wel formed message
	 */
	
	public boolean sendWarning( int auxAddress, int warning ) throws InterruptedException
	{
		byte command[] = { AuxConstants.COMMAND_WARN_USER, (byte) warning };
		Message reply = sendAuxCommand( command, auxAddress );
		
		if ( reply == null )
		{
			display.println( "No response to 'warn HC user' command" );
			return false;
		}
		
		// A reply longer than 6 bytes is treated as a failure, not an acknowledgement.
		if ( reply.getData().length > 6 )
		{
			display.println( "Recieved Response to Warn, that was too long." + Hex.toHexString( reply.getData() ) );
			return false;
		}
		return true;
	}
	
	
	/**
	 * Send an AUX Bus command to an auxillary device via the bridge device
	 * 
	 * @param command  the command's data to be included in the message
	 * @param destination the integer representation of the destination address
	 * @param timeOut how long to wait for the reply
	 * @return null if no response is recieved within timeOut
	 * @throws InterruptedException 
	 */
	
	public AuxBusMessage sendTimedAuxCommand( byte command[], int destination, int timeOut ) throws InterruptedException
	{
		AuxBusMessage message = new AuxBusMessage( command, destination );
		// The link must parse aux bus messages to get the reply, so the parser is set before
		// sending.
		link.setMessage( new AuxBusMessage() );
		queue.clear();
		link.sendMessage( message );
		// Returns null when nothing arrives within timeOut.
		return (AuxBusMessage) queue.poll( timeOut );
	}
	
	public AuxBusMessage sendAuxCommand( byte command, int destination ) throws InterruptedException
	{
		byte data[] = { command };
		return sendTimedAuxCommand( data, destination, 250 );
	}
	
	public AuxBusMessage sendAuxCommand( byte command[], int destination ) throws InterruptedException
	{
		return sendTimedAuxCommand( command, destination, 250 );
	}	
	
	
	/**
	 * Broadcasts auxCommand and listens for reply (250 ms per try).
	 * Repeats until a response is Recieved or trialsCount tries have
	 * been made.
	 * 
	 * @param command  the command's data to be included in the message
	 * @param destination the integer representation of the destination address
	 * @param trialsCount  number of trails to try broadcast and listen
	 * @return the AUX response; or null if no tries were successful
	 * @throws InterruptedException
	 */
	
	public AuxBusMessage robustSend( byte command[], int destination, int trialsCount ) throws InterruptedException
	{
		AuxBusMessage result = null;

		// A trialsCount of zero or less sends nothing and returns null.
		while ( result == null && trialsCount > 0 )
		{
			trialsCount--;
			result = sendAuxCommand( command, destination );
			if ( result == null )
			{
				display.println( "did not get correct response from Aux device.  Attepmpts remaining: "
							     + trialsCount );
			}
		}
		return result;
	}	
	
	public AuxBusMessage robustSend( byte command, int destination, int trialsCount ) throws InterruptedException
	{
		byte data[] = { command };
		return robustSend( data, destination, trialsCount );
	}	
	
	/**
	 * Sends AuxCommands to the destination and validates the reply.
	 * Recomands and listens if the validation test fails until the trial 
	 * counter reaches zero.
	 * 
	 * @param command the command byte to be sent
	 * @param destination the destination
	 * @param validator the validation method
	 * @return null if no reply could be verified
	 * @throws InterruptedException
	 */
	
	public AuxBusMessage getValidatedResponse
	( 
		byte command, 
		int destination, 
		MessageValidator validator
	)
	throws InterruptedException
	{
		byte data[] = { command };
		return getValidatedResponse( data, destination, validator );
	}
	
	public AuxBusMessage getValidatedResponse
	( 
			byte command[], 
			int destination, 
			MessageValidator validator
	)
	throws InterruptedException
	{
		int trialsCount = 3;
		// Makes three attempts; a missing reply and a failed validation each use one.
		while ( trialsCount > 0 )
		{
			trialsCount--;
			AuxBusMessage reply = sendAuxCommand( command, destination );
			if ( reply != null )
			{
				if ( validator.validate( reply ) ) 
				{
					return reply;
				}
				else
				{
					display.println( "recieved AuxBusMessage did not pass validation.  Attempts remaining: " + trialsCount );
				}
			}
		}
		return null;
	}
	
	public boolean setBaudRate( int baudRate ) throws InterruptedException
	{
		return bridge.setBaudRate( baudRate );
	}
}
