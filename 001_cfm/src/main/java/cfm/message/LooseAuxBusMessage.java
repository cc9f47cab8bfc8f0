/*
 * Aux bus message whose constructors all install LooseAuxBusMessageParser. A frame longer than its
 * length byte claims is cut to that length and parsed again, not rejected. A payload constructor
 * still throws IllegalArgumentException when the built frame fails to parse.
 */
package cfm.message;

import cfm.constant.AuxConstants;

public class LooseAuxBusMessage extends Message
{

public LooseAuxBusMessage()
    {
    parser = LooseAuxBusMessageParser.INSTANCE;
    }

public LooseAuxBusMessage(byte[] src)
    {
    this(src, 0, src.length);
    }

public LooseAuxBusMessage(byte[] src, int offset, int length)
    {
    this(src, offset, length, AuxConstants.ADDRESS_MC);
    }

public LooseAuxBusMessage(byte[] src, int destination)
    {
    this(src, 0, src.length, destination);
    }

public LooseAuxBusMessage(byte[] src, int offset, int length, int destination)
    {
    super(src, offset, length);
    parser = LooseAuxBusMessageParser.INSTANCE;
    this.destination = destination;
    // The loose parser hands assembly to AuxBusMessageParser, so the built frame is the same as
    // AuxBusMessage's.
    build();
    parse();
    if (!isValid)
	{
	throw new IllegalArgumentException("Message construction failed." + error);
	}
    }

@Override
public Message getNewMessage()
    {
    return new AuxBusMessage();
    }
}
