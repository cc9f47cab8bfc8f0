/*
 * Builds aux bus frames from a payload. Every payload constructor copies the bytes, sets the
 * destination (ADDRESS_MC by default), assembles and parses the frame with AuxBusMessageParser,
 * and throws IllegalArgumentException if the frame does not parse. The no-argument constructor,
 * used by getNewMessage, installs the loose parser instead, which trims trailing bytes from
 * received frames.
 */
package cfm.message;

import cfm.constant.AuxConstants;

public class AuxBusMessage extends Message
{

public AuxBusMessage()
    {
    parser = LooseAuxBusMessageParser.INSTANCE;
    }

public AuxBusMessage(byte[] src)
    {
    this(src, 0, src.length);
    }

public AuxBusMessage(byte[] src, int offset, int length)
    {
    this(src, offset, length, AuxConstants.ADDRESS_MC);
    }

public AuxBusMessage(byte[] src, int destination)
    {
    this(src, 0, src.length, destination);
    }

public AuxBusMessage(byte[] src, int offset, int length, int destination)
    {
    super(src, offset, length);
    parser = AuxBusMessageParser.INSTANCE;
    this.destination = destination;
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
