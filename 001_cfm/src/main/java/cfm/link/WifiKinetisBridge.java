/*
 * Adds the WiFi module to a KinetisBridge. A baud-rate change goes first to the bridge and then,
 * through a TcelBridge on the same link and queue, to the WiFi module. The link type is reported
 * as PTE_WIFI.
 */
package cfm.link;

import cfm.devicetask.MessageQueue;
import cfm.viewer.AbstractTextViewer;

public class WifiKinetisBridge extends KinetisBridge
{

private final TcelBridge WIFI_BRIDGE;

public WifiKinetisBridge(Link link, MessageQueue queue, AbstractTextViewer display)
    {
    super(link, queue, display);
    WIFI_BRIDGE = new TcelBridge(link, queue, display);
    }

@Override
public boolean setBaudRate(int baudRate) throws InterruptedException
    {
    boolean result = super.setBaudRate(baudRate);
    if (!result)
	{
	// If the bridge fails, nothing is sent to the WiFi module.
	return false;
	}
    
    result = WIFI_BRIDGE.setBaudRate(baudRate);
    if (result)
	{
	this.baudRate = baudRate;
	return true;
	}
    else
	{
	// Returns true even though the module did not change its rate; baudRate is assigned here only
	// when both sides succeed.
	display.println(
		"Kinetis Bridge set baud rate, but WiFi module did not set."
			+ "  We are possibly out of sync. returning true anyway.");
	return true;
	}
    }

@Override
public Link.Type getType()
    {
    return Link.Type.PTE_WIFI;
    }
}
