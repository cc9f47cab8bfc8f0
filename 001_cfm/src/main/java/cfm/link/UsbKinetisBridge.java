/*
 * Changes the rate through KinetisBridge, records it here only when that call reports success, and
 * reports the link type as PTE_USB.
 */
package cfm.link;

import cfm.devicetask.MessageQueue;
import cfm.viewer.AbstractTextViewer;

/**
 * A Kinetis bridge reached over USB.
 */
public class UsbKinetisBridge extends KinetisBridge
{

public UsbKinetisBridge(Link link, MessageQueue queue, AbstractTextViewer display)
    {
    super(link, queue, display);
    }

@Override
public boolean setBaudRate(int baudRate) throws InterruptedException
    {
    boolean result = super.setBaudRate(baudRate);
    if (result)
	{
	// On failure the earlier rate stays recorded.
	this.baudRate = baudRate;
	}
    return result;
    }

@Override
public Link.Type getType()
    {
    return Link.Type.PTE_USB;
    }
}
