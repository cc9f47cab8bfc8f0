/*
 * Receives raw bytes from a connection, strips the echo of the last sent message and a possible
 * leading 0xFF, then hands copies to data listeners and parses them into messages for message
 * listeners. Two parsers of the same message kind run side by side: reply, fed by
 * distributeLinkData, delivers messages, while reply2, fed by receiveLinkData, only logs
 * diagnostics and records in isMessageValid whether its parse completed. sendMessage records the
 * expected echo and arms the 0xFF check before the bytes go out. setMessage must be called before
 * any data arrives or getMessage is called, because reply starts out null.
 */
package cfm.link;

import cfm.FileProperties;
import cfm.MasterTask;
import cfm.NamedThreadFactory;
import cfm.PersistentExecutor;
import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.viewer.AbstractTextViewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadFactory;

import javax.swing.event.EventListenerList;

import org.galletia.util.AsciiStrings;
import org.galletia.util.ErrorCode;
import org.galletia.util.Hex;

/**
 * A link is an a physical/virtual connection between the PC and some hardware.
 * A Link recieves data and forwards that data to any DataListeners
 * 
 * 
 */

public abstract class AbstractLink implements Link, DataListener
{
	final ArrayList<Portal<?>> portalList = new ArrayList<Portal<?>>();
	protected Portal<?> activePortal;
	final EventListenerList listenerList = new EventListenerList();
	ErrorCode seekError;
	boolean isConnected = false;
	protected boolean messageParsingEnabled = true;
	private Message reply;
	/**
	 * Default parser used by receiveLinkData; setMessage replaces it with a fresh message of the
	 * same kind as reply.
	 */
	protected Message reply2 = new PlusMessage();
	/**
	 * Set only by receiveLinkData, and read by distributeLinkData just to choose its log text when
	 * reply fails or parsing is off.
	 */
	private boolean isMessageValid = false;
	AbstractTextViewer display;
	AbstractTextViewer linkDisplay;	
	boolean acquireLock = false;	
	private final ThreadFactory monitorThreads;
	PersistentExecutor executor;
	
	/**
	 * Bytes still expected back as echo; empty means nothing to strip. It is only swapped under
	 * echoDataLock, because sending and receiving can run on different threads.
	 */
	protected byte[] expectedEchoData = new byte[0];
	private final Object echoDataLock = new Object();
	protected boolean linkHasEcho = false;
	/**
	 * Volatile because sendMessage sets it and the receive path clears it, on different threads.
	 */
	volatile boolean isPrependedBytePossible = false;

	protected final static FileProperties config = new FileProperties( "linkConfig.ini", "cfm/resources/linkConfig" );
	
	public AbstractLink( PersistentExecutor executor )
	{
		this.executor = executor;
		monitorThreads = new NamedThreadFactory( getType() + "_Monitor", true );
		configureDisplays();
	}
	
	/**
	 * Leaves the executor, the monitor thread factory and both displays null.
	 */
	public AbstractLink() 
	{
		this.executor = null;
		monitorThreads = null;
	}
	
	private void configureDisplays()
	{
		MasterTask mt = MasterTask.getInstance();
		display = mt.getDisplay();
		linkDisplay = mt.getLinkDisplay();		
	}
	
	@Override
	public ThreadFactory getMonitorThreadFactory()
	{
		return monitorThreads;
	}
	
	@Override
	public List<Portal<?>> getPortals()
	{
		// Read-only view that still shows later changes to portalList.
		return Collections.unmodifiableList( portalList );
	}


	@Override
	public Portal getActivePortal()
	{
		return activePortal;
	}
	
	protected void setActivePortal( Portal<?> portal )
	{
		activePortal = portal;
	}
	

	/**
	 * Returns the ErrorCode, which fascilated the receant seek.  Ptentialy null
	 * @return ErrorCode receant seek code
	 */
	@Override
	public ErrorCode getSeekError(){ return seekError; }

	/**
	 * Cancels all Scheduled and executing taks.  The link is closed, and 
	 * the acquire lock is released.
	 * @return List of all cancelled Runnable objects.
	 */

	@Override
	public List<Runnable> cancelAll(){
		// Order matters: queued and running tasks are cancelled first, then the connection is
		// closed and the acquire lock released.
		List<Runnable> result = executor.cancelAll();
		close();
		releaseLink();
		return result;
	}

	/**
	 * Terminates all tasks immediately.  Waiting for cancellation.  The link is closed and the
	 * acquire lock is released.  All listeners are removed
	 */

	@Override
	public void terminate(){
		executor.terminate();
		// getListeners returns an array copy, so removing entries while looping over it is
		// allowed.
		DataListener dl[] = listenerList.getListeners( DataListener.class );
		for (DataListener l : dl) 
		{
			listenerList.remove( DataListener.class, l );
		}
		MessageListener ml[] = listenerList.getListeners( MessageListener.class );
		for (MessageListener l : ml)
		{
			listenerList.remove( MessageListener.class, l );
		}
		close();
		releaseLink();
	}	

	@Override
	public void addDataListener( DataListener listener )
	{
		listenerList.add( DataListener.class, listener );
	}

	@Override
	public void addMessageListener( MessageListener listener )
	{
		listenerList.add( MessageListener.class, listener );
	}

	@Override
	public void removeDataListener( DataListener listener )
	{
		listenerList.remove( DataListener.class, listener );
	}

	@Override
	public void removeMessageListener( MessageListener listener )
	{
		listenerList.remove( MessageListener.class, listener );
	}
	
	@Override
	public Message getMessage()
	{
		// Callers get a copy, so they never see the live parser change as more data arrives.
		return reply.getCopy();
	}

	@Override
	public void setMessage ( Message message )
	{
		reply = message;
		// reply2 becomes a fresh parser of the same message kind, so both parsers read the same
		// format.
		reply2 = message.getNewMessage();
	}

	@Override
	public void setAcquireLock( boolean newSetting )
	{
		acquireLock = newSetting;
	}

	@Override
	public boolean isConnected()
	{
		return isConnected;
	}
	
	@Override
	public void execute( Runnable task )
	{
		executor.execute( task );
	}
	
	void distributeLinkData( byte rawData[] )
	{
		linkDisplay.println( "Recieved " + rawData.length + " bytes of data at the " + getType() + " Link." );
		byte data[] = rawData;
		
		// Strips the longest matching prefix of data against the expected echo. For example, echo
		// {A,B,C} with data {A,B,X,Y} gives i=2, sends {X,Y} on and leaves {C} expected. With data
		// {A,B,C,D}, i=3 clears the echo and passes {D}. An echo may therefore be consumed across
		// several chunks.
		if ( linkHasEcho )
		{
			synchronized ( echoDataLock )
			{
				if( expectedEchoData.length != 0 )
				{			
					int echoLength = expectedEchoData.length;
					int dataLength = data.length;
					int minLength = echoLength;
					if ( minLength > dataLength ) minLength = dataLength ;
					int i;
					for 
					( 
						i = 0; 
						i < minLength && expectedEchoData[i] == data[i]; 
						i++ 
					);
					
					if ( i != 0 )
					{
						String s = "deleting expected echo: " + Hex.toHexString( data, 0, ( (i < 60 )? i : 30 ) );
						linkDisplay.println( s );
						data = Arrays.copyOfRange( rawData, i, dataLength );
						if ( i >= echoLength )
						{
							expectedEchoData = new byte[0];
						}
						else 
						{
							expectedEchoData = Arrays.copyOfRange( expectedEchoData, i, echoLength );
						}
						linkDisplay.println( "remaingin Data: " + Hex.toHexString( data ) );
						
						// A chunk made up only of echo bytes reaches no listeners.
						if ( data.length == 0 )
						{
							linkDisplay.println( "echo deletion has left data[] empty.  Skipping Listerner notification." );
							return;
						}
					}
				}
			}
		}
			
		// Only the first non-empty chunk after a send is checked. The flag is cleared whether or
		// not 0xFF is found.
		if ( isPrependedBytePossible && data.length > 0 )
		{
			isPrependedBytePossible = false;
			if ( data[0] == (byte) 0xFF )
			{
				data = Arrays.copyOfRange( data, 1, data.length );			
				linkDisplay.println( "deleting 0xFF from begining of package");			
				if( data.length == 0 )
				{
					linkDisplay.println( "deleting 0xFF has left data[] empty.  Skipping Listerner notification." );
					return;
				}						
			}
		}
		
		DataListener dataList[] = listenerList.getListeners( DataListener.class ); 
		for( DataListener l : dataList )
		{
			// Each listener gets its own clone, so changes one listener makes can't reach another
			// or the parser. If this link is registered as a listener, its receiveLinkData runs
			// here, before reply parses the same bytes.
			l.receiveLinkData( data.clone() );
		}
		
		// With parsing off, data listeners are still fed but reply is not, so message listeners
		// get nothing.
		if ( !messageParsingEnabled ) 
		{
			if( isMessageValid )
			{			
				display.println( "completed message recieved when parsing disabled.  Message listeners were not notified.--------------------");		
			}
			else
			{
				display.println( "Data recieved when Message Parsing disabled.  No parsing for message lisenters" );
			}
			return;
		}
		// A non-null code means no complete message yet, including partial data, so bytes build up
		// in reply until it returns null.
		ErrorCode errorCode = reply.appendData( data );
		if( errorCode != null )
		{
			// This is only logged when reply2 judged the same bytes a valid packet and reply did
			// not.
			if ( isMessageValid )
			{
				Message replyCopy = reply.getCopy(), reply2Copy = reply2.getCopy();	
				display.println( "LOW LEVEL PARSING ERROR:   results of reply and reply2 don't match.  Message lost. ---------------------" );
				display.println( "reply: " + replyCopy + "\r\n" + reply2Copy );
				display.println( "Error code :   " + errorCode );
			}
			return;
		}
		linkDisplay.println( getType() + " Delivering Message to Listeners.  " + 
							 "Length = " + reply.length + " : " + reply );
		MessageListener messageList[] = listenerList.getListeners( MessageListener.class );
		for( MessageListener l : messageList )
		{
			l.recieveLinkMessage( reply.getCopy() );	
		}
		// reply is replaced by an empty message of the same kind so the next packet starts clean;
		// listeners already hold copies.
		reply = reply.getNewMessage();

	}

	/**
	 * extract the data[offset, offset+length) block of the array and 
	 * tries to send it.  
	 * 
	 * 
	 * 
	 * @param data
	 * @param offset
	 * @param length
	 * @return the result of sending the extracted block
	 */
	
	@Override
	public int sendData( byte data[], int offset, int length )
	{
		// length must be at least 1 and the block must end inside the array. For example, with 10
		// bytes, offset 4 and length 6, bytes [4,10) are sent.
		if ( data == null || length < 1 || offset + length > data.length )
		{
			throw new IllegalArgumentException( "Bad argument sendData" );
		}
		
		return sendData( Arrays.copyOfRange( data, offset, offset+length ) );
	}
	
	
	/**
	 * Try to send a message.  The message's data is recorded as the expected echo.  
	 * @param message
	 * @return the result of sending the message's data
	 */
	
	@Override
	public int sendMessage( Message message )
	{
		if ( message == null ) throw new IllegalArgumentException( "can't transmit a null message" );
		byte messageData[] = message.getData();
		// The echo is recorded before the bytes are sent, so a reply that arrives quickly is
		// already stripped.
		synchronized ( echoDataLock )
		{
			expectedEchoData = messageData;
		}
		isPrependedBytePossible = true;
		return sendData( message.getData() );
	}

	
	@Override
	public int getMaximumPacketSize()
	{
		return 0;
	}

	@Override
	public void receiveLinkData( byte[] newData )
	{
		int length = newData.length;
		// The flag is cleared before the parsing check, so it stays false while parsing is
		// disabled.
		isMessageValid = false;

		if ( !messageParsingEnabled )
		{
			display.println( "recieved data while parsing was disabled" );
			return;
		}
		
		reply2.appendData( newData );

		
		// oldData holds bytes the parser dropped as an incomplete packet. It is logged once and
		// then cleared so it is not reported again.
		if ( reply2.oldData != null )
		{
			linkDisplay.println( ":AL: " + getType() + " Link discarding partial packet:  " + Hex.toHexString(reply2.oldData) );
			reply2.oldData = null;
		}
		
		String outString = 
			":AL: rec'd Link data " + 
			" length = " + length + " " + 
			Hex.toHexString( newData, 0, ( ( length > 60 )? 60 : length ) )+
			"  __ Reply = " + reply2.toString( 120 ) +			"  New Data as text: " +
			AsciiStrings.fromAsciiBytes( newData );
		
		
		linkDisplay.println( outString );

		if ( reply2.isValid )
		{
			isMessageValid = true;
			if ( !linkDisplay.isPaused() )
			{
				outString = ":AL:  Valid Packet: " + 
				" length = " + reply2.length + " " + 
				reply2.toString( 60 );
				linkDisplay.println( outString );
			}
		         // After a valid packet, reply2 starts over with a new message of reply's kind.
		         reply2 = reply.getNewMessage();
		}
		else
		{
			// Partial data is kept in reply2 to wait for more bytes. Any other error throws the
			// buffered bytes away.
			if ( reply2.error.equals( Message.INSUFFICIENT_DATA ) ) return;
			
			linkDisplay.println( "Parser says: " + reply2.error );
			
			if ( reply2.error.equals( Message.INVALID_INTERNAL_LENGTH ) )
			{
				linkDisplay.println( ":AL:  INVALID internal packet Length: " + Integer.toHexString( reply2.length ) );	
			}
			
			
			outString = ":AL:  INVALID packet. " + 
			   " length = " + reply2.getData().length + " " +
			   reply2.toString( 120 );			
			
			linkDisplay.println( outString );
			
		    reply2 = reply.getNewMessage();
		}
	}
	
	@Override
	public void enableMessageParsing( boolean enabled )
	{
		messageParsingEnabled = enabled;
		linkDisplay.println( "message parsing = " + enabled );
	}
	
/**
 * The is the value returned to programs that don't require the bootcode
 */
	
	@Override
	public byte getBootUpdateCode()
	{
		return 3;
	}
	
	@Override
 	public String toString()
	{
		return this.getType().toString();
	}	

	
}
