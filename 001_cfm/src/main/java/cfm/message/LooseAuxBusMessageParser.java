package cfm.message;

import java.util.Arrays;

import org.galletia.util.Unsigned;

/**
 * Accepts a buffer longer than its frame by cutting it to the declared frame length and parsing
 * again.
 */
public enum LooseAuxBusMessageParser implements MessageParser
{
INSTANCE;
@Override
public boolean validate(Message message)
    {
    parse(message);
    return message.isValid;
    }

@Override
public void parse(Message message)
    {
    AuxBusMessageParser.INSTANCE.parse(message);
    // NO_ERROR is null, so a null error means the strict parse succeeded.
    if (message.error == null)
	{
	return;//message is valid
	}
    if (!message.error.equals(Message.PACKET_SIZE_EXCEEDS_INTERNAL_LENGTH))
	{
	return;//its a different error than we expected.
	}
    // Unsigned read, plus the lead byte, the length byte and the checksum.
    int length = Unsigned.toInt(message.data[1]) + 3;
    //if the dataCount > internalLength we take the first internal length bytes
    message.data = Arrays.copyOf(message.data, length);

    AuxBusMessageParser.INSTANCE.parse(message);
    }

@Override
public void assemble(Message message)
    {
    AuxBusMessageParser.INSTANCE.assemble(message);
    }
}
