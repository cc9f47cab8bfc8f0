package cfm.message;

import cfm.constant.PlusConstants;

import java.util.Arrays;

import org.galletia.util.Unsigned;

/**
 * Accepts surplus trailing bytes if the CRC over the declared length checks out.
 */
public class LoosePlusMessageParser extends PlusMessageParser
{

@Override
    public void parse(Message message)
    {
    super.parse(message);
    if (message.error == null)
	{
	return;//message is valid
	}
    //a packet longer than its internal length is accepted
    //as long as the CRC over the internal length is good.
    if (!message.error.equals(Message.PACKET_SIZE_EXCEEDS_INTERNAL_LENGTH))
	{
	return;//its a different error than we expected.
	}
    // Little-endian size, which already counts the size field itself.
    int internalLength = Unsigned.toIntLE(message.data, 0, 2);
    // A CRC over a complete frame with its own CRC comes out as 0.
    if (crc.computeCrc(message.data, 0, internalLength) != 0)
	{
	message.error = Message.INVALID_CRC;
	return;
	}
    //if the dataCount > internalLength we take the first internal length bytes
    message.data = Arrays.copyOf(message.data, internalLength);
    int dataCount = internalLength;
    message.length = dataCount;
    message.type = message.data[PlusConstants.MESS_TYPE];
    message.checksum = Unsigned.toIntBE(message.data, dataCount - 2, 2);
    message.params = Arrays.copyOfRange(message.data, PlusConstants.MESS_PARAM0, dataCount - 2);
    message.rawData = Arrays.copyOfRange(message.data, PlusConstants.MESS_TYPE, dataCount - 2);
    message.isValid = true;
    message.error = Message.NO_ERROR;
    }
}
