/*
 * Message in the PlusMessageParser format: a two-byte size, the payload, then a CRC16. Parsing
 * uses the loose variant, which keeps a valid leading packet and drops trailing bytes. Each
 * instance gets its own parser object, and a payload constructor throws when the built packet
 * fails to parse.
 */
package cfm.message;

public final class PlusMessage extends Message {

public PlusMessage() {
	parser = new LoosePlusMessageParser();
}

public PlusMessage(byte[] src)
    {
    this(src, 0, src.length);
    }
public PlusMessage(byte[] src, int offset, int length)
    {
    super(src, offset, length);
    parser = new LoosePlusMessageParser();
    build();
    parse();
    if (!isValid)
	{
	throw new IllegalArgumentException(
		"Overridden function, Message.build(), didn't make a valid message. " + error);
	}
    }

@Override
public PlusMessage getNewMessage()
    {
    return new PlusMessage();
    }
}
