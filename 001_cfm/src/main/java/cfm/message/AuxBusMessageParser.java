/*
 * Assembles and checks aux bus frames laid out as 0x3B, a length byte, source, destination, the
 * payload (type first, then the params) and a one-byte checksum. The length byte counts source,
 * destination and payload, so a frame is that value plus 3 bytes long. parse records the outcome
 * on the Message: error, length, type, params and checksum.
 */
package cfm.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.galletia.util.Unsigned;

public enum AuxBusMessageParser implements MessageParser
{
INSTANCE;

/**
 * Bounds for the length byte; 3 is source, destination and type with no params.
 */
public static final int MIN_INTERNAL_LENGTH = 3;
public static final int MAX_INTERNAL_LENGTH = 13;
public static final int MAX_BUFFER_SIZE = 16;

@Override
public boolean validate(Message message)
    {
    // Validating also rewrites the message's parsed fields.
    parse(message);
    return message.isValid;
    }

@Override
public void parse(Message message)
    {
    // Starts out invalid so that every early return leaves the message rejected.
    message.isValid = false;
    int dataCount;

    if (message.data == null)
	{
	dataCount = 0;
	}
    else
	{
	dataCount = message.data.length;
	}

    if (dataCount < 2)
	{
	message.error = Message.INSUFFICIENT_DATA;
	return;
	}

    //0 0x3B (command char)
    //1 length
    //2 source
    //3 destination
    //4 command type
    int internalLength = message.data[1];

    // The length byte is read signed, so values above 0x7F come out negative and fail this check.
    if (internalLength < MIN_INTERNAL_LENGTH
	    || internalLength > MAX_INTERNAL_LENGTH)
	{
	message.error = Message.INVALID_INTERNAL_LENGTH;
	message.length = internalLength;
	return;
	}

    // Example: a length byte of 5 needs exactly 8 bytes.
    if (dataCount < internalLength + 3)
	{
	message.error = Message.INSUFFICIENT_DATA;
	return;
	}
    //we add 3 to it to account for commandChar , length + checksum
    //  for exact messages
    else if (dataCount > internalLength + 3)
	{
	message.error = Message.PACKET_SIZE_EXCEEDS_INTERNAL_LENGTH;
	return;
	}
    else if (dataCount > MAX_BUFFER_SIZE)
	{
	message.error = Message.TOO_MUCH_DATA;
	return;
	}	
    else if (computeCheckSum(message.data, 1, dataCount) != 0)
	{
	message.error = Message.INVALID_CRC;
	return;
	}
    else
	{
	message.length = dataCount;
	message.type = message.data[4];
	message.checksum = message.data[dataCount - 1];
	// Skips the header and type at index 4 and drops the trailing checksum.
	message.params = Arrays.copyOfRange(message.data, 5, dataCount - 1);
	message.isValid = true;
	message.error = Message.NO_ERROR;
	return;
	}
    }

@Override
public void assemble(Message message)
    {
    // Example: a 3-byte payload gives an 8-byte frame with length byte 5.
    int length = message.rawData.length + 5;
    message.data = new byte[length];
    ByteBuffer bb = ByteBuffer.wrap(message.data);
    bb.order(ByteOrder.BIG_ENDIAN);
    bb.put((byte) 0x3B);
    bb.put((byte) (length - 3));
    bb.put((byte) (message.source));
    bb.put((byte) (message.destination));
    bb.put(message.rawData);
    // The last byte is still 0 when the sum is taken, so the sum covers bytes 1 through the last
    // payload byte. For example, 05 01 02 10 20 30 sums to 0x68, giving checksum 0x98.
    bb.put(computeCheckSum(message.data, 1, length));
    }

/**
 * The end index is exclusive. The result is the two's complement of the
 * byte sum, masked to 8 bits.
 */
byte computeCheckSum(byte[] data, int offset, int end)
    {
	if (end <= offset)
	    {
	    throw new IllegalStateException("last is less than offset");
	    }
	int result = 0;
	for (int i = offset; i < end; i++)
	    {
	    result += Unsigned.toInt(data[i]);
	    }
	// Negating and masking gives the two's complement, so the sum including the checksum wraps to
	// 0.
	result = -result;
	result &= 0xFF;
	return (byte) result;
    }
}
