package cfm.message;

import cfm.MasterTask;
import cfm.constant.AuxConstants;

import java.util.Arrays;

import org.galletia.util.ErrorCode;
import org.galletia.util.Hex;

/**
 * This class is designed to hold any kind of message that can be transmitted
 * from this program. The message is validated by its parser as data is
 * received.
 *
 */
public abstract class Message
{

/**
 * Set by each subclass and used by build, parse and appendData.
 */
MessageParser parser;

public static final String INSUFFICIENT_DATA = "Packet has insufficient data";
public static final String INVALID_INTERNAL_LENGTH = "Parser Error: Packet's internal length <5 or > 5005";
public static final String PACKET_SIZE_EXCEEDS_INTERNAL_LENGTH = "Packet size exceeds its internal length";
public static final String TOO_MUCH_DATA = "Packet size exceeds 5010 bytes";
public static final String INVALID_CRC = "Packet has invalid CRC";
public static final String NULL_DATA_SUBMITTED = "null data packet submitted to data parser";
/**
 * Null means no error; code tests message.error == null.
 */
public static final String NO_ERROR = null;
/**
 * Data arriving more than 200 ms after the last chunk starts a new packet.
 */
private int dataTimeout = 200;

/*
 * For a TCEL message, the internalLength includes the 2 bytes for the
 * checksum.
 *
 * 
 * TCEL RF Message Packet format
 *
 * <size> <type> <param1> <param2> ... <paramN> <checksum>
 *
 *
 */
byte[] rawData = null;
byte[] data = null;
public byte[] oldData = null;
public byte[] params;

public int length;
public int source = AuxConstants.ADDRESS_HC;
public int destination = AuxConstants.ADDRESS_MC;
public int type;
public int checksum;
public long time = 0;
public String error;
public boolean isValid = false;

public Message setDestination(int dest) {
	destination = dest;
	return this;
}

public Message setSource(int src) {
	source = src;
	return this;
}

/**
 * Constructs a default message object.
*/
Message()
    {
    // The creation time counts as the last arrival for the first timeout check.
    time = System.currentTimeMillis();
    data = new byte[0];
    rawData = new byte[0];
    //The packet starts empty and invalid.
    isValid = false;
    error = INSUFFICIENT_DATA;
    // Subclasses replace this default with their own parser.
    parser = Rs232MessageParser.INSTANCE;
    }

Message(byte[] src, int offset, int length)
    {
    this();
    // Null input leaves rawData empty.
    if (src != null)
	{
	//TODO contemplate that length could be bigger than src
	rawData = Arrays.copyOfRange(src, offset, offset + length);
	}
    }

final void build() 
    { 
    parser.assemble(this);
    }

final void parse()
    {
    parser.parse(this);
    }

public abstract Message getNewMessage();


/**
 * returns the data from this package. Caution. this could be invalid data of
 * an invalid packet. Note that if a packet was submitted with a null value
 * for data then data will be an empty byte array.
 *
 * @return
 */
public byte[] getData()
    {
    return data;
    }

/**
 * Append new data to this messages internal data buffer, and updates the
 * validation status of this message. If the old data has timed out or holds
 * an error other than insufficient data, it is moved to oldData and dropped.
 *
 *
 * @param newData
 * @return the error (if any) generated from this extension, or corresponding
 * with the current data.
 */
public ErrorCode appendData(byte[] newData)
    {
    // Returns an ErrorCode built from the current error, where a null error means valid.
    long currentTime = System.currentTimeMillis();
    if (isValid)
	{
	MasterTask.getInstance().getDisplay().println(
		"data recieved while message is valid.  new data: " + Arrays.toString(
			newData) + "  current message rawData " + Arrays.toString(
				rawData));
	return new ErrorCode("message is alreayd valid when data recieved.");
	}
    else if (newData == null)
	{
	return ErrorCode.getErrorFromString(NULL_DATA_SUBMITTED);
	}
    else if (newData.length == 0)
	{
	return ErrorCode.getErrorFromString(error);
	}
    
    // A partial packet carries INSUFFICIENT_DATA, so any other error or a stale packet drops the
    // old bytes into oldData.
    if ((currentTime - time > dataTimeout) || (error != null && !error.equals(
		INSUFFICIENT_DATA)))
	{//timed out or broken packet.  fresh start.
	oldData = data;
	error = null;
	data = null;//no current data	
	}
    time = currentTime;
    if (data == null)
	{
	// Takes the caller's array as it is, without copying it.
	data = newData;
	}
    else if (data.length == 0)
	{
	data = newData;
	}
    else
	{
	int oldLength = data.length;
	data = Arrays.copyOf(data, oldLength + newData.length);
	System.arraycopy(newData, 0, data, oldLength, newData.length);
	}
    parse();
    return ErrorCode.getErrorFromString(error);
    }

/**
 * This only returns the parameters if this message is valid.
 *
 * @return
 */
public byte[] getParameters()
    {
    if (isValid)
	return Arrays.copyOf(params, params.length);
    else
	return null;
    }

/**
 * Return a copy of this Message.
 *
 * @return a copy of this Message.
 */
public Message getCopy()
    {
    // Copies into a fresh instance of the subclass, but keeps the parser that instance's
    // constructor sets.
    Message result = getNewMessage();
    result.data = Arrays.copyOf(data, data.length);
    result.rawData = Arrays.copyOf(rawData, rawData.length);
    if (oldData != null)
	{
	result.oldData = Arrays.copyOf(oldData, oldData.length);
	}
    if (params != null)
	result.params = Arrays.copyOf(params, params.length);
    result.length = length;
    result.source = source;
    result.destination = destination;
    result.type = type;
    result.checksum = checksum;
    result.time = time;
    result.error = error;
    result.isValid = isValid;
    result.dataTimeout = dataTimeout;

    return result;
    }

/**
 * Checks if the data from 2 messages are the same.
 */
public boolean equals(Message message)
    {
    if (message == null)
	{
	return false;
	}

    byte[] data2 = message.getData();
    if (data2 == null)
	{
	return false;
	}
    return Arrays.equals(data, data2);
    }

@Override
public String toString()
    {
    if (data == null || data.length == 0)
	{
	return "<empty message>";
	}

    return Hex.toHexString(data);
    }

public String toString(int maxLength)
    {
    String current = this.toString();
    // A result of maxLength or more is cut to maxLength - 1 characters.
    if (current.length() >= maxLength)
	{
	return current.substring(0, maxLength - 1);
	}
    else
	{
	return current;
	}

    }
}
