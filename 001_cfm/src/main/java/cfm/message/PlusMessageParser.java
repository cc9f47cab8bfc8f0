package cfm.message;

import cfm.constant.PlusConstants;
import crc.Crc16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.galletia.util.Unsigned;

public class PlusMessageParser implements MessageParser
{
/**
 * The minimum of 5 covers 2 size bytes, 1 type byte and 2 CRC bytes.
 */
public static final int MIN_INTERNAL_LENGTH = 5;
public static final int MAX_INTERNAL_LENGTH = 5005;
public static final int MAX_BUFFER_SIZE = 5010;
final Crc16 crc = new Crc16();

@Override
public void assemble(Message message)
    {
    message.data = build(message.rawData, 0, message.rawData.length);

    }

private byte[] build(byte[] src, int offset, int length)
    {
    //tcel requires 2 bytes for the size, 1 for the command type, and 2 for the checksum.
    byte[] retValue = new byte[length+4];
    ByteBuffer bb = ByteBuffer.wrap(retValue);
    bb.order(ByteOrder.LITTLE_ENDIAN);   
    // For 3 source bytes the size is 7, including the size field itself.
    bb.putShort((short)(length + 4));
    bb.put(src, offset, length);
    // The CRC is written big-endian, unlike the size.
    bb.order(ByteOrder.BIG_ENDIAN);
    // The CRC covers the size and payload, length + 2 bytes.
    bb.putShort(crc.computeCrc(retValue,0,length+2));
    return retValue;
    } 

@Override
public boolean validate(Message message)
    {
    parse(message);
    return message.isValid;
    }

@Override
public void parse(Message message)
    {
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

    //0 & 1 are for the length
    //2 is for the command type
    //                                   little endian 
    int internalLength = Unsigned.toInt(message.data[0])
	    + (0x100 * Unsigned.toInt(message.data[1]));

    if (internalLength < MIN_INTERNAL_LENGTH || internalLength > MAX_INTERNAL_LENGTH)
	{
	message.error = Message.INVALID_INTERNAL_LENGTH;
	message.length = internalLength;
	return;
	}

    //For this message type (ushort size) size field (2 bytes) includes itself in the count.
    // We don't add anything to this number.
    if (dataCount < internalLength)
	{
	message.error = Message.INSUFFICIENT_DATA;
	return;
	}
    else if (dataCount > MAX_BUFFER_SIZE)
	{
	message.error = Message.TOO_MUCH_DATA;
	return;
	}
    else if (dataCount > internalLength)
	{
	message.error = Message.PACKET_SIZE_EXCEEDS_INTERNAL_LENGTH;
	return;
	}
    else
	{
	// A frame whose trailing CRC is correct gives 0 over all its bytes.
	if (crc.computeCrc(message.data) != 0)
	    {
	    message.error = Message.INVALID_CRC;
	    return;
	    }
	else
	    {
	    message.length = dataCount;
	    message.type = message.data[PlusConstants.MESS_TYPE];
	    message.checksum = Unsigned.toIntBE(message.data, dataCount-2, 2);
	    message.params = Arrays.copyOfRange(message.data, PlusConstants.MESS_PARAM0, dataCount-2);
	    // The type and the params, without the size and the CRC, as assemble takes them.
	    message.rawData = Arrays.copyOfRange(message.data, PlusConstants.MESS_TYPE, dataCount-2);
	    message.isValid = true;
	    message.error = Message.NO_ERROR;
	    return;
	    }
	}
    }
}
