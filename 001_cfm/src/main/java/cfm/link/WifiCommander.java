/*
 * Sends text commands over a Link and waits for a text reply from the device. The first command
 * registers this object as a data listener, and receiveLinkData then appends every incoming chunk
 * to one shared byte buffer. sendCommand clears that buffer, sends the command, and polls the
 * buffer every 10 ms for up to 2750 ms until one of the expected replies appears. robustSend
 * repeats timed-out sends. The listener is removed by release, which the caller can invoke or
 * which happens by itself once more than 5000 bytes pile up.
 */
package cfm.link;

import cfm.MasterTask;
import cfm.viewer.AbstractTextViewer;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.galletia.util.Hex;

public class WifiCommander implements DataListener
{
final private AbstractTextViewer display;
final private AbstractTextViewer linkDisplay;
/**
 * Written on the link's receive path and read and reset by sendCommand.
 */
final private ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
final private Link link;
/**
 * Read and changed only inside the synchronized acquire and release, so repeated calls never
 * register the listener twice.
 */
private boolean attached = false;
/**
 * Holds the text that matched the last command, or the raw reply when no reply was expected;
 * otherwise it is null.
 */
public String acceptedString;

public WifiCommander(AbstractTextViewer display, Link link)
    {
    super();
    this.display = display;
    this.linkDisplay = MasterTask.getInstance().getLinkDisplay();
    this.link = link;
    }

@Override
public void receiveLinkData(byte[] data)
    {
    display.println("recieved data");
    byteStream.write(data, 0 ,data.length);
    // Nothing empties the buffer between commands, so unread data keeps growing; above 5000 bytes
    // the listener detaches. A later command re-attaches it and resets the buffer.
    if (byteStream.size() > 5000)
	{
	display.println("WARNING: Unused WifiCommander has unsubscribed. ------------");
 	release();
	}
    
    }

public synchronized void release()
    {
    if (attached)
	{
	link.removeDataListener(this);
	attached = false;
	}
    }

private synchronized void acquire()
    {
    if (!attached)
	{
	link.addDataListener(this);
	attached = true;
	}
    }

boolean detectEcho() throws InterruptedException
    {
    acquire();
    // Makes a single attempt and succeeds only if the text "hasEcho" comes back.
    return robustSend("hasEcho", "hasEcho", 1);
    }

public int command(String command,final String... expectedReplies) throws InterruptedException
    {
    acquire();
    return robustSend(command, expectedReplies, 3);
    }

public boolean command(String command,final String expectedReply) throws InterruptedException
    {
    acquire();
    return robustSend(command, expectedReply, 3);
    }

private boolean robustSend(String command,final String expectedReply, int attempts) throws InterruptedException
    {
    String[] replies = {expectedReply};
    int result = robustSend(command, replies, attempts);
    // Only a match on the single reply (index 0) counts; a timeout returns 1 and gives false.
    return (result == 0);
    //returns 0 for first entry, 1 for second, etc.  > rely-1 for no reply.
    }

/** 
 * 
 * @param command
 * @param expectedReplies
 * @param attempts
 * @return -1 for no reply given, -2 for nothing received, 0 for first entry, 1 for second, etc.  >= expectedReplies.length for error. 
 * @throws InterruptedException
 */
private int robustSend(String command, String[] expectedReplies, int attempts) throws InterruptedException
    {
    int retryCount = 0;
    int result;
    do
	{
	result = sendCommand(command, expectedReplies);
	// -1 and -2 come back only when expectedReplies is empty, so only a timeout (result equal to
	// the length) is retried. For example, with 3 attempts that all time out there are three
	// sends, and the length is returned.
	if (result < expectedReplies.length)
	    {
	    return result;
	    }
	else
	    {
	    retryCount++;
	    display.println("retry count " +retryCount + " of " + attempts + " failed.");
	    }
	} while (retryCount < attempts);
    return result;
    }

private int sendCommand(final String command,final String[] expectedReplies) throws InterruptedException
    {
    final long TIME_OUT = 2750;
    display.println("WifiCommander sending command: " + command);
    // Clears leftovers so stale bytes cannot match this command's reply.
    byteStream.reset();
    link.sendData(command.getBytes(Charset.forName("ISO-8859-1")));
    final int REPLY_COUNT = expectedReplies.length;
    acceptedString = null;
    long endTime = System.currentTimeMillis() + TIME_OUT;
    //acceptedString stays null on every exit of this function except those that return received data.
    int length = 0;
    String dataSoFar;
    do
	{
	Thread.sleep(10);
	try
	    {
	    dataSoFar = byteStream.toString("ISO-8859-1");
	    }
	catch (UnsupportedEncodingException ex)
	    {
	    // acceptedString null
	    return REPLY_COUNT;
	    }
	// The buffer is scanned again only when new bytes have arrived.
	if (length != dataSoFar.length())
	    {
	    length = dataSoFar.length();
	    linkDisplay.println("Network Recieved more data : " + dataSoFar
		    + "  : HEX_bytes = " + Hex.toHexString(byteStream.toByteArray()));
	    if (REPLY_COUNT > 0)
		{
		for (int i = 0; i < REPLY_COUNT; i++)
		    {
		    // A match may sit anywhere in the accumulated text, so an echo or prefix before the
		    // reply does not matter. Replies are tried in array order.
		    if (dataSoFar.contains(expectedReplies[i]))
			{
			// Drops the matched bytes so they are not seen by the next command.
			byteStream.reset();
			acceptedString = dataSoFar;
			display.println("returning with accepted string:  "+ acceptedString);
			return i;
			}
		    }
		}
	    }
	} while (System.currentTimeMillis() < endTime);
    //acceptedString null
    if (REPLY_COUNT > 0)
	{
	display.println("WiFi module did not give epected reply to " + command
		+ " Found: " + dataSoFar + ":  Expected: "
		+ Arrays.toString(expectedReplies));
	return REPLY_COUNT;
	}
    else if (length > 0)
	{
	// With no expected replies the call always waits the full timeout, then returns what arrived
	// with -1, or -2 if nothing came.
	display.println("no expected reply was provided. returning with recieved data in outupt field. "+MasterTask.NEW_LINE 
		+ "outupt : "+dataSoFar);
	acceptedString = dataSoFar;
	return -1;
	}
    else
	{
	return -2;
	}
    }
}
