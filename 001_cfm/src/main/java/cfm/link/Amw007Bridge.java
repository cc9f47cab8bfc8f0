/*
 * Sets the baud rate with an aux bus command instead of the inherited WiFi text commands. While
 * the command runs, the link's parser is swapped to AuxBusMessage and a private queue listens for
 * the acknowledgement; the previous parser and listener state are restored afterwards.
 */
package cfm.link;

import cfm.constant.AuxConstants;
import cfm.devicetask.MessageQueue;
import cfm.message.AuxBusMessage;
import cfm.message.Message;
import cfm.viewer.AbstractTextViewer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Bridge which sets the baud rate of the Kinetis Pass Through Engine by
 * sending an AuxBusMessage and listening for the acknowledgement with a
 * MessageQueue object.
 * 
 *
 */

public class Amw007Bridge extends Amw106Bridge
{
	public Amw007Bridge
	( 
			Link link,
			MessageQueue queue,
			AbstractTextViewer display, 
			NetworkPortal port3000
	)
	{
		super( link, queue, display, port3000 );
	}	
	
	@Override
	public boolean setBaudRate( int baudRate ) throws InterruptedException
	{
		// This replaces the inherited WiFi text-command path.
		return setKinetisBaud( baudRate );
	}
	
	boolean setKinetisBaud( int baudRate ) throws InterruptedException
	{
		// The current parser is saved so the finally block can put it back.
		Message oldMessage = link.getMessage();
		
		MessageQueue auxQueue = new MessageQueue();
		try
		{		
			display.println( "Setting KinetisBridge buad rate: " + baudRate );
			link.setMessage( new AuxBusMessage()  );
			link.addMessageListener( auxQueue );
			AuxBusCommander auxCommander = new AuxBusCommander( link, this, auxQueue );
			// Five bytes: the command byte, then the rate as a big-endian int. For example, 115200
			// (0x1C200) becomes 00 01 C2 00.
			byte commandData[] = ByteBuffer.allocate( 5 ).order( ByteOrder.BIG_ENDIAN ).put( AuxConstants.COMMAND_BRIDGE_BAUD_RATE ).putInt( baudRate ).array(); 
			// Sent to aux address 0 with up to two tries of 250 ms each. A null result means
			// neither try got a reply.
			AuxBusMessage auxMessage = auxCommander.robustSend( commandData, 0, 2 );
			if ( auxMessage != null )
			{
				display.println( "recieved acknowlegment from Kinetis PTE" );
				return true;
			}
			else
			{
				display.println( "didn't recieve acknowledge from PTE <---------Error <------------" );
				return false;
			}
		}
		finally
		{
			// This runs on success, failure or interruption. It pauses 200 ms before removing the
			// queue and restoring the old parser.
			safeSleep( 200 );
			link.removeMessageListener( auxQueue );
			link.setMessage( oldMessage );
		}
	}	
}
